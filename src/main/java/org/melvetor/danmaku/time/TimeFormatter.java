/*
 * Turns a millisecond count into zero-padded hours:minutes:seconds text, and shows a placeholder
 * for negative input.
 */
package org.melvetor.danmaku.time;

public final class TimeFormatter {
    private static int lastPosition = -1;
    protected static String tempDir = "/data/local/tmp";

    public static String formatTime(int time) {
        String position;
        if (time < 0) {
            position = "--:--:--";
        } else {
            // Integer division drops leftover milliseconds; for example, 3725999 gives s=3725,
            // h=1, m=2, s=5, which formats as 01:02:05.
            int s = time / 1000;
            int h = s / 3600;
            s = s % 3600;
            int m = s / 60;
            s = s % 60;
            position = String.format("%02d:%02d:%02d", h, m, s);
        }

        return position;
    }
}
