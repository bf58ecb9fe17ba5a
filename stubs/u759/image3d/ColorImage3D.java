/*
 * Stand-in for the u759 image library (class u759.image3d.ColorImage3D), which no registry serves.
 * It holds only the member this project calls.
 */
package u759.image3d;

public class ColorImage3D {

    /**
     * The key under which a colour image holds channel number channel: one key per channel.
     */
    public static int getChannelColor(int channel) {
        return channel;
    }
}
