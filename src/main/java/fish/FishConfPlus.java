package fish;

/**
 * Settings of one channel. A real channel has no coloc pattern; a virtual channel flags, in
 * getColoc(), each channel k that it combines.
 */
public class FishConfPlus {

    private String name;
    private boolean coloc[];                 // null pour un canal reel
    private double SNR1 = -1, SNR2 = -1;     // -1 : pas de test du SNR
    private int seuil = -1;                  // -1 : seuil automatique
    private int nbObjMax;                    // nombre d'objets attendus
    private double volMin = 0, vol2 = 1000, volMax = 1000; // volumes en micron cube
    private double dist = 0;                 // distance min entre 2 objets en micron
    private boolean morphoMath, skipMedian3D, skipTopHat3D, measureFeret;

    public FishConfPlus(String name) {
        this(name, null);
    }

    public FishConfPlus(String name, boolean coloc[]) {
        this.name = name;
        this.coloc = coloc;
        this.nbObjMax = isNucleus() ? 1 : 2;
    }

    public String getName() {
        return name;
    }

    public double getSNR1() {
        return SNR1;
    }

    public void setSNR1(double SNR1) {
        this.SNR1 = SNR1;
    }

    public double getSNR2() {
        return SNR2;
    }

    public void setSNR2(double SNR2) {
        this.SNR2 = SNR2;
    }

    public int getSeuil() {
        return seuil;
    }

    public int getNbObjMax() {
        return nbObjMax;
    }

    public void setNbObjMax(int nbObjMax) {
        this.nbObjMax = nbObjMax;
    }

    public double getVolMin() {
        return volMin;
    }

    public void setVolMin(double volMin) {
        this.volMin = volMin;
    }

    public double getVol2() {
        return vol2;
    }

    public void setVol2(double vol2) {
        this.vol2 = vol2;
    }

    public double getVolMax() {
        return volMax;
    }

    public void setVolMax(double volMax) {
        this.volMax = volMax;
    }

    public double getDist() {
        return dist;
    }

    public void setDist(double dist) {
        this.dist = dist;
    }

    public boolean getMorphoMath() {
        return morphoMath;
    }

    public void setMorphoMath(boolean morphoMath) {
        this.morphoMath = morphoMath;
    }

    public boolean isSkipMedian3D() {
        return skipMedian3D;
    }

    public void setSkipMedian3D(boolean skipMedian3D) {
        this.skipMedian3D = skipMedian3D;
    }

    public boolean isSkipTopHat3D() {
        return skipTopHat3D;
    }

    public void setSkipTopHat3D(boolean skipTopHat3D) {
        this.skipTopHat3D = skipTopHat3D;
    }

    public boolean isMeasureFeret() {
        return measureFeret;
    }

    public void setMeasureFeret(boolean measureFeret) {
        this.measureFeret = measureFeret;
    }

    public boolean[] getColoc() {
        return coloc;
    }

    /**
     * Same rule as fish3d2 uses to find the nucleus channel.
     */
    public boolean isNucleus() {
        return name.compareToIgnoreCase("Nucleus") == 0;
    }

    /**
     * Same rule as fish3d2 uses to find the TC_ channels.
     */
    public boolean isTC() {
        return name.toUpperCase().startsWith("TC_");
    }
}
