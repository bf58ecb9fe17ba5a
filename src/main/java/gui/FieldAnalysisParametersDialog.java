/*
 * Shows a modal dialog that edits a FishConfig in place: a list of channel names, the selected
 * channel's detection parameters beside it and the two image resolutions below. Picking a channel
 * loads that channel's stored settings into the fields and records its index. From then on,
 * committed values from the listened fields and checkbox toggles are written straight back to the
 * channel at that index, so the shared config changes while the dialog is open. The three volume
 * fields are cross-checked before storing, and a rejected entry is replaced by the stored value.
 * OK and Cancel both close the dialog and only record which button was used, read back through
 * getExitOption.
 */
package gui;

import fish.FishConfig;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import tools.MiscFactory;

/**
 * One object listens for list selection, field value changes, checkbox toggles and button actions,
 * and tells the sources apart by identity or by action command.
 */
public class FieldAnalysisParametersDialog extends JDialog implements ActionListener, ListSelectionListener,
        PropertyChangeListener, ItemListener {
    /**
     * Button that closed the dialog; it stays null until OK or Cancel is pressed, because closing
     * the window only shows a message.
     */
    private Choice choice;
    private JButton okButton;
    private JButton cancelButton;
    /**
     * Action commands set on the two buttons and compared in actionPerformed; the visible button
     * labels are separate strings.
     */
    private static final String OK = "ok";
    private static final String CANCEL = "cancel";
    private FishConfig fishConfig;

    public static enum Choice {
        OK, CANCEL
    }

    /**
     * NumberFormat.getNumberInstance keeps at most three fraction digits by default, so a
     * resolution of 0.0625 would display as 0.062; raised to 15, it displays as 0.0625.
     */
    private static int MAXIMUM_FRACTION_DIGIT = 15;
    private JLabel jLabName = null;
    private JFormattedTextField jTxtLowSNR = null;
    private JFormattedTextField jTxtHighSNR = null;
    private JFormattedTextField jTxtNbMaxObject = null;
    private JFormattedTextField jTxtVolMin = null;
    private JFormattedTextField jTxtVolMax = null;
    private JFormattedTextField jTxtVolMin2Obj = null;
    private JFormattedTextField jTxtDistMin2Obj = null;
    private JCheckBox jChkMorphomath = null;
    private JCheckBox jChkSkipMedian3D = null;
    private JCheckBox jChkSkipTopHat3D = null;
    private JCheckBox jChkMeasureFeret = null;
    private JButton jButAddVirtual = null;
    private JButton jButRemoveVirtual = null;
    private JFormattedTextField jTxtXYresolution = null;
    private JFormattedTextField jTxtZresolution = null;
    private JPanel jPanGeneList = null;
    private JList jGeneList = null;

    /**
     * Shared by every decimal field; getNumberInstance follows the default locale for separators
     * and grouping.
     */
    private NumberFormat doubleFormat = null;
    /**
     * Backs only the object-count field, so that field parses whole numbers.
     */
    private NumberFormat integerFormat = null;

    /**
     * Index of the channel that field and checkbox edits are written to; it starts at 0 and moves
     * only at the end of valueChanged, after the new channel's values are loaded.
     */
    private int listSelectedIndex;

    /**
     * Builds the widgets through the lazy getters, then attaches listeners, then fills the list;
     * addListeners dereferences the fields directly, and the first selection made in updateGUI
     * runs valueChanged, which needs every field to exist already.
     */
    public FieldAnalysisParametersDialog(FishConfig myFishConfig) {
        setMinimumSize(new Dimension(400, 300));
        setResizable(false);
        setIconImage(MiscFactory.createImageIcon("images/field-configuration.png").getImage());
        setTitle("Field configuration");
        // Closing from the title bar is blocked, so choice is set only through the two buttons.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                JOptionPane.showMessageDialog(null, "Please use Ok or Cancel button");
            }
        });
        // Application modal: a caller's setVisible(true) blocks until dispose in actionPerformed,
        // after which getExitOption can be read.
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setLocationRelativeTo(null);

        // formats must exist before the text fields are created
        doubleFormat = NumberFormat.getNumberInstance();
        doubleFormat.setMaximumFractionDigits(MAXIMUM_FRACTION_DIGIT);
        integerFormat = NumberFormat.getIntegerInstance();

        this.fishConfig = myFishConfig;

        setLayout(new BorderLayout());
        // updateGUI later places the list's scroll pane in the centre of this panel.
        getjPanGeneList().setLayout(new BorderLayout());

        JPanel jPanGeneParam = new JPanel();
        // Zero rows lets the grid grow by one row for each label and control pair added below.
        jPanGeneParam.setLayout(new GridLayout(0, 2));
        jPanGeneParam.add(new JLabel("Name", JLabel.LEFT));
        jPanGeneParam.add(getjLabName());
        jPanGeneParam.add(new JLabel("Min SNR", JLabel.LEFT));
        jPanGeneParam.add(getjTxtLowSNR());
        jPanGeneParam.add(new JLabel("Nb Objects", JLabel.LEFT));
        jPanGeneParam.add(getjTxtNbMaxObject());
        jPanGeneParam.add(new JLabel("Min vol", JLabel.LEFT));
        jPanGeneParam.add(getjTxtVolMin());
        jPanGeneParam.add(new JLabel("2 Objects min vol", JLabel.LEFT));
        jPanGeneParam.add(getjTxtVolMin2Obj());
        jPanGeneParam.add(new JLabel("Max Vol", JLabel.LEFT));
        jPanGeneParam.add(getjTxtVolMax());
        jPanGeneParam.add(new JLabel("2 Objects min. dist.", JLabel.LEFT));
        jPanGeneParam.add(getjTxtDistMin2Obj());
        jPanGeneParam.add(new JLabel("Smooth object", JLabel.LEFT));
        jPanGeneParam.add(getjChkMorphomath());
        jPanGeneParam.add(new JLabel("Skip median3D", JLabel.LEFT));
        jPanGeneParam.add(getjChkSkipMedian3D());
        jPanGeneParam.add(new JLabel("Skip topHat3D", JLabel.LEFT));
        jPanGeneParam.add(getjChkSkipTopHat3D());
        jPanGeneParam.add(new JLabel("Measure feret dist", JLabel.LEFT));
        jPanGeneParam.add(getjChkMeasureFeret());
        jPanGeneParam.setBorder(BorderFactory.createEmptyBorder(0, 6, 0, 3));

        JPanel jPanGeneralParam = new JPanel();
        jPanGeneralParam.setLayout(new GridLayout(0, 2));
        jPanGeneralParam.add(new JLabel("XY resolution", JLabel.LEFT));
        jPanGeneralParam.add(getjTxtXYresolution());
        jPanGeneralParam.add(new JLabel("Z resolution", JLabel.LEFT));
        jPanGeneralParam.add(getjTxtZresolution());
        jPanGeneralParam.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("General parameters"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JPanel jPanListAndDetails = new JPanel(new BorderLayout());
        jPanListAndDetails.add(getjPanGeneList(), BorderLayout.CENTER);
        jPanListAndDetails.add(jPanGeneParam, BorderLayout.EAST);
        jPanListAndDetails.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Channels"), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JPanel jPanListAndDetailsAndGlobal = new JPanel(new BorderLayout());
        jPanListAndDetailsAndGlobal.add(jPanListAndDetails, BorderLayout.CENTER);
        jPanListAndDetailsAndGlobal.add(jPanGeneralParam, BorderLayout.SOUTH);

        // Must come before updateGUI: the selection made there runs valueChanged, which removes
        // and re-adds these listeners, so calling addListeners again afterwards would register
        // each listener twice.
        addListeners();

        // Selects channel 0, which loads its values into the fields, and shows the two
        // resolutions.
        updateGUI(myFishConfig, 0);

        // Initialize OK/Cancel
        okButton = new JButton("OK");
        cancelButton = new JButton("Cancel");

        // actionPerformed distinguishes the buttons by these commands.
        okButton.setActionCommand(OK);
        cancelButton.setActionCommand(CANCEL);

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);

        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 5, 5));
        // The glue takes the spare width, so the buttons sit at the right edge.
        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(Box.createRigidArea(new Dimension(20, 0)));
        buttonPane.add(cancelButton);
        buttonPane.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPane.add(okButton);

        add(jPanListAndDetailsAndGlobal, BorderLayout.CENTER);
        add(buttonPane, BorderLayout.SOUTH);
    }

    /**
     * Fills a new list model with channel names in config order, so list position i is channel i,
     * the same index valueChanged and the edit handlers pass to getChannelConf. The parameter
     * shadows the field of the same name; the field itself changes only in valueChanged.
     */
    private void updateGUI(FishConfig myFishConfig, int listSelectedIndex) {
        DefaultListModel listModel = new DefaultListModel();
        for (int i = 0; i < myFishConfig.length(); i++) {
            listModel.addElement(myFishConfig.getChannelConf(i).getName());
        }
        // update the list

        jGeneList = new JList(listModel);
        // Single selection keeps getSelectedIndex pointing at the one channel being edited.
        jGeneList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jGeneList.setVisibleRowCount(5);
        JScrollPane listScrollPane = new JScrollPane(jGeneList);

        getjPanGeneList().add(listScrollPane, BorderLayout.CENTER);

        // add the listener
        jGeneList.addListSelectionListener(this);

        // The selection listener was attached just above, so this call triggers valueChanged and
        // loads the channel; with an empty config, index 0 lies past the model's end and JList
        // leaves nothing selected.
        jGeneList.setSelectedIndex(listSelectedIndex);

        // setText changes only the displayed text, not the field's value property, so no event
        // reaches propertyChange here; the config is written when the user commits an edit.
        jTxtXYresolution.setText(doubleFormat.format(myFishConfig.getXYResolution()));
        jTxtZresolution.setText(doubleFormat.format(myFishConfig.getZResolution()));
    }

    /**
     * Lazy getters create each widget on first request and return the same instance afterwards,
     * which lets propertyChange and itemStateChanged compare event sources against the getter
     * results.
     */
    private JPanel getjPanGeneList() {
        if (jPanGeneList == null) {
            jPanGeneList = new JPanel();
        }
        return jPanGeneList;
    }

    private JLabel getjLabName() {
        if (jLabName == null) {
            jLabName = new JLabel();
        }
        return jLabName;
    }

    private JFormattedTextField getjTxtLowSNR() {
        if (jTxtLowSNR == null) {
            jTxtLowSNR = new JFormattedTextField(doubleFormat);
        }
        return jTxtLowSNR;
    }

    private JFormattedTextField getjTxtHighSNR() {
        if (jTxtHighSNR == null) {
            jTxtHighSNR = new JFormattedTextField(doubleFormat);
        }
        return jTxtHighSNR;
    }

    /**
     * Uses the integer format, so propertyChange reads this field with intValue.
     */
    private JFormattedTextField getjTxtNbMaxObject() {
        if (jTxtNbMaxObject == null) {
            jTxtNbMaxObject = new JFormattedTextField(integerFormat);
        }
        return jTxtNbMaxObject;
    }

    private JFormattedTextField getjTxtVolMin() {
        if (jTxtVolMin == null) {
            jTxtVolMin = new JFormattedTextField(doubleFormat);
        }
        return jTxtVolMin;
    }

    private JFormattedTextField getjTxtVolMax() {
        if (jTxtVolMax == null) {
            jTxtVolMax = new JFormattedTextField(doubleFormat);
        }
        return jTxtVolMax;
    }

    private JFormattedTextField getjTxtVolMin2Obj() {
        if (jTxtVolMin2Obj == null) {
            jTxtVolMin2Obj = new JFormattedTextField(doubleFormat);
        }
        return jTxtVolMin2Obj;
    }

    private JFormattedTextField getjTxtDistMin2Obj() {
        if (jTxtDistMin2Obj == null) {
            jTxtDistMin2Obj = new JFormattedTextField(doubleFormat);
        }
        return jTxtDistMin2Obj;
    }

    private JCheckBox getjChkMorphomath() {
        if (jChkMorphomath == null) {
            jChkMorphomath = new JCheckBox();
        }
        return jChkMorphomath;
    }

    public JCheckBox getjChkSkipMedian3D() {
        if (jChkSkipMedian3D == null) {
            jChkSkipMedian3D = new JCheckBox();
        }
        return jChkSkipMedian3D;
    }

    public JCheckBox getjChkSkipTopHat3D() {
        if (jChkSkipTopHat3D == null) {
            jChkSkipTopHat3D = new JCheckBox();
        }
        return jChkSkipTopHat3D;
    }

    public JCheckBox getjChkMeasureFeret() {
        if (jChkMeasureFeret == null) {
            jChkMeasureFeret = new JCheckBox();
        }
        return jChkMeasureFeret;
    }

    private JButton getjButAddVirtual() {
        if (jButAddVirtual == null) {
            jButAddVirtual = new JButton();
            jButAddVirtual.setText("+");
            jButAddVirtual.setToolTipText("Add a virtual channel using real one combination");
            jButAddVirtual.addActionListener(this); // current object is the
            // listener
        }
        return jButAddVirtual;
    }

    private JButton getjButRemoveVirtual() {
        if (jButRemoveVirtual == null) {
            jButRemoveVirtual = new JButton();
            jButRemoveVirtual.setText("-");
            jButRemoveVirtual.setToolTipText("Remove a virtual channel");
            jButRemoveVirtual.addActionListener(this); // current object is the
            // listener
        }
        return jButRemoveVirtual;
    }

    private JFormattedTextField getjTxtXYresolution() {
        if (jTxtXYresolution == null) {
            jTxtXYresolution = new JFormattedTextField(doubleFormat);
        }
        return jTxtXYresolution;
    }

    private JFormattedTextField getjTxtZresolution() {
        if (jTxtZresolution == null) {
            jTxtZresolution = new JFormattedTextField(doubleFormat);
        }
        return jTxtZresolution;
    }

    /**
     * Field listeners watch only the value property, which changes on a committed edit or on
     * setValue, not on each keystroke; checkboxes report through itemStateChanged, and setSelected
     * triggers that too.
     */
    private void addListeners() {
        jTxtLowSNR.addPropertyChangeListener("value", this);
        jTxtVolMin.addPropertyChangeListener("value", this);
        jTxtVolMax.addPropertyChangeListener("value", this);
        jTxtVolMin2Obj.addPropertyChangeListener("value", this);
        jTxtDistMin2Obj.addPropertyChangeListener("value", this);
        jTxtNbMaxObject.addPropertyChangeListener("value", this);
        jChkMorphomath.addItemListener(this);
        jChkSkipMedian3D.addItemListener(this);
        jChkSkipTopHat3D.addItemListener(this);
        jChkMeasureFeret.addItemListener(this);
        jTxtXYresolution.addPropertyChangeListener("value", this);
        jTxtZresolution.addPropertyChangeListener("value", this);
    }

    /**
     * Counterpart of addListeners; valueChanged wraps its loading between the two so loaded values
     * are not echoed back into the config.
     */
    private void removeListeners() {
        jTxtLowSNR.removePropertyChangeListener("value", this);
        jTxtVolMin.removePropertyChangeListener("value", this);
        jTxtVolMax.removePropertyChangeListener("value", this);
        jTxtVolMin2Obj.removePropertyChangeListener("value", this);
        jTxtDistMin2Obj.removePropertyChangeListener("value", this);
        jTxtNbMaxObject.removePropertyChangeListener("value", this);
        jChkMorphomath.removeItemListener(this);
        jChkSkipMedian3D.removeItemListener(this);
        jChkSkipTopHat3D.removeItemListener(this);
        jChkMeasureFeret.removeItemListener(this);
        jTxtXYresolution.removePropertyChangeListener("value", this);
        jTxtZresolution.removePropertyChangeListener("value", this);
    }

    /**
     * Copies the selected channel's stored settings into each field and checkbox, then moves
     * listSelectedIndex to that channel.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // The setValue and setSelected calls below fire the same events as user edits, while
        // listSelectedIndex still points at the previously edited channel; left attached, the
        // listeners would copy the new channel's values into the old channel and run the volume
        // check on a half-loaded set.
        removeListeners();

        // Intermediate events during a mouse drag are skipped; only the final selection loads
        // values. An emptied selection (ctrl-click) keeps the channel shown.
        if (e.getValueIsAdjusting() == false && jGeneList.getSelectedIndex() != -1) {
            getjLabName().setText(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getName());
            getjTxtLowSNR().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getSNR1()));
            getjTxtHighSNR().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getSNR2()));
            getjTxtVolMin().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getVolMin()));
            getjTxtVolMax().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getVolMax()));
            getjTxtVolMin2Obj()
                    .setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getVol2()));
            getjTxtDistMin2Obj().setValue(new Double(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getDist()));
            getjTxtNbMaxObject().setValue(new Integer(fishConfig.getChannelConf(jGeneList.getSelectedIndex())
                    .getNbObjMax()));
            getjChkMorphomath().setSelected(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).getMorphoMath());
            getjChkSkipMedian3D()
                    .setSelected(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).isSkipMedian3D());
            // Skip topHat3D is shown ticked for a nucleus or TC channel even when its own flag is
            // off; with listeners detached, this display leaves the stored flag unchanged.
            if (fishConfig.getChannelConf(jGeneList.getSelectedIndex()).isSkipTopHat3D()
                    || fishConfig.getChannelConf(jGeneList.getSelectedIndex()).isNucleus()
                    || fishConfig.getChannelConf(jGeneList.getSelectedIndex()).isTC()) {
                getjChkSkipTopHat3D().setSelected(true);
            } else {
                getjChkSkipTopHat3D().setSelected(false);
            }
            // For those two channel kinds the box is also disabled, so it cannot be unticked.
            if (fishConfig.getChannelConf(jGeneList.getSelectedIndex()).isTC()
                    || fishConfig.getChannelConf(jGeneList.getSelectedIndex()).isNucleus()) {
                getjChkSkipTopHat3D().setEnabled(false);
            } else {
                getjChkSkipTopHat3D().setEnabled(true);
            }
            getjChkMeasureFeret()
                    .setSelected(fishConfig.getChannelConf(jGeneList.getSelectedIndex()).isMeasureFeret());

            // Updated only after loading, so the edit handlers target the new channel from here
            // on.
            listSelectedIndex = jGeneList.getSelectedIndex();
        }
        // Reattached whether or not a channel was loaded, keeping exactly one registration of each
        // listener.
        addListeners();
    }

    /**
     * Writes a committed field value to the current channel, or to the config itself for the two
     * resolutions, choosing the setter by comparing the event source with each getter's instance.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        Object source = e.getSource();
        if (source == getjTxtLowSNR()) {
            // The value is read as Number and converted, so any numeric type the formatter yields
            // is accepted.
            fishConfig.getChannelConf(listSelectedIndex).setSNR1(((Number) getjTxtLowSNR().getValue()).doubleValue());
        } else if (source == getjTxtHighSNR()) {
            fishConfig.getChannelConf(listSelectedIndex).setSNR2(((Number) getjTxtHighSNR().getValue()).doubleValue());
        } else if (source == getjTxtNbMaxObject()) {
            fishConfig.getChannelConf(listSelectedIndex).setNbObjMax(((Number) getjTxtNbMaxObject().getValue()).intValue());
        } else if (source == getjTxtVolMin()) {
            // The volume fields must keep volMin < vol2 <= volMax, tested on all three fields'
            // current values. With min 10, two-object 20 and max 100, entering min 25 fails (25 <
            // 20 is false), entering min 20 fails because the first bound is strict, and entering
            // max 20 passes since 20 <= 20.
            if (((Number) getjTxtVolMin().getValue()).doubleValue() < ((Number) getjTxtVolMin2Obj().getValue())
                    .doubleValue()
                    && ((Number) getjTxtVolMin2Obj().getValue()).doubleValue() <= ((Number) getjTxtVolMax().getValue())
                    .doubleValue()) {
                fishConfig.getChannelConf(listSelectedIndex).setVolMin(((Number) getjTxtVolMin().getValue()).doubleValue());
            } else {
                JOptionPane.showMessageDialog(null, "Min Vol < 2 Objects min vol <= max Vol");
                // Restoring the stored value fires another value event while listeners are
                // attached, so this method runs again with the restored number; when the stored
                // triple is consistent it passes and rewrites the same value.
                getjTxtVolMin().setValue(new Double(fishConfig.getChannelConf(listSelectedIndex).getVolMin()));
            }

        } else if (source == getjTxtVolMax()) {
            // Same test as for the minimum; only the setter and the value restored on failure
            // differ.
            if (((Number) getjTxtVolMin().getValue()).doubleValue() < ((Number) getjTxtVolMin2Obj().getValue())
                    .doubleValue()
                    && ((Number) getjTxtVolMin2Obj().getValue()).doubleValue() <= ((Number) getjTxtVolMax().getValue())
                    .doubleValue()) {
                fishConfig.getChannelConf(listSelectedIndex).setVolMax(((Number) getjTxtVolMax().getValue()).doubleValue());
            } else {
                JOptionPane.showMessageDialog(null, "Min Vol < 2 Objects min vol <= max Vol");
                getjTxtVolMax().setValue(new Double(fishConfig.getChannelConf(listSelectedIndex).getVolMax()));
            }
        } else if (source == getjTxtVolMin2Obj()) {
            // Same test again, here guarding the two-object volume.
            if (((Number) getjTxtVolMin().getValue()).doubleValue() < ((Number) getjTxtVolMin2Obj().getValue())
                    .doubleValue()
                    && ((Number) getjTxtVolMin2Obj().getValue()).doubleValue() <= ((Number) getjTxtVolMax().getValue())
                    .doubleValue()) {
                fishConfig.getChannelConf(listSelectedIndex).setVol2(((Number) getjTxtVolMin2Obj().getValue()).doubleValue());
            } else {
                JOptionPane.showMessageDialog(null, "Min Vol < 2 Objects min vol <= max Vol");
                getjTxtVolMin2Obj().setValue(new Double(fishConfig.getChannelConf(listSelectedIndex).getVol2()));
            }
        } else if (source == getjTxtDistMin2Obj()) {
            fishConfig.getChannelConf(listSelectedIndex).setDist(((Number) getjTxtDistMin2Obj().getValue()).doubleValue());
        } else if (source == getjTxtXYresolution()) {
            // Resolutions belong to the whole config, so these two branches ignore
            // listSelectedIndex.
            fishConfig.setXYResolution(((Number) getjTxtXYresolution().getValue()).doubleValue());
        } else if (source == getjTxtZresolution()) {
            fishConfig.setZResolution(((Number) getjTxtZresolution().getValue()).doubleValue());
        }
    }

    /**
     * Copies a checkbox's new state into the current channel; getItemSelectable returns the
     * checkbox itself, matched against the getter instances.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        Object source = e.getItemSelectable();
        if (source == getjChkMorphomath()) {
            fishConfig.getChannelConf(listSelectedIndex).setMorphoMath(getjChkMorphomath().isSelected());
        } else if (source == getjChkSkipMedian3D()) {
            fishConfig.getChannelConf(listSelectedIndex).setSkipMedian3D(getjChkSkipMedian3D().isSelected());
        } else if (source == getjChkSkipTopHat3D()) {
            fishConfig.getChannelConf(listSelectedIndex).setSkipTopHat3D(getjChkSkipTopHat3D().isSelected());
        } else if (source == getjChkMeasureFeret()) {
            fishConfig.getChannelConf(listSelectedIndex).setMeasureFeret(getjChkMeasureFeret().isSelected());
        }
    }

    /**
     * Both buttons record the choice and dispose, ending the modal wait; whichever is used, the
     * config already holds every committed edit. Any other command leaves the dialog open.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        if (cmd.equals(OK)) {
            choice = Choice.OK;
            dispose();
        } else if (cmd.equals(CANCEL)) {
            choice = Choice.CANCEL;
            dispose();
        }
    }

    /**
     * Returns the button that closed the dialog, or null if read before either was pressed.
     */
    public Choice getExitOption() {
        return choice;
    }
}
