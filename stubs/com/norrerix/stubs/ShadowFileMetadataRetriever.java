package com.norrerix.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's MediaMetadataRetriever on a real file (Robolectric's knows no files):
 * duration and video size come from Debian's ffprobe, the frame at a time (whole or scaled, as
 * ThumbnailUtils asks for it) from ffmpeg.
 * Registered in robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowFileMetadataRetriever extends ShadowMediaMetadataRetriever {
	private String path;
	private Properties info;

	@Override
	public void setDataSource(DataSource dataSource) {
		String source = ReflectionHelpers.getField(dataSource, "dataSource");
		try {
			info = ShadowFileMediaPlayer.probe(source);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		path = ShadowFileMediaPlayer.path(source);
		super.setDataSource(dataSource);
	}

	@Implementation
	protected String extractMetadata(int keyCode) {
		switch (keyCode) {
		case MediaMetadataRetriever.METADATA_KEY_DURATION:
			return String.valueOf(ShadowFileMediaPlayer.durationMs(info));
		case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
			return info.getProperty("width");
		case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
			return info.getProperty("height");
		}
		return super.extractMetadata(keyCode);
	}

	/** The frame shown at timeUs, at the video's size; null where there is none. */
	@Implementation
	protected Bitmap getFrameAtTime(long timeUs, int option) {
		try {
			Process ffmpeg = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-ss",
					String.valueOf(Math.max(0, timeUs) / 1e6), "-i", path, "-frames:v", "1",
					"-f", "image2pipe", "-c:v", "png", "-").start();
			byte[] png = ffmpeg.getInputStream().readAllBytes();
			return BitmapFactory.decodeByteArray(png, 0, png.length);
		} catch (IOException e) {
			return null;
		}
	}

	/** The frame at timeUs, as the framework's video thumbnail asks for it. */
	@Implementation
	protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
		return getFrameAtTime(timeUs, option);
	}

	/** The frame at timeUs scaled to fit in dstWidth x dstHeight, its shape kept. */
	@Implementation
	protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
			MediaMetadataRetriever.BitmapParams params) {
		Bitmap frame = getFrameAtTime(timeUs, option);
		if (frame == null) return null;
		float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
		return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
				Math.max(1, Math.round(frame.getHeight() * scale)), true);
	}
}
