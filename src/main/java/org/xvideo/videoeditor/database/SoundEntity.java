package org.xvideo.videoeditor.database;

import java.io.Serializable;

/**
 * The project's background music: the track, the span played (ms) and its full length (ms).
 */
public class SoundEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public String path;
	public int start_time;
	public int end_time;
	public int duration;
	public boolean isLoop = false;
}
