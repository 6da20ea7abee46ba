/*
 * Static formatting with a fixed US locale, so the digits are always ASCII.
 */
package com.mivorio.dev665279.app975260;

/**
 * Formats a playback position for the time text of the controls.
 */
public class TimeFormatter {
    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on; 61000 gives "1:01". */
    public static String format(int millis) {
        // Negative input shows as 0:00. For example, 3725000 ms is 3725 s, which is 1 hour, 2
        // minutes and 5 seconds, so the result is "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
