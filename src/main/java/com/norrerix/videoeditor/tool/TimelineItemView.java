/*
 * Custom View that paints one timeline segment as a green rectangle with black vertical edges. Its
 * width comes from the left and right values, and its height is fixed at 150. startTime, endTime
 * and tag are public fields; onDraw does not read them. Drawing starts at (0,0), so placement
 * inside a parent is up to the caller.
 */
package com.norrerix.videoeditor.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

public final class TimelineItemView extends View {
	
	private Paint paint = new Paint();
	public String tag = "vid";
	public float left;
	public float width;
	public float height;
	public int startTime;
	public int endTime;

	public TimelineItemView(Context context,float left,float right,int startTime,int endTime,int screenHeight){
		super(context);
		this.left = left;
		// Example: left 100 and right 340 give a width of 240.
		this.width = right -this.left;
		this.height = 150;
		this.startTime = startTime;
		this.endTime = endTime;
		Log.e("VideoEditor", "item="+this.left+"-----"+this.width+"---screen height="+screenHeight);
		Log.e("VideoEditor", "item time="+this.startTime+"-----"+this.endTime);
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Uses the stored width and height rather than the view's measured size, so the drawing
		// does not follow layout changes.
		RectF rectF = new RectF(0, 0, this.width, this.height);
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GREEN);
		canvas.drawRect(rectF, paint);
		
		paint.setColor(Color.BLACK);
		canvas.drawLine(0, 0, 0, this.height,paint);
		canvas.drawLine(this.width, 0, this.width, this.height,paint);
	}
}
