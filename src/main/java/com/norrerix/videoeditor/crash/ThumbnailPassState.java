package com.norrerix.videoeditor.crash;

/**
 * Set to ask a running thumbnail pass (VideoUtils.generateThumbnails) to stop.
 */
public class ThumbnailPassState {
	public static volatile boolean stopRequested = false;
}
