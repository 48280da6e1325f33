/*
 * A Gallery that turns each fling into one step left or right and records the position of the last
 * selected item. It enables static child transformations and listens to its own selection changes.
 */
package com.norrerix.videoeditor.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

public class MyGallery extends Gallery implements AdapterView.OnItemSelectedListener {
	private int selectedPosition;

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setStaticTransformationsEnabled(true);
		this.setOnItemSelectedListener(this);
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setStaticTransformationsEnabled(true);
		this.setOnItemSelectedListener(this);

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int keyCode;
		// Whatever the velocity, the fling is replayed as a single D-pad key press with a null
		// event, so it steps the selection as one key press would.
		if (e2.getX() > e1.getX()) { // Fling left
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else { // Fling right
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
		this.onKeyDown(keyCode, null);
		return true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		this.selectedPosition = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}
