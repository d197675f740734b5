package net.mivorio.dev526925.app498956;

/**
 * Formats the player's time labels. The value is in seconds, the unit AudioService uses for its
 * position, duration and SEEK_POSITION (the seek bar's max and progress share it).
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Returns "m:ss" for the given number of seconds (minutes are not wrapped into hours, so an
     * hour and a quarter is "75:00"). A negative value, such as the service's -1 for unknown,
     * gives "0:00", the label the screens show when there is no time.
     */
    public static String format(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int secs = seconds % 60;
        return (seconds / 60) + (secs < 10 ? ":0" : ":") + secs;
    }
}
