/*
 * Loads a native library when the class initializes and exposes its video functions. readItemInfo
 * passes an item's path and thumbnail with fixed width 83 and height 57.
 */
package com.example.videoeditordemo;

import android.graphics.Bitmap;

import com.norrerix.videoeditor.activity.VedioItem;

public class FfmpegApi {

	static {
		System.loadLibrary("ffmpegv6");
	}

	public static native int getVideoInfo(int width,int height,String videoPath,Bitmap blankBitmap);
	public static int readItemInfo(VedioItem item){
		int i = getVideoInfo( 83, 57, item.path, item.thumbnail);
		return i; 
	}
	public static native int[] getVideoRealWidthHeight(String videoPath);

}
