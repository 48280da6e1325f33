/*
 * Resets the preview to its start on click. It switches to mode 4, shows the top panel, fixes text
 * overlaps, and sets the time label and progress bar back to zero. When a text is being edited,
 * the range bar's positions are saved to the current clip and the timeline's rects are cleared.
 */
package com.norrerix.videoeditor.activity;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.blueapp.appvideoeditor.R;
import org.melvetor.danmaku.time.TimeFormatter;

final class PreviewResetListener implements android.view.View.OnClickListener {

	@Override
	public final void onClick(View view) {
		activity.resetPreview();
		activity.switchMode(4);
		// The slide-in animation runs only when the panel was hidden, so a panel that is already
		// visible does not replay it.
		if (activity.topPanel.getVisibility() == View.GONE) {
			activity.topPanel.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(
					EditorActivity.appContext, R.anim.editor_top);
			activity.topPanel.setAnimation(animation);
		}
		activity.fixTextOverlaps();
		activity.timeLabelStart.setText(TimeFormatter.formatTime(0));
		activity.progressSeekBar.setProgress(0);
		if (activity.currentText != null) {
			// Stores the range bar's selected minimum and maximum as the clip's local_min and
			// local_max. Each percent is passed through valueToFraction and then fractionToX.
			activity.currentClip.local_min = activity.textRangeSeekBar
					.fractionToX(activity.textRangeSeekBar
							.valueToFraction(activity.textRangeSeekBar.getMinValue()));
			activity.currentClip.local_max = activity.textRangeSeekBar
					.fractionToX(activity.textRangeSeekBar
							.valueToFraction(activity.textRangeSeekBar.getMaxValue()));

			activity.textEditView.clearRects();
		}
	}

	PreviewResetListener(EditorActivity editoractivity) {
		activity = editoractivity;
	}

	final EditorActivity activity;
}
