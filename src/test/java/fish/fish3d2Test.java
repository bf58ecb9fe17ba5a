/*
 * Runs fish3d2 end to end on synthetic 32×32×12 stacks. Helpers build noise with bright cubes or
 * an ellipsoid, and analyse runs the analysis with string writers in place of the ok, bad and
 * under files. Each test checks object counts, thresholds, which writer receives the SNR line, and
 * which filtered stacks are cached as TIFF files in the nucleus directory. With 0.5 µm in XY and 1
 * µm in Z, a voxel is 0.25 cubic microns.
 */
package fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringWriter;
import java.util.Random;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import u759.image3d.IntImage3D;

public class fish3d2Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StringWriter ok, bad, under;

    /** 16-bit noise (80 to 159) with a bright (2000) cube for each quadruple x, y, z, side (x, y, z: first corner). */
    static ImageStack cubes(int... cubes) {
        // Seeding with the argument count gives the same noise for calls with the same number of
        // ints. Two calls of twoSpots() therefore produce identical stacks, and test results
        // repeat from run to run.
        Random random = new Random(cubes.length);
        ImageStack stack = ImageStack.create(32, 32, 12, 16);
        for (int z = 0; z < 12; z++) {
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    stack.setVoxel(x, y, z, 80 + random.nextInt(80));
                }
            }
        }
        // The arguments come in groups of four, one cube per group.
        for (int c = 0; c < cubes.length; c += 4) {
            // A cube covers start to start + side - 1 in each axis; e.g. (4,4,2,5) fills x and y
            // 4..8 and z 2..6, which is 125 voxels.
            for (int z = cubes[c + 2]; z < cubes[c + 2] + cubes[c + 3]; z++) {
                for (int y = cubes[c + 1]; y < cubes[c + 1] + cubes[c + 3]; y++) {
                    for (int x = cubes[c]; x < cubes[c] + cubes[c + 3]; x++) {
                        stack.setVoxel(x, y, z, 2000);
                    }
                }
            }
        }
        return stack;
    }

    /** A bright ellipsoid on a dim background. */
    static ImageStack nucleus() {
        // With no arguments, cubes() gives pure noise from seed 0.
        ImageStack stack = cubes();
        for (int z = 0; z < 12; z++) {
            for (int y = 0; y < 32; y++) {
                for (int x = 0; x < 32; x++) {
                    // The ellipsoid is centred at (16,16,6) with semi-axes of 9, 9 and 4 voxels.
                    // Adding 1400 puts its voxels between 1480 and 1559 over noise of 80..159.
                    if ((x - 16) * (x - 16) / 81.0 + (y - 16) * (y - 16) / 81.0 + (z - 6) * (z - 6) / 16.0 <= 1) {
                        stack.setVoxel(x, y, z, stack.getVoxel(x, y, z) + 1400);
                    }
                }
            }
        }
        return stack;
    }

    /** Two spots of side 5, apart. */
    static ImageStack twoSpots() {
        // Each spot has side 5, and a gap in every axis separates the two, so they cannot join
        // into one object.
        return cubes(4, 4, 2, 5, 22, 22, 5, 5);
    }

    private fish3d2 analyse(ImageStack stacks[], FishConfPlus conf[], Nucleus nucleus, boolean coloc, boolean filtree) {
        String names[] = new String[conf.length];
        for (int i = 0; i < conf.length; i++) {
            names[i] = conf[i].getName();
        }
        ok = new StringWriter();
        bad = new StringWriter();
        under = new StringWriter();
        // The arguments follow the order used in Example: 0.5 is the XY resolution and 1 the Z
        // resolution, and filtree takes the third boolean's place.
        fish3d2 analysis = new fish3d2(stacks, names, 1, 0.5, 1, new BufferedWriter(ok), new BufferedWriter(bad),
                new BufferedWriter(under), false, false, filtree, nucleus, conf, Logger.getLogger(getClass()));
        // coloc is set before run, as Example does.
        analysis.coloc = coloc;
        analysis.run();
        analysis.printSNR();
        return analysis;
    }

    private fish3d2 analyse(ImageStack stacks[], FishConfPlus conf[]) throws Exception {
        // A fresh folder for each call keeps the cached stacks of one analysis from feeding the
        // next.
        return analyse(stacks, conf, new Nucleus(folder.newFolder().getPath()), false, false);
    }

    private static FishConfPlus[] channels(String... names) {
        FishConfPlus conf[] = new FishConfPlus[names.length];
        for (int i = 0; i < names.length; i++) {
            conf[i] = new FishConfPlus(names[i]);
        }
        return conf;
    }

    @Test
    public void goodNucleusGoesToOkAndCachesFilteredStacks() throws Exception {
        // The folder root is shared so the second analysis below can reuse the cached stacks.
        Nucleus nucleus = new Nucleus(folder.getRoot().getPath());
        fish3d2 analysis = analyse(new ImageStack[] { nucleus(), twoSpots(), cubes(4, 22, 3, 5, 22, 4, 6, 5) },
                channels("Nucleus", "Red", "Green"), nucleus, false, false);

        assertEquals(1, analysis.getV()[0].size());
        assertEquals(2, analysis.getV()[1].size());
        assertEquals(2, analysis.getV()[2].size());
        assertEquals("OK", analysis.message);
        assertTrue(ok.toString().startsWith("SNR Nucleus : "));
        assertEquals("", bad.toString() + under.toString());
        for (String name : new String[] { "Nucleus-M", "Red-M", "Green-M", "Red-MT", "Green-MT" }) {
            assertTrue(name, new File(folder.getRoot(), name + ".tif").exists());
        }
        // Spot channels are expected to cache both -M and -MT stacks, but the nucleus only -M.
        assertFalse(new File(folder.getRoot(), "Nucleus-MT.tif").exists());

        // a second analysis reads the cached top-hat stack instead of filtering again
        new FileSaver(new ImagePlus("", cubes(2, 2, 2, 5, 12, 12, 3, 5, 22, 22, 5, 5))).saveAsTiffStack(
                new File(folder.getRoot(), "Red-MT.tif").getPath());
        // Red-MT.tif now holds three cubes, so finding three Red objects although the input has
        // two shows that the cached stack was read.
        analysis = analyse(new ImageStack[] { nucleus(), twoSpots(), twoSpots() }, channels("Nucleus", "Red", "Green"),
                nucleus, false, false);
        assertEquals(3, analysis.getV()[1].size());
    }

    @Test
    public void printSNRRatesEachChannelAndLowSNRGoesToBad() throws Exception {
        FishConfPlus conf[] = channels("Nucleus", "Red", "Green", "Blue");
        // The expected SNR marks are V for the nucleus, + for Red, = for Green and - for Blue.
        // With Blue rated -, the line goes to bad and the message is the $BADSNR text of the
        // bundle.
        conf[1].setSNR1(1);
        conf[1].setSNR2(2);
        conf[2].setSNR1(1);
        conf[2].setSNR2(1000);
        conf[3].setSNR1(1000);
        conf[3].setSNR2(2000);
        fish3d2 analysis = analyse(new ImageStack[] { nucleus(), twoSpots(), twoSpots(), twoSpots() }, conf);

        assertTrue(bad.toString(), bad.toString().matches(
                "SNR Nucleus : \\d+\\(V\\)\tSNR Red : \\d+\\(\\+\\)\tSNR Green : \\d+\\(=\\)\tSNR Blue : \\d+\\(-\\)\t\n"));
        assertEquals(ResourceBundle.getBundle("i18n/Fish3D_Bundle").getString("$BADSNR"), analysis.message);
        assertEquals("", ok.toString() + under.toString());
    }

    @Test
    public void objectCountAgainstNbObjMaxRoutesToUnderOrBad() throws Exception {
        FishConfPlus conf[] = channels("Nucleus", "Red");
        // Two spots against NbObjMax 3 route to under; against 1 they route to bad, with the
        // getSpots message "Red: 2 objects, 1 expected" as the result message.
        conf[1].setNbObjMax(3);
        analyse(new ImageStack[] { nucleus(), twoSpots() }, conf);
        assertTrue(under.toString().startsWith("SNR Nucleus"));
        assertEquals("", ok.toString() + bad.toString());

        conf[1].setNbObjMax(1);
        fish3d2 analysis = analyse(new ImageStack[] { nucleus(), twoSpots() }, conf);
        assertTrue(bad.toString().startsWith("SNR Nucleus"));
        assertEquals("", ok.toString() + under.toString());
        assertFalse(analysis.message.contains("OK"));
        assertEquals(analysis.getSegimg()[1].getSeg(), analysis.message);
    }

    @Test
    public void manualChannelOfTheNucleusOverridesTheAutomaticThreshold() throws Exception {
        fish3d2 analysis = analyse(new ImageStack[] { nucleus(), twoSpots() }, channels("Nucleus", "Red"));
        assertEquals(FishImage3D.SeuilType.AUTO, analysis.getSeuilType()[1]);
        assertEquals(2, analysis.getV()[1].size());

        Nucleus nucleus = new Nucleus(folder.newFolder().getPath());
        // A Channel with a null type leaves the nucleus threshold AUTO. MANUAL 2500 lies above the
        // cube brightness of 2000, and zero Red objects are expected.
        nucleus.getChannels().put("Nucleus", new Channel(null, 0));
        nucleus.getChannels().put("Red", new Channel(FishImage3D.SeuilType.MANUAL, 2500));
        analysis = analyse(new ImageStack[] { nucleus(), twoSpots() }, channels("Nucleus", "Red"), nucleus, false, false);
        assertEquals(FishImage3D.SeuilType.AUTO, analysis.getSeuilType()[0]);
        assertEquals(FishImage3D.SeuilType.MANUAL, analysis.getSeuilType()[1]);
        assertEquals(2500, analysis.getSeuil()[1]);
        assertEquals(0, analysis.getV()[1].size());
    }

    @Test
    public void overlappingSpotsBecomeOneObjectOfTheVirtualChannel() throws Exception {
        FishConfPlus conf[] = channels("Red", "Green", "Red+Green");
        // The virtual channel flags channels 0 and 1 and has a null stack. Red and Green each
        // contain two cubes, with the cubes at (14,14,4) and (15,15,4) overlapping. Each channel
        // is expected to end with one object, and the virtual channel to have SNR -1.
        conf[2] = new FishConfPlus("Red+Green", new boolean[] { true, true, false });
        fish3d2 analysis = analyse(new ImageStack[] { cubes(4, 4, 2, 5, 14, 14, 4, 5), cubes(22, 22, 5, 5, 15, 15, 4, 5), null },
                conf, new Nucleus(folder.getRoot().getPath()), true, false);

        assertEquals(1, analysis.getV()[0].size());
        assertEquals(1, analysis.getV()[1].size());
        assertEquals(1, analysis.getV()[2].size());
        assertEquals(-1, analysis.getSnr(2));
    }

    @Test
    public void skippedFiltersWriteNoCache() throws Exception {
        FishConfPlus conf[] = channels("Nucleus", "Red", "Green", "TC_Blue");
        // Skipping the median leaves only Red-T; skipping the top-hat leaves only Green-M. A TC_
        // channel is expected to cache -M but not -MT, like the nucleus.
        conf[1].setSkipMedian3D(true);
        conf[2].setSkipTopHat3D(true);
        ImageStack stacks[] = { nucleus(), twoSpots(), twoSpots(), twoSpots() };
        analyse(stacks, conf, new Nucleus(folder.getRoot().getPath()), false, false);
        assertTrue(new File(folder.getRoot(), "Red-T.tif").exists());
        assertFalse(new File(folder.getRoot(), "Red-M.tif").exists());
        assertTrue(new File(folder.getRoot(), "Green-M.tif").exists());
        assertFalse(new File(folder.getRoot(), "Green-MT.tif").exists());
        assertTrue(new File(folder.getRoot(), "TC_Blue-M.tif").exists());
        assertFalse(new File(folder.getRoot(), "TC_Blue-MT.tif").exists());

        // pre-filtered input: no filter at all, SNR of the raw stacks
        File raw = folder.newFolder();
        // With filtree true, nothing is cached, and the SNR is that of the raw stack.
        fish3d2 analysis = analyse(new ImageStack[] { nucleus(), twoSpots() }, channels("Nucleus", "Red"),
                new Nucleus(raw.getPath()), false, true);
        assertEquals(0, raw.list().length);
        // The same seed regenerates an identical twoSpots() stack, so its snr3D can be compared
        // exactly.
        assertEquals(new IntImage3D(twoSpots(), null).snr3D(), analysis.getSnr(1));
    }

    @Test
    public void segmentationKeepsConnectedSmoothedObjectsWithinVolumes() throws Exception {
        FishConfPlus conf[] = channels("Red", "Green", "Blue");
        for (FishConfPlus c : conf) {
            c.setSkipMedian3D(true);
            c.setSkipTopHat3D(true);
        }
        // The opening is expected to remove Green's one-voxel speck and keep its cube.
        conf[1].setMorphoMath(true);
        // At 0.25 cubic microns per voxel, the cubes measure 27 → 6.75 (below 10), 125 → 31.25
        // (kept) and 343 → 85.75 (above 50).
        conf[2].setVolMin(10);
        conf[2].setVolMax(50);
        fish3d2 analysis = analyse(new ImageStack[] {
                cubes(4, 4, 2, 3, 7, 7, 5, 3, 20, 20, 5, 1), // two cubes touching at a corner, and a speck
                cubes(4, 4, 2, 5, 20, 20, 5, 1),             // a cube and a speck
                cubes(2, 2, 2, 3, 10, 10, 2, 5, 20, 20, 2, 7) // 6.75, 31.25 and 85.75 cubic microns
        }, conf);

        assertEquals(2, analysis.getV()[0].size());
        assertEquals(1, analysis.getV()[1].size());
        assertEquals(1, analysis.getV()[2].size());
        // 125 is the kept cube of side 5, so getVolume counts voxels, not cubic microns.
        assertEquals(125, ((FishObject) analysis.getV()[2].get(0)).getVolume());
    }
}
