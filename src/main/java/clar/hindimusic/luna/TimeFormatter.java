/*
 * Formats playback positions and durations for display, with Locale.US so the digits stay ASCII in
 * every locale.
 */
package clar.hindimusic.luna;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on: 65000 gives "1:05". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Minutes wrap at 60 only matter once hours show: 3725000 ms is 3725 s, which gives
        // 1:02:05.
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
