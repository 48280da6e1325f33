/*
 * Confirms the text being edited. Without a current text it opens the input dialog. Otherwise it
 * stores the range bar's span, the size and the color in the text, re-renders it, and replaces the
 * edited segment on the timeline with one for the new span. If computeRects then yields no rects,
 * a non-cancelable alert offers, through TextConfirmAlertListener, to reopen the new segment.
 */
package com.norrerix.videoeditor.activity;

import android.app.AlertDialog;
import android.view.View;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.tool.TimelineItemView;

final class TextConfirmListener implements View.OnClickListener {

	@Override
	public final void onClick(View view) {
		if (activity.currentText == null)
			activity.showTextInputDialog();
		else {
			// Range bar values are percents of mediaLength, truncated to int. With mediaLength
			// 8000, a min of 25 and a max of 62.5 give 2000 and 5000.
			int i = (int) (activity.mediaLength * (activity.textRangeSeekBar
					.getMinValue() / 100F));
			int j = (int) (activity.mediaLength * (activity.textRangeSeekBar
					.getMaxValue() / 100F));
			activity.currentText.start_time = i;
			activity.currentText.end_time = j;
			activity.currentText.size = activity.textSize;
			activity.currentText.color = activity.textColor;
			activity.currentClip.updateText(activity.currentText);
			activity.preview.requestForceRender(activity.currentText);

			float f = activity.textRangeSeekBar
					.fractionToX(activity.textRangeSeekBar
							.valueToFraction(activity.textRangeSeekBar.getMinValue()));
			float f1 = activity.textRangeSeekBar
					.fractionToX(activity.textRangeSeekBar
							.valueToFraction(activity.textRangeSeekBar.getMaxValue()));
			// The new segment gets both its pixel span, f to f1, and its time span, i to j.
			TimelineItemView timelineitemview = new TimelineItemView(
					EditorActivity.appContext, f, f1, i, j,
					EditorActivity.screenHeight);
			activity.textEditView.removeSegment(activity.timelineItem);
			activity.textEditView.addSegment(timelineitemview);
			activity.textRangeSeekBar.setVisibility(View.GONE);
			activity.textEditView.clearRects();
			activity.textEditView.computeRects();
			if (activity.textEditView.getRects().size() == 0) {
				android.app.AlertDialog.Builder builder = (new android.app.AlertDialog.Builder(
						activity))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(
								activity.getResources()
										.getString(
												R.string.vde_editor_text_dialog_title))
						.setMessage(
								activity.getResources()
										.getString(
												R.string.vde_editor_text_dialog_message))
						.setPositiveButton(
								activity.getResources().getString(
										R.string.vde_sure),
								new TextConfirmAlertListener(this, timelineitemview));
				// setCancelable(false) keeps back presses and outside taps from closing the alert.
				builder.setCancelable(false);
				builder.create();
				builder.show();
				activity.textEditView.clearRects();
			}
		}
	}

	TextConfirmListener(EditorActivity editoractivity) {
		activity = editoractivity;
	}

	final EditorActivity activity;
}
