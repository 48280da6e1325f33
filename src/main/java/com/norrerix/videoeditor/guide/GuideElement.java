/*
 * Plain data for one guide item read by GuideOverlay.drawHighlights; which fields matter depends
 * on type.
 */
package com.norrerix.videoeditor.guide;

import android.graphics.Bitmap;
import android.graphics.Paint;

public final class GuideElement {

	/**
	* 0: rectangle
	* 1: circle
	* 2: text
	* 3: image
	*/
	public int type;
	
	public Bitmap bitmap;
	
	public String text;
	
	public float x;
	public float y;
	
	public float size;
	
	public float width;
	public Paint.Align align;
	
}
