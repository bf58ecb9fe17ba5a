/*
 * Wraps one channel's stack, either raw or as a label image. segObj thresholds and labels a raw
 * stack, and getObjects measures each label's volume and bounding box. replacePixelsValue and
 * intersectionPixels use those boxes to limit their scans, and addSpot paints labels copied from
 * other channels. Images derived through the private constructor keep the dapi and tc flags. seg
 * holds a segmentation message that FishColorImage3D.getSpots replaces when a channel keeps too
 * many objects.
 */
package fish;

import ij.ImageStack;
import ij.plugin.Filters3D;
import ij.process.ShortProcessor;

import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

import u759.image3d.ColorImage3D;
import u759.image3d.IntImage3D;

/**
 * Image of one channel, raw or segmented. A segmented image is a label image: 0 for the
 * background and one value for each object.
 */
public class FishImage3D extends IntImage3D {

    /**
     * FishColorImage3D.segObj records AUTO for a threshold computed by Otsu and MANUAL for a
     * configured threshold of 0 or more.
     */
    public static enum SeuilType {
        AUTO, MANUAL
    }

    private boolean dapi = false, tc = false;
    /**
     * Package-private so FishColorImage3D.getSpots can set it; it stays "OK" unless that method
     * finds too many objects.
     */
    String seg = "OK";                  // message de segmentation

    /**
     * Takes the other image's stack with no logger; both flags start false.
     */
    public FishImage3D(IntImage3D image) {
        super(image.getStack(), null);
    }

    public FishImage3D(int sizex, int sizey, int sizez, Logger logger) {
        super(new ImageStack(sizex, sizey), logger);
        // Adds sizez blank 16-bit slices, so the image starts as all background.
        for (int z = 0; z < sizez; z++) {
            stack.addSlice(new ShortProcessor(sizex, sizey));
        }
    }

    /**
     * A new image on the given stack, with the flags of model.
     */
    private FishImage3D(ImageStack stack, FishImage3D model) {
        super(stack, null);
        this.dapi = model.dapi;
        this.tc = model.tc;
    }

    public void setDAPI() {
        dapi = true;
    }

    public boolean isDAPI() {
        return dapi;
    }

    public void setTC() {
        tc = true;
    }

    public String getSeg() {
        return seg;
    }

    /**
     * A copy of this image, with its flags.
     */
    FishImage3D duplicate() {
        // ImageStack.duplicate copies the voxel data, so getSpots can erase objects in the copy
        // without changing the segmented image it reads.
        return new FishImage3D(stack.duplicate(), this);
    }

