/*
 * A LinearLayout that paints a full-screen off-screen bitmap, sized from the display metrics when
 * the view is built, at its top-left corner on every draw. onDraw runs before the children are
 * drawn, so the bitmap sits behind them. setWillNotDraw(false) is needed because a LinearLayout
 * otherwise skips onDraw.
 */
package com.norrerix.videoeditor.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.LinearLayout;

public class ChooseVideoLayout extends LinearLayout {
	private final Paint paint = new Paint();
	private Canvas canvas;
	private Bitmap bitmap;
	
	public ChooseVideoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		Log.e("VideoEditor", "ln="+screenWidth+":"+screenHeight);
	    // ARGB_8888 takes four bytes per pixel; a 1080 x 1920 screen needs about 8.3 million
	    // bytes.
	    bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
	    canvas = new Canvas(bitmap);	
	    this.setWillNotDraw(false);
	    
	}
	int[] location = new int[2];
	
	int screenWidth, screenHeight;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(bitmap,0,0, null);
	}
	

	
	
}
