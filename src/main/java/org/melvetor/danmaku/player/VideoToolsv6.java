/*
 * Mirrors VideoTools but binds the same four native getters against the ffmpegv6 library.
 */
package org.melvetor.danmaku.player;

public class VideoToolsv6 {
    static {
        System.loadLibrary("ffmpegv6");
    }
    public static native int getVideoWidth();
    public static native int getVideoHeight();
    public static native int getFramerate();
    public static native int getBitrate();

    /**
     * Each query method calls its native counterpart directly with no caching, so every call
     * reaches the native library.
     */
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
