package org.melvetor.danmaku.player;

public class VideoTools {
    static {
        // Loaded once when the class initializes; a missing library throws UnsatisfiedLinkError
        // there, before any query method can run.
        System.loadLibrary("ffmpeg");
    }
    public static native int getVideoWidth();
    public static native int getVideoHeight();
    public static native int getFramerate();
    public static native int getBitrate();

    public static int queryVideoWidth() {
        int width = getVideoWidth();
        return width;
    }

    public static int queryVideoHeight() {
        int height = getVideoHeight();
        return height;
    }

    public static int queryFramerate() {
        int fps = getFramerate();
        return fps;
    }

    public static int queryBitrate() {
        int bitrate = getBitrate();
        return bitrate;
    }
}
