/*
 * Serializable holder for a media file's path, title, size and last-time value.
 */
package com.norrerix.videoeditor.activity;

import java.io.Serializable;

public class PlayerEntity implements Serializable{
	private static final long serialVersionUID = 1L;
	public String path;
	public String title;
	public long fileSize=0;
	public long lasttime=0;
}
