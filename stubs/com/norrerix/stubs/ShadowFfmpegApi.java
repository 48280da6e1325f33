package com.norrerix.stubs;

import com.example.videoeditordemo.FfmpegApi;

import java.io.IOException;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library ffmpegv6 behind FfmpegApi (JNI, not in the tree): the size and
 * rotation of a video's first stream, read with Debian's ffprobe. Registered in
 * robolectric.properties.
 */
@Implements(FfmpegApi.class)
public class ShadowFfmpegApi {

	/** {width, height, rotation} as stored: rotation 1 is a quarter turn clockwise, 3 anticlockwise, else 0. */
	@Implementation
	protected static int[] getVideoRealWidthHeight(String videoPath) throws IOException {
		Properties info = ShadowFileMediaPlayer.probe(videoPath);
		int rotation = (int) Double.parseDouble(info.getProperty("rotation", "0"));
		return new int[] { Integer.parseInt(info.getProperty("width", "0")),
				Integer.parseInt(info.getProperty("height", "0")), rotation == -90 ? 1 : rotation == 90 ? 3 : 0 };
	}
}
