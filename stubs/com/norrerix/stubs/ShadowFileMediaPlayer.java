package com.norrerix.stubs;

import android.media.MediaPlayer;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Android's media framework playing a real file (Robolectric's MediaPlayer knows no
 * files): reads the file's duration and video size with Debian's ffprobe, so Robolectric's player
 * plays, seeks and completes as long as the file lasts. Registered in robolectric.properties.
 */
@Implements(MediaPlayer.class)
public class ShadowFileMediaPlayer extends ShadowMediaPlayer {
	private Properties info = new Properties();

	/** Calls in a wrong state fail as on a device. */
	@Implementation
	protected void __constructor__() {
		super.__constructor__();
		setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
	}

	@Override
	public void setDataSource(DataSource dataSource) throws IOException {
		info = probe(ReflectionHelpers.getField(dataSource, "dataSource"));
		addMediaInfo(dataSource, new MediaInfo(durationMs(info), 0));
		super.setDataSource(dataSource);
	}

	/** A player with no file yet answers 0, as on a device. */
	@Implementation
	protected int getDuration() {
		return getMediaInfo() == null ? 0 : super.getDuration();
	}

	@Implementation
	protected int getVideoWidth() {
		return Integer.parseInt(info.getProperty("width", "0"));
	}

	@Implementation
	protected int getVideoHeight() {
		return Integer.parseInt(info.getProperty("height", "0"));
	}

	/** The file a path or a file: URI names. */
	static String path(String source) {
		return source.startsWith("file:") ? Uri.parse(source).getPath() : source;
	}

	/** ffprobe's width, height (first video stream) and duration (s) of a media file. */
	static Properties probe(String source) throws IOException {
		Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
				"-show_entries", "stream=width,height:stream_side_data=rotation:format=duration", "-of", "default=nw=1",
				path(source)).start();
		Properties info = new Properties();
		info.load(ffprobe.getInputStream());
		if (info.getProperty("duration") == null) throw new FileNotFoundException(source);
		return info;
	}

	static int durationMs(Properties info) {
		return (int) Math.round(Double.parseDouble(info.getProperty("duration")) * 1000);
	}
}
