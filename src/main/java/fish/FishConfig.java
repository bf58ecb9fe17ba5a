/*
 * Holds the per-channel FishConfPlus array and the XY and Z voxel sizes in microns. The array is
 * stored as passed, so index i here is channel i of the stacks and names given alongside it.
 */
package fish;

import java.io.File;

/**
 * Configuration of a field: the settings of each channel and the voxel size.
 */
public class FishConfig {

    /**
     * Platform path separator, used to build paths such as directory + FILESEP + name + ".tif".
     */
    public static final String FILESEP = File.separator;

    private FishConfPlus channels[];
    private double xyResolution, zResolution; // en micron

    public FishConfig(FishConfPlus channels[], double xyResolution, double zResolution) {
        this.channels = channels;
        this.xyResolution = xyResolution;
        this.zResolution = zResolution;
    }

    public int length() {
        return channels.length;
    }

    public FishConfPlus getChannelConf(int index) {
        return channels[index];
    }

    public double getXYResolution() {
        return xyResolution;
    }

    public void setXYResolution(double xyResolution) {
        this.xyResolution = xyResolution;
    }

    public double getZResolution() {
        return zResolution;
    }

    public void setZResolution(double zResolution) {
        this.zResolution = zResolution;
    }
}
