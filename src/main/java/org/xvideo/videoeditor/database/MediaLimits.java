package org.xvideo.videoeditor.database;

/**
 * Media type codes of MediaClip.mediaType and project limits. The editor uses VIDEO/IMAGE and the
 * exporter TYPE_VIDEO/TYPE_IMAGE for the same codes.
 */
public class MediaLimits {
	public static final int VIDEO = 0;
	public static final int IMAGE = 1;
	public static final int SPECIAL = 2;
	public static final int TYPE_VIDEO = VIDEO;
	public static final int TYPE_IMAGE = IMAGE;

	// A project holds at most maxClips + 1 clips.
	public static int maxClips = 19;
	public static int MAX_VIDEO_MERGE_NUM = 10;

	/**
	 * Export frame widths per MediaDatabase.getSizePresetIndex(): slot 0 for portrait frames, slot 1
	 * for landscape ones. The exporter may lower a row in place.
	 */
	public static int[][] SIZE_PRESETS = { { 480, 640 }, { 360, 480 } };
}
