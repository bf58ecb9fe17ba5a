/*
 * Drives a FieldAnalysisParametersDialog built over a two-channel FishConfig (Red, then Nucleus,
 * with XY resolution 0.2 and Z resolution 0.5). The tests check what the dialog opens with, how a
 * list selection loads a channel, how committed edits reach the channel and the config, the volume
 * order check, and closing. Each test gets a fresh packed dialog from open(), and close() disposes
 * it. Components are found by walking the content pane: find returns the first of a type, and
 * field returns the sibling after a matching label or a button with matching text. Message boxes
 * are closed by a daemon thread started before the action that shows them, and the test reads
 * their text through the returned FutureTask.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fish.FishConfPlus;
import fish.FishConfig;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FieldAnalysisParametersDialogTest {

    private FishConfPlus red, nucleus;
    private FishConfig config;
    private FieldAnalysisParametersDialog dialog;

    @BeforeClass
    public static void english() {
        // Expected texts such as "0.2" are in US form, so the default locale is fixed before any
        // dialog is built.
        Locale.setDefault(Locale.US);
    }

    @Before
    public void open() {
        red = new FishConfPlus("Red");
        nucleus = new FishConfPlus("Nucleus");
        // Red is list index 0 and Nucleus index 1, and the first test reads back 0.2 and 0.5 as
        // the XY and Z resolutions.
        config = new FishConfig(new FishConfPlus[] { red, nucleus }, 0.2, 0.5);
        dialog = new FieldAnalysisParametersDialog(config);
        // pack lays the dialog out without showing it, so its components exist for the lookups.
        dialog.pack();
    }

    @After
    public void close() {
        dialog.dispose();
    }

    /** The first component of the given type in the container, depth first. */
    private static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            // Only containers are searched further, and a null from a subtree lets the loop go on
            // to the next sibling.
            T found = c instanceof Container ? find((Container) c, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The component next to the label, or the button, with the given text. */
    private Component field(Container container, String text) {
        Component all[] = container.getComponents();
        for (int i = 0; i < all.length; i++) {
            if (all[i] instanceof JLabel && text.equals(((JLabel) all[i]).getText())) {
                // The field is taken as the label's next sibling in the same container, so a
                // matched label must never be the last child of its container.
                return all[i + 1];
            }
            if (all[i] instanceof AbstractButton && text.equals(((AbstractButton) all[i]).getText())) {
                // Buttons and check boxes carry their own text, so the component itself is
                // returned.
                return all[i];
            }
            Component found = all[i] instanceof Container ? field((Container) all[i], text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Component field(String text) {
        return field(dialog.getContentPane(), text);
    }

    private void commit(String label, String text) throws Exception {
        JFormattedTextField field = (JFormattedTextField) field(label);
        field.setText(text);
        // setText alone leaves the value unchanged, while commitEdit parses the text into the
        // value and throws ParseException when it does not parse.
        field.commitEdit();
    }

    /** Closes, from another thread, the next message that shows, and gives its text. */
    private FutureTask<Object> closeNextMessage() {
        // Polls every 50 ms for a showing JDialog other than the dialog under test. It takes the
        // message of the first JOptionPane inside it, disposes the window and completes the task
        // with that message.
        FutureTask<Object> task = new FutureTask<Object>(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w != dialog && w.isShowing()) {
                        Object message = find((JDialog) w, JOptionPane.class).getMessage();
                        w.dispose();
                        return message;
                    }
                }
                Thread.sleep(50);
            }
        });
        Thread thread = new Thread(task);
        // As a daemon, a poll that never finds a message cannot keep the JVM alive after the
        // tests.
        thread.setDaemon(true);
        // Starting before the triggering call lets this thread close the message even while the
        // test thread is still inside that call.
        thread.start();
        return task;
    }

    @Test
    public void opensOnTheChannelsTheFirstChannelAndTheResolutions() {
        assertEquals("Field configuration", dialog.getTitle());
        assertNotNull(dialog.getIconImages().get(0));
        JList list = find(dialog.getContentPane(), JList.class);
        assertEquals(2, list.getModel().getSize());
        assertEquals("Nucleus", list.getModel().getElementAt(1));
        assertEquals("Red", ((JLabel) field("Name")).getText());
        // Red is shown at start, with 2 objects, while Nucleus shows 1 in the next test.
        assertEquals(2, ((Number) ((JFormattedTextField) field("Nb Objects")).getValue()).intValue());
        assertEquals("0.2", ((JFormattedTextField) field("XY resolution")).getText());
        assertEquals("0.5", ((JFormattedTextField) field("Z resolution")).getText());
    }

    @Test
    public void selectingTheNucleusLoadsItsValuesWithTopHatLocked() {
        find(dialog.getContentPane(), JList.class).setSelectedIndex(1);
        assertEquals("Nucleus", ((JLabel) field("Name")).getText());
        assertEquals(1, ((Number) ((JFormattedTextField) field("Nb Objects")).getValue()).intValue());
        JCheckBox topHat = (JCheckBox) field("Skip topHat3D");
        assertTrue(topHat.isSelected());
        assertFalse(topHat.isEnabled());
        // For the nucleus the box shows checked and locked, yet the channel's own flag stays
        // false, so the display is not written back.
        assertFalse(nucleus.isSkipTopHat3D());
    }

    @Test
    public void committedEditsGoIntoTheSelectedChannelAndTheConfig() throws Exception {
        find(dialog.getContentPane(), JList.class).setSelectedIndex(1);
        // A ctrl-click on the selected channel empties the selection; the channel shown stays.
        find(dialog.getContentPane(), JList.class).clearSelection();
        // Edits still land on Nucleus after the clear, while Red keeps SNR -1 and morphology off,
        // as asserted below.
        commit("Min SNR", "3.5");
        commit("Nb Objects", "4");
        commit("2 Objects min. dist.", "1.5");
        ((JCheckBox) field("Smooth object")).doClick();
        commit("XY resolution", "0.1");
        commit("Z resolution", "0.3");

        assertEquals(3.5, nucleus.getSNR1(), 0);
        assertEquals(4, nucleus.getNbObjMax());
        assertEquals(1.5, nucleus.getDist(), 0);
        assertTrue(nucleus.getMorphoMath());
        assertEquals(-1, red.getSNR1(), 0);
        assertFalse(red.getMorphoMath());
        assertEquals(0.1, config.getXYResolution(), 0);
        assertEquals(0.3, config.getZResolution(), 0);
    }

    @Test
    public void volumesKeepMinBelowTwoObjectsVolumeBelowMax() throws Exception {
        // 10 < 100 <= 500 meets the order in the message below, so all three values are stored.
        commit("Min vol", "10");
        commit("2 Objects min vol", "100");
        commit("Max Vol", "500");
        assertEquals(10, red.getVolMin(), 0);
        assertEquals(500, red.getVolMax(), 0);
        assertEquals(100, red.getVol2(), 0);

        find(dialog.getContentPane(), JList.class).clearSelection();
        FutureTask<Object> message = closeNextMessage();
        // A Min vol of 100 equals 2 Objects min vol and breaks the strict first inequality, so the
        // message shows, Red keeps 10 and the field goes back to 10.
        commit("Min vol", "100");
        assertEquals("Min Vol < 2 Objects min vol <= max Vol", message.get(10, TimeUnit.SECONDS));
        assertEquals(10, red.getVolMin(), 0);
        assertEquals(10, ((Number) ((JFormattedTextField) field("Min vol")).getValue()).doubleValue(), 0);

        message = closeNextMessage();
        // A Max Vol of 50 is below 2 Objects min vol 100, so it is refused and Red keeps 500.
        commit("Max Vol", "50");
        message.get(10, TimeUnit.SECONDS);
        assertEquals(500, red.getVolMax(), 0);
    }

    @Test
    public void okAndCancelCloseAndTellWhichTheFrameDoesNot() throws Exception {
        FutureTask<Object> message = closeNextMessage();
        // A close from the frame only shows a message, so the dialog stays displayable and no
        // choice is recorded.
        dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
        assertEquals("Please use Ok or Cancel button", message.get(10, TimeUnit.SECONDS));
        assertTrue(dialog.isDisplayable());
        assertNull(dialog.getExitOption());

        ((AbstractButton) field("OK")).doClick();
        assertEquals(FieldAnalysisParametersDialog.Choice.OK, dialog.getExitOption());
        assertFalse(dialog.isDisplayable());

        // OK has disposed the dialog, so open() builds a new config and dialog for the Cancel
        // check, and close() later disposes that one.
        open();
        ((AbstractButton) field("Cancel")).doClick();
        assertEquals(FieldAnalysisParametersDialog.Choice.CANCEL, dialog.getExitOption());
        assertFalse(dialog.isDisplayable());
    }
}
