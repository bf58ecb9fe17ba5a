/*
 * Stand-in for the u759 image library (class u759.image3d.IntImage3D), which no registry serves.
 * It holds only the members this project calls and does their work through ImageJ.
 */
package u759.image3d;

import ij.ImageStack;
import ij.plugin.Filters3D;

import org.apache.log4j.Logger;

/**
 * A 3D grey-level image backed by an ImageJ stack.
 */
public class IntImage3D {

    protected ImageStack stack;
    protected Logger logger;

    public IntImage3D(ImageStack stack, Logger logger) {
        this.stack = stack;
        this.logger = logger;
    }

    public int getSizex() {
        return stack.getWidth();
    }

    public int getSizey() {
        return stack.getHeight();
    }

    public int getSizez() {
        return stack.getSize();
    }

    public ImageStack getStack() {
        return stack;
    }

    /**
     * A new image filtered by a 3D median of radii rx, ry, rz.
     */
    public IntImage3D medianFilter(int rx, int ry, int rz) {
        return new IntImage3D(Filters3D.filter(stack, Filters3D.MEDIAN, rx, ry, rz), logger);
    }

    /**
     * A new image holding this one less its grey opening (3D minimum, then maximum, same radii).
     */
    public IntImage3D tophatFilter(int rx, int ry, int rz) {
        ImageStack opened = Filters3D.filter(Filters3D.filter(stack, Filters3D.MIN, rx, ry, rz), Filters3D.MAX, rx, ry, rz);
        ImageStack result = stack.duplicate();
        for (int z = 0; z < getSizez(); z++) {
            for (int y = 0; y < getSizey(); y++) {
                for (int x = 0; x < getSizex(); x++) {
                    result.setVoxel(x, y, z, Math.max(0, stack.getVoxel(x, y, z) - opened.getVoxel(x, y, z)));
                }
            }
        }
        return new IntImage3D(result, logger);
    }

    /**
     * Signal to noise ratio: (maximum - mean) / standard deviation, rounded; 0 for a flat image.
     */
    public int snr3D() {
        double sum = 0, sum2 = 0, max = Double.NEGATIVE_INFINITY;
        for (int z = 0; z < getSizez(); z++) {
            for (int y = 0; y < getSizey(); y++) {
                for (int x = 0; x < getSizex(); x++) {
                    double v = stack.getVoxel(x, y, z);
                    sum += v;
                    sum2 += v * v;
                    max = Math.max(max, v);
                }
            }
        }
        double n = (double) getSizex() * getSizey() * getSizez();
        double mean = sum / n;
        double sd = Math.sqrt(Math.max(0, sum2 / n - mean * mean));
        if (sd == 0) {
            return 0;
        }
        return (int) Math.round((max - mean) / sd);
    }
}
