/*
 * Draws a coach-mark overlay into a screen-sized off-screen bitmap and shows that bitmap in
 * onDraw. drawHighlights outlines each rectangle or circle with a white dashed line, clips it out,
 * and fills the rest with translucent black, so those shapes stay see-through. It then draws text
 * and image elements on top without clipping. clearHighlights wipes the bitmap back to
 * transparent, and recycleBitmap or detaching from the window frees it.
 */
package com.norrerix.videoeditor.guide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.activity.MainActivity;
import com.norrerix.videoeditor.tool.TextLayout;

import java.util.List;

public final class GuideOverlay extends View {
	
	/**
	 * Stays null when allocation in the constructor fails; onDraw then draws nothing.
	 */
	private Bitmap bitmap;
    private Canvas canvas;   
    private TextPaint textPaint = new TextPaint();
    private Paint paint = new Paint();
	int screenWidth, screenHeight;
    
	public GuideOverlay(Context context) {
		super(context);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels; 
	
		try {
			// ARGB_4444 uses two bytes per pixel; a 1080 x 1920 screen needs about 4.1 million
			// bytes.
			bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_4444);
			canvas = new Canvas(bitmap);
			paint.setColor(Color.BLACK);
		} catch (OutOfMemoryError e) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
			System.gc();
			Toast.makeText(
					context,
					getResources().getString(R.string.vde_export_outofmemory),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		
	}
	
	public void clearHighlights() {
		// CLEAR sets every pixel to fully transparent. Switching back to SRC afterwards stops
		// later drawing with this paint from erasing; the style, dash and stroke set by
		// drawHighlights stay on the paint.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));	
		canvas.drawPaint(paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		
		// postInvalidate can be called from any thread and schedules onDraw to copy the bitmap to
		// the screen.
		postInvalidate();
	}
	
	public void recycleBitmap() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Freed here so the large bitmap is released with the view; a later onDraw sees null and
		// skips drawing.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap,0,0, null);
		}
	}	

	public void drawHighlights(final List<GuideElement> list, final int offsetY) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		float[] intervals = new float[] {5.0f, 5.0f};
		float phase = 1.0f;
		DashPathEffect dpf = new DashPathEffect(intervals, phase);
		
		paint.setAntiAlias(true);
		paint.setPathEffect(dpf);
		paint.setStrokeWidth(3);
		
		// The save lets restore remove the cut-outs afterwards, so text and images in the second
		// loop can draw anywhere, including inside the highlighted shapes.
		canvas.save();
		Log.e("vid", "list="+list.size());
		// Outline each shape and cut it out of the dimmed overlay
		for (GuideElement element : list) {
			if (element.type == 0) {
			RectF rect = new RectF();
			rect.left = element.x;
			// offsetY shifts shapes up. For example, y=300 with offsetY=50 gives a top of
			// 250.
			rect.top = element.y-offsetY;
			rect.right = element.x+element.width;
			rect.bottom = element.y+ element.size-offsetY;
			
			Path path = new Path();
			path.addRect(rect, Path.Direction.CW);
			
			canvas.drawPath(path, paint);
			// DIFFERENCE excludes the rectangle from later drawing on this canvas, so the dark
			// fill leaves it clear while the dashed outline just drawn stays.
			canvas.clipPath(path,Region.Op.DIFFERENCE);
			} else if (element.type == 1) {
				Path path = new Path();
				// Here x is the left edge and y is the centre line, and offsetY is not applied.
				// For example, x=100, y=400, size=60 gives a centre at (130, 400) and a radius of
				// 30.
				path.addCircle(element.x+element.size/2, element.y, element.size/2, Path.Direction.CW);
				
				canvas.drawPath(path, paint);
				canvas.clipPath(path,Region.Op.DIFFERENCE);
			}
		}
		
		// Alpha 0xCC is 204 of 255, about 80% opaque black, painted only outside the cut-out
		// shapes.
		canvas.drawColor(0xCC000000);
		canvas.restore();
		
		for (GuideElement element : list) {
			if (element.type == 2) {	
				// The width argument is the screen width minus 20 density-scaled pixels; at 1080
				// pixels and density 3 that gives 1020.
				TextLayout textLayout = new TextLayout(element.text, element.x, element.y,
						this.screenWidth - MainActivity.density * 20, getResources().getDimensionPixelSize(R.dimen.guide_font_size),
						element.align);
				
				textLayout.layout();
				textLayout.draw(canvas);
			} else if (element.type == 3) {
				// Type 3 needs a non-null bitmap. Text and images are not shifted by offsetY.
				canvas.drawBitmap(element.bitmap, element.x, element.y, null);
			}
		}
		postInvalidate();
		
	}
}
