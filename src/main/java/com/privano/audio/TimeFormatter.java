/*
 * Turns a millisecond count into a short clock string.
 */
package com.privano.audio;

/** Formats a player time in milliseconds as m:ss, or h:mm:ss from an hour on. */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        // Negative input counts as zero and fractions of a second are dropped, so 3723999 ms is
        // 3723 s and gives "1:02:03", while 600 ms gives "0:00".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }
}
