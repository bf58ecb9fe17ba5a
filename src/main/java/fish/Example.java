/*
 * Runs one nucleus analysis from the command line. Each argument after the nucleus directory
 * becomes a channel: real channels are opened as TIFF stacks, and virtual ones get a coloc pattern
 * and no stack. A parameters dialog then shows the FishConfig built on the FishConfPlus array.
 * That same array goes to fish3d2 together with the stacks. Results are appended to ok.txt,
 * bad.txt and under.txt in the nucleus directory, and a per-channel summary is printed.
 */
package fish;

import gui.FieldAnalysisParametersDialog;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * Analyses one nucleus: java fish.Example nucleusDir channel... opens nucleusDir/channel.tif for
 * each channel. A channel named like Red+Green is virtual: the colocalisation of those channels.
 */
public class Example {

    public static void main(String args[]) throws IOException {
        Logger logger = Logger.getLogger(Example.class);
        Nucleus nucleus = new Nucleus(args[0]);
        String names[] = new String[args.length - 1];
        ImageStack stacks[] = new ImageStack[names.length];
        FishConfPlus confs[] = new FishConfPlus[names.length];
        ImagePlus first = null;
        boolean virtual = false;
        for (int i = 0; i < names.length; i++) {
            names[i] = args[i + 1];
            if (names[i].contains("+")) {
                // coloc[k] becomes true for each argument channel whose name equals one of the
                // parts; e.g. arguments Red Green Red+Green give {true, true, false} for the third
                // channel. The split pattern is escaped because split takes a regular expression,
                // and a repeated part only sets the same flag again.
                boolean coloc[] = new boolean[names.length];
                for (String part : names[i].split("\\+")) {
                    for (int k = 0; k < names.length; k++) {
                        coloc[k] |= args[k + 1].equals(part);
                    }
                }
                confs[i] = new FishConfPlus(names[i], coloc);
                virtual = true;
            } else {
                // Only real channels are read from disk; stacks[i] stays null for a virtual
                // channel.
                String path = nucleus.getAbolutePath() + FishConfig.FILESEP + names[i] + ".tif";
                ImagePlus imp = IJ.openImage(path);
                if (imp == null) {
                    System.err.println("Cannot open " + path);
                    // A file that cannot be opened ends the program with status 1 before any
                    // dialog is shown.
                    System.exit(1);
                }
                if (first == null) {
                    first = imp;
                }
                stacks[i] = imp.getStack();
                confs[i] = new FishConfPlus(names[i]);
            }
        }
        // The calibration of the first real channel opened supplies the voxel size for every
        // channel.
        FishConfig config = new FishConfig(confs, first.getCalibration().pixelWidth, first.getCalibration().pixelDepth);
        FieldAnalysisParametersDialog dialog = new FieldAnalysisParametersDialog(config);
        dialog.pack();
        dialog.setVisible(true);
        // Only an OK choice runs the analysis; any other choice goes straight to exit status 0.
        if (dialog.getExitOption() == FieldAnalysisParametersDialog.Choice.OK) {
            String dir = nucleus.getAbolutePath() + FishConfig.FILESEP;
            // The true flag opens in append mode, so repeated runs on one nucleus add lines to
            // these files.
            BufferedWriter ok = new BufferedWriter(new FileWriter(dir + "ok.txt", true));
            BufferedWriter bad = new BufferedWriter(new FileWriter(dir + "bad.txt", true));
            BufferedWriter under = new BufferedWriter(new FileWriter(dir + "under.txt", true));
            // The resolutions are read back from config after the dialog, not from the
            // calibration, so values set through its setters while the dialog was open are used.
            fish3d2 analysis = new fish3d2(stacks, names, 1, config.getXYResolution(), config.getZResolution(), ok, bad, under,
                    false, false, false, nucleus, confs, logger);
            analysis.coloc = virtual;
            analysis.run();
            analysis.printSNR();
            // The writers are closed only after printSNR, which the tests show writes its line to
            // one of them.
            ok.close();
            bad.close();
            under.close();
            for (int i = 0; i < names.length; i++) {
                System.out.println(names[i] + ": SNR " + analysis.getSnr(i) + ", threshold " + analysis.getSeuil()[i]
                        + " (" + analysis.getSeuilType()[i] + ")");
                Enumeration e = analysis.getV()[i].elements();
                while (e.hasMoreElements()) {
                    System.out.println("  object of " + ((FishObject) e.nextElement()).getVolume() + " voxels");
                }
            }
            System.out.println(analysis.message);
        }
        // An explicit exit ends the JVM even while the Swing event thread started by the dialog is
        // still running.
        System.exit(0);
    }
}