    /**
     * Segmentation : les voxels au-dessus du seuil forment les objets, composantes 26-connexes
     * numerotees de 1 a n. Avec morpho, le masque est lisse par une ouverture 3D de rayon 1.
     */
    public FishImage3D segObj(int seuil, boolean morpho) {
        int sx = getSizex(), sy = getSizey(), sz = getSizez();
        // The 8-bit mask is set to 255 only for voxels strictly above seuil; a voxel equal to the
        // threshold stays background.
        ImageStack mask = ImageStack.create(sx, sy, sz, 8);
        for (int z = 0; z < sz; z++) {
            for (int y = 0; y < sy; y++) {
                for (int x = 0; x < sx; x++) {
                    if (stack.getVoxel(x, y, z) > seuil) {
                        mask.setVoxel(x, y, z, 255);
                    }
                }
            }
        }
        if (morpho) {
            // Erosion followed by dilation with radius 1 in each axis is an opening: it removes
            // specks too small for the kernel and smooths edges, as the test with a one-voxel
            // speck expects.
            mask = Filters3D.filter(Filters3D.filter(mask, Filters3D.MIN, 1, 1, 1), Filters3D.MAX, 1, 1, 1);
        }
        ImageStack labels = ImageStack.create(sx, sy, sz, 16);
        // Each voxel is labelled before it is enqueued and is never enqueued again, so last never
        // exceeds sx*sy*sz.
        int queue[] = new int[sx * sy * sz];
        int label = 0;
        for (int z = 0; z < sz; z++) {
            for (int y = 0; y < sy; y++) {
                for (int x = 0; x < sx; x++) {
                    // Background voxels and voxels reached by an earlier fill are skipped, so each
                    // unvisited object voxel starts a new label. Labels therefore run 1..n in the
                    // raster order (z, then y, then x) of each object's first voxel.
                    if (mask.getVoxel(x, y, z) == 0 || labels.getVoxel(x, y, z) != 0) {
                        continue;
                    }
                    label++;
                    labels.setVoxel(x, y, z, label);
                    int first = 0, last = 0;
                    // Linear index x + sx*(y + sy*z), inverted on the next lines. E.g. with sx =
                    // sy = 32, the voxel (3,2,1) gives 3 + 32*(2 + 32) = 1091. Then 1091 % 32 = 3,
                    // (1091 / 32) % 32 = 34 % 32 = 2, and 1091 / 1024 = 1.
                    queue[last++] = x + sx * (y + sy * z);
                    while (first < last) {
                        int p = queue[first++];
                        int px = p % sx, py = (p / sx) % sy, pz = p / (sx * sy);
                        // Scans the 3×3×3 block around p, clipped to the image, which gives
                        // 26-connectivity. Two cubes that touch only at a corner, such as (6,6,4)
                        // and (7,7,5), become one object.
                        for (int k = Math.max(pz - 1, 0); k <= Math.min(pz + 1, sz - 1); k++) {
                            for (int j = Math.max(py - 1, 0); j <= Math.min(py + 1, sy - 1); j++) {
                                for (int i = Math.max(px - 1, 0); i <= Math.min(px + 1, sx - 1); i++) {
                                    if (mask.getVoxel(i, j, k) != 0 && labels.getVoxel(i, j, k) == 0) {
                                        labels.setVoxel(i, j, k, label);
                                        queue[last++] = i + sx * (j + sy * k);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The labels go into a new image with this image's flags; this image is left unchanged.
        return new FishImage3D(labels, this);
    }

    /**
     * One FishObject for each value other than 0, in the order of the values.
     */
    public Vector getObjects() {
        // Keying by label makes the Vector come out in ascending label order, whatever order the
        // voxels are met in.
        TreeMap<Integer, FishObject> objects = new TreeMap<Integer, FishObject>();
        for (int z = 0; z < getSizez(); z++) {
            for (int y = 0; y < getSizey(); y++) {
                for (int x = 0; x < getSizex(); x++) {
                    int val = (int) stack.getVoxel(x, y, z);
                    if (val != 0) {
                        FishObject obj = objects.get(val);
                        if (obj == null) {
                            obj = new FishObject();
                            obj.value = val;
                            objects.put(val, obj);
                        }
                        // The box fields start at MAX_VALUE and -1, so the first voxel of a label
                        // sets both ends of each range.
                        obj.volume++;
                        obj.xmin = Math.min(obj.xmin, x);
                        obj.xmax = Math.max(obj.xmax, x);
                        obj.ymin = Math.min(obj.ymin, y);
                        obj.ymax = Math.max(obj.ymax, y);
                        obj.zmin = Math.min(obj.zmin, z);
                        obj.zmax = Math.max(obj.zmax, z);
                    }
                }
            }
        }
        return new Vector(objects.values());
    }

    public void replacePixelsValue(int oldValue, int newValue) {
        replacePixelsValue(oldValue, newValue, 0, getSizex() - 1, 0, getSizey() - 1, 0, getSizez() - 1);
    }

    /**
     * Replaces oldValue by newValue within the bounding box of object.
     */
    public void replacePixelsValue(int oldValue, int newValue, FishObject object) {
        // An object built by getObjects lies wholly inside its box, so scanning the box finds all
        // its voxels. Voxels with oldValue outside the box are left as they are.
        replacePixelsValue(oldValue, newValue, object.xmin, object.xmax, object.ymin, object.ymax, object.zmin, object.zmax);
    }

    private void replacePixelsValue(int oldValue, int newValue, int x0, int x1, int y0, int y1, int z0, int z1) {
        for (int z = z0; z <= z1; z++) {
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    if (stack.getVoxel(x, y, z) == oldValue) {
                        stack.setVoxel(x, y, z, newValue);
                    }
                }
            }
        }
    }

    /**
     * Number of voxels where this image holds value and other holds otherValue, counted over the
     * overlap of the two objects' bounding boxes.
     */
    public int intersectionPixels(FishImage3D other, int value, int otherValue, FishObject object, FishObject otherObject) {
        int count = 0;
        // If the boxes do not overlap, a loop range is empty and the count is 0. E.g. z ranges
        // 2..6 and 5..9 scan only z = 5 and 6.
        for (int z = Math.max(object.zmin, otherObject.zmin); z <= Math.min(object.zmax, otherObject.zmax); z++) {
            for (int y = Math.max(object.ymin, otherObject.ymin); y <= Math.min(object.ymax, otherObject.ymax); y++) {
                for (int x = Math.max(object.xmin, otherObject.xmin); x <= Math.min(object.xmax, otherObject.xmax); x++) {
                    if (stack.getVoxel(x, y, z) == value && other.stack.getVoxel(x, y, z) == otherValue) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Paints value on every voxel that belongs, in channel k of colour, to the object labelled
     * tabcoloc[k], for each k where tabcoloc[k] != -1.
     */
    public void addSpot(FishColorImage3D colour, int tabcoloc[], int value) {
        // Channel k adds nothing when tabcoloc[k] is -1. Otherwise the whole image is scanned, not
        // a box, for the label tabcoloc[k] in channel k of colour, and every match is painted with
        // the same value.
        for (int k = 0; k < tabcoloc.length; k++) {
            if (tabcoloc[k] != -1) {
                ImageStack source = colour.getFishColor(ColorImage3D.getChannelColor(k)).getStack();
                for (int z = 0; z < getSizez(); z++) {
                    for (int y = 0; y < getSizey(); y++) {
                        for (int x = 0; x < getSizex(); x++) {
                            if (source.getVoxel(x, y, z) == tabcoloc[k]) {
                                stack.setVoxel(x, y, z, value);
                            }
                        }
                    }
                }
            }
        }
    }
}
