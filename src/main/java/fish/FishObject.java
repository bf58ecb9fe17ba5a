package fish;

/**
 * One object of a label image: its label, its number of voxels and its bounding box.
 */
public class FishObject {

    int value;
    int volume;
    int xmin = Integer.MAX_VALUE, ymin = Integer.MAX_VALUE, zmin = Integer.MAX_VALUE;
    int xmax = -1, ymax = -1, zmax = -1;

    public FishObject() {
    }

    public int getValue() {
        return value;
    }

    public int getVolume() {
        return volume;
    }

    /**
     * Whether the two bounding boxes share at least one voxel.
     */
    public boolean intersectionBox(FishObject other) {
        return xmin <= other.xmax && other.xmin <= xmax
                && ymin <= other.ymax && other.ymin <= ymax
                && zmin <= other.zmax && other.zmin <= zmax;
    }
}
