/*
 * Stand-in for the u759 image library (class u759.utils.Chrono), which no registry serves.
 * It holds only the members this project calls.
 */
package u759.utils;

/**
 * Measures the time between start() and stop().
 */
public class Chrono {

    private long start, stop;

    public void start() {
        start = System.currentTimeMillis();
    }

    public void stop() {
        stop = System.currentTimeMillis();
    }

    public String delayString() {
        return (stop - start) + " ms";
    }
}
