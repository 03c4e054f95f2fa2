package com.sylarel.evillaughsounds;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" once the time reaches an hour. Example: 65000 gives
     * "1:05" and 3723000 gives "1:02:03".
     */
    static String format(long ms) {
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
