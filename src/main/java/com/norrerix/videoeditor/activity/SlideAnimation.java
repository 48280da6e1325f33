/*
 * Animates a view's bottom margin over 500 ms, sliding it between shown and hidden.
 */
package com.norrerix.videoeditor.activity;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public final class SlideAnimation extends Animation {
	private View targetView = null;
	private int offsetMargin = 0;
	private int originalBottomMargin = 0;
	private LinearLayout.LayoutParams layoutParams = null;
	
	/**
	 * The direction is fixed here: a bottom margin of 0 slides the view to minus its height (120
	 * px tall gives -120), and any other margin slides it back to 0. The view must use
	 * LinearLayout.LayoutParams, and its height is read now, so an unmeasured view gets target 0.
	 */
	public SlideAnimation (View target) {
		setDuration(500);
		targetView = target;
		layoutParams = (LinearLayout.LayoutParams) targetView.getLayoutParams();
		originalBottomMargin = layoutParams.bottomMargin;
		if(originalBottomMargin == 0) {
			offsetMargin = 0-target.getHeight();
		} else {
			offsetMargin = 0;
		}
		target.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		super.applyTransformation(interpolatedTime, transformation);
		
		if(interpolatedTime < 1.0f) {
			// Linear step from the start margin toward the target: from 0 toward -120, halfway
			// gives -60.
			layoutParams.bottomMargin = originalBottomMargin + (int)((offsetMargin-originalBottomMargin) * interpolatedTime);
			targetView.requestLayout();
		} else {
			layoutParams.bottomMargin = offsetMargin;
			targetView.requestLayout();
			
			// Only the hiding direction ends with GONE; sliding back to 0 leaves the view visible.
			if(offsetMargin != 0) {
				targetView.setVisibility(View.GONE);
			}
		}
	}

}
