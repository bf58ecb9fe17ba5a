package fish;

import ij.ImageStack;
import ij.process.AutoThresholder;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

import u759.image3d.ColorImage3D;

/**
 * One FishImage3D for each channel, held under ColorImage3D.getChannelColor(channel).
 */
public class FishColorImage3D {

    private int colornumber;
    private Hashtable<Integer, FishImage3D> colors = new Hashtable<Integer, FishImage3D>();
    private int seuil[];                          // seuil utilise pour chaque canal
    private FishImage3D.SeuilType seuilType[];
    private Logger logger;

    public FishColorImage3D(Logger logger) {
        this(0, logger);
    }

    public FishColorImage3D(int colornumber, Logger logger) {
        this.colornumber = colornumber;
        this.logger = logger;
    }

    public void setColor(FishImage3D image, int color) {
        colors.put(color, image);
    }

    public FishImage3D getFishColor(int color) {
        return colors.get(color);
    }

    public int[] getSeuil() {
        return seuil;
    }

    public FishImage3D.SeuilType[] getSeuilType() {
        return seuilType;
    }

    /**
     * Segments each channel: with seuil[i] when it is 0 or more (MANUAL), else with the Otsu
     * threshold of the channel (AUTO).
     */
    public FishColorImage3D segObj(int seuil[], boolean morphos[]) {
        FishColorImage3D result = new FishColorImage3D(colornumber, logger);
        result.seuil = new int[colornumber];
        result.seuilType = new FishImage3D.SeuilType[colornumber];
        for (int i = 0; i < colornumber; i++) {
            FishImage3D image = getFishColor(ColorImage3D.getChannelColor(i));
            if (seuil[i] >= 0) {
                result.seuil[i] = seuil[i];
                result.seuilType[i] = FishImage3D.SeuilType.MANUAL;
            } else {
                result.seuil[i] = otsu(image.getStack());
                result.seuilType[i] = FishImage3D.SeuilType.AUTO;
            }
            result.setColor(image.segObj(result.seuil[i], morphos[i]), ColorImage3D.getChannelColor(i));
        }
        return result;
    }

    /**
     * Keeps, in each channel, the objects whose volume in cubic microns lies within
     * [VolMin, VolMax]. A channel left with more than NbObjMax objects gets a segmentation message.
     */
    public FishColorImage3D getSpots(double resXY, double resZ, int seuil[], FishConfPlus conf[]) {
        FishColorImage3D result = new FishColorImage3D(colornumber, logger);
        result.seuil = seuil;
        double voxel = resXY * resXY * resZ;
        for (int i = 0; i < colornumber; i++) {
            FishImage3D spots = getFishColor(ColorImage3D.getChannelColor(i)).duplicate();
            int count = 0;
            Enumeration e = spots.getObjects().elements();
            while (e.hasMoreElements()) {
                FishObject obj = (FishObject) e.nextElement();
                double vol = obj.getVolume() * voxel;
                if (vol < conf[i].getVolMin() || vol > conf[i].getVolMax()) {
                    spots.replacePixelsValue(obj.getValue(), 0, obj);
                } else {
                    count++;
                }
            }
            if (count > conf[i].getNbObjMax()) {
                spots.seg = conf[i].getName() + ": " + count + " objects, " + conf[i].getNbObjMax() + " expected";
            }
            result.setColor(spots, ColorImage3D.getChannelColor(i));
        }
        return result;
    }

    /**
     * Otsu threshold of a 256-bin histogram spanning the stack's grey levels, given as the highest
     * grey level of the background.
     */
    private static int otsu(ImageStack stack) {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int z = 0; z < stack.getSize(); z++) {
            for (int y = 0; y < stack.getHeight(); y++) {
                for (int x = 0; x < stack.getWidth(); x++) {
                    min = Math.min(min, (int) stack.getVoxel(x, y, z));
                    max = Math.max(max, (int) stack.getVoxel(x, y, z));
                }
            }
        }
        long range = (long) max - min + 1;
        int histogram[] = new int[256];
        for (int z = 0; z < stack.getSize(); z++) {
            for (int y = 0; y < stack.getHeight(); y++) {
                for (int x = 0; x < stack.getWidth(); x++) {
                    histogram[(int) (((long) stack.getVoxel(x, y, z) - min) * 256 / range)]++;
                }
            }
        }
        int bin = new AutoThresholder().getThreshold(AutoThresholder.Method.Otsu, histogram);
        // plus haut niveau de gris de la classe "bin" : les voxels au-dessus sont dans les classes suivantes
        return min + (int) (((bin + 1) * range + 255) / 256) - 1;
    }
}
