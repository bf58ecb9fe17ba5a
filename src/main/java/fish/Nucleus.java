package fish;

import java.io.File;
import java.util.Hashtable;

/**
 * One nucleus: its directory, where fish3d2 caches the filtered stacks, and its per-channel
 * thresholds.
 */
public class Nucleus {

    private File directory;
    /**
     * Empty, or one Channel for every channel name of the configuration.
     */
    private Hashtable<String, Channel> channels = new Hashtable<String, Channel>();

    public Nucleus(String directory) {
        this.directory = new File(directory);
    }

    public String getAbolutePath() {
        return directory.getAbsolutePath();
    }

    public Hashtable<String, Channel> getChannels() {
        return channels;
    }
}
