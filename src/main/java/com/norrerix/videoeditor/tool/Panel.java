/*
 * A SurfaceView that registers itself as the callback of its own surface holder. Its created,
 * changed and destroyed callbacks do nothing, so nothing is drawn on the surface here.
 */
package com.norrerix.videoeditor.tool;

import android.content.Context;
import android.graphics.Paint;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Panel extends SurfaceView implements SurfaceHolder.Callback {

	private Paint paint = new Paint();

	private String storagePath = Environment.getExternalStorageDirectory()
			+ "/droidnova";

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}
}
