/*
 * Serializable record of one video's file, media and display details. Most fields start as empty
 * strings or zero; id, time and thumbnail start null.
 */
package com.norrerix.videoeditor.activity;

import android.graphics.Bitmap;

import java.io.Serializable;

public class VedioItem implements Serializable{

	private static final long serialVersionUID = 1L;
	public String codeRate="";
	public String filePath="";
	public String frameRate="";
	public Long id=null;
	public boolean isMp4=false;
	public long lasttime=0;
	public String mimeType="";
	public String path="";
	public String scale="";
	public long size=0;
	public String time;
	public Bitmap thumbnail=null;
	public String thumbnailPath="";
	public String title="";
	
}
