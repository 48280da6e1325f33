/*
 * Loads the native ffmpeg library once, when the class is initialized, and exposes four native int
 * getters through static query methods that forward to them unchanged.
 */
package org.melvetor.danmaku.player;

public class VideoTools {
    static {
        // If the library cannot be found, class initialization fails with an UnsatisfiedLinkError.
        System.loadLibrary("ffmpeg");
    }
    public static native int getVideoWidth();
    public static native int getVideoHeight();
    public static native int getFramerate();
    public static native int getBitrate();

    public static int queryVideoWidth() {
        return getVideoWidth();
    }

    public static int queryVideoHeight() {
        return getVideoHeight();
    }

    public static int queryFramerate() {
        return getFramerate();
    }

    public static int queryBitrate() {
        return getBitrate();
    }
}
