/*
 * Turns taps on the text timeline into a switch of the text being edited. ACTION_DOWN stores the x
 * position in the activity, and ACTION_UP treats a release within 10 pixels of it as a tap. If the
 * timeline is not active and a segment lies under the finger, the current range is committed as a
 * new segment. The tapped segment's text is then loaded into the size, color and range controls.
 * Returning false leaves the event unconsumed.
 */
package com.norrerix.videoeditor.activity;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.norrerix.videoeditor.tool.TimelineItemView;

final class TextTimelineTouchListener implements android.view.View.OnTouchListener {

	@Override
	public final boolean onTouch(View view, MotionEvent motionevent) {
		switch (motionevent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The ACTION_DOWN x coordinate is compared on release.
			activity.touchDownX = motionevent.getX();
			break;

		case MotionEvent.ACTION_UP:
			float f = motionevent.getX();
			// a tap, not a drag: switch editing to the text under the finger
			if (Math.abs(f - activity.touchDownX) < 10F
					&& !activity.textEditView.isActive()) {
				activity.selectedSegment = (TimelineItemView) activity.textEditView
						.findViewAt(motionevent.getX());
				if (activity.selectedSegment != null) {
					Log.e("VIDEOEDIT", "___Switch to another text");
					activity.pendingHeight = 0;
					activity.pendingWidth = 0;
					float f1 = activity.textRangeSeekBar
							.fractionToX(activity.textRangeSeekBar
									.valueToFraction(activity.textRangeSeekBar.getMinValue()));
					float f2 = activity.textRangeSeekBar
							.fractionToX(activity.textRangeSeekBar
									.valueToFraction(activity.textRangeSeekBar.getMaxValue()));
					// Percents become times in mediaLength units, e.g. mediaLength 10000 with a
					// min of 30 gives 3000.
					int i = (int) (activity.mediaLength * (activity.textRangeSeekBar
							.getMinValue() / 100F));
					int j = (int) (activity.mediaLength * (activity.textRangeSeekBar
							.getMaxValue() / 100F));
					TimelineItemView timelineitemview = new TimelineItemView(
							EditorActivity.appContext, f1, f2, i, j,
							EditorActivity.screenHeight);
					// The committed segment replaces timelineItem even when currentText is null.
					// In that case the tapped text is not loaded.
					activity.textEditView.removeSegment(activity.timelineItem);
					activity.textEditView.addSegment(timelineitemview);
					if (activity.currentText != null) {
						activity.currentText.start_time = i;
						activity.currentText.end_time = j;
						activity.currentText.color = activity.textColor;
						Log.e("EDITOR", (new StringBuilder("touch ACTION_UP id:"))
								.append(activity.currentText.TextId).append(
										"title:").append(activity.currentText.title)
								.append(
										"path:").append(activity.currentText.png_path)
								.toString());
						// The tapped segment is taken off the timeline so its text can be edited
						// through the range bar.
						activity.textEditView.removeSegment(activity.selectedSegment);

						float f3 = activity.selectedSegment.left;
						// The end position is left plus width.
						float f4 = activity.selectedSegment.left
								+ activity.selectedSegment.width;
						activity.currentText = activity.currentClip
								.findTextByStartTime(activity.selectedSegment.startTime);
						if (activity.currentText != null) {
							activity.textSize = activity.currentText.size;
							activity.fontSizeSeekBar
									.setProgress(activity.textSize);
							activity.textColor = activity.currentText.color;
							activity.colorSlidingLayout
									.selectPosition(activity.textColor);
							activity.textRangeSeekBar
									.setRange(
											activity.textRangeSeekBar
													.xToFraction(f3),
											activity.textRangeSeekBar
													.xToFraction(f4));

							if (activity.currentText != null) {
								// The player jumps to the text's start within the trimmed clip,
								// start_time plus getTrimStart, e.g. 1500 plus 2000 gives 3500.
								if (activity.mediaPlayer != null)
									activity.mediaPlayer
											.seekToFrame(activity.currentText.start_time
													+ activity.currentClip
															.getTrimStart());

								activity.preview
										.requestForceRender(activity.currentText);
								activity.textRangeSeekBar
										.setVisibility(View.VISIBLE);
							}

						}
					}

				}
			}

		}

		return false;
	}

	final EditorActivity activity;

	TextTimelineTouchListener(EditorActivity editoractivity) {
		activity = editoractivity;
	}
}
