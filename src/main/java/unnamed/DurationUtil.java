/*
 * Converts seconds to milliseconds; for example, 10 seconds gives 10000.
 */
package unnamed;

public final class DurationUtil {
    private DurationUtil() {
    }

    public static long secondsToMillis(long seconds) {
        return seconds * 1000L;
    }
}
