package fish;

/**
 * Threshold of one channel for one nucleus. A MANUAL type overrides the configured threshold; a
 * null type leaves it.
 */
public class Channel {

    private FishImage3D.SeuilType seuilType;
    private int seuil;

    public Channel(FishImage3D.SeuilType seuilType, int seuil) {
        this.seuilType = seuilType;
        this.seuil = seuil;
    }

    public FishImage3D.SeuilType getSeuilType() {
        return seuilType;
    }

    public int getSeuil() {
        return seuil;
    }
}
