/*
 * Mutable record of one media entry; every field is public and unchecked, and count is kept as
 * text.
 */
package com.norrerix.videoeditor.tool;

import android.graphics.Bitmap;

import java.util.List;

//multimedia file info class
public final class MediaInfo {
	public String title;
	public Bitmap thumbnail;
	public List<String> tags;
	public String path;
	public String type;
	public String count;
	public String directory;
}
