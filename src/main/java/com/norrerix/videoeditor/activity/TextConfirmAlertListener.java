/*
 * Runs from the positive button of the alert that TextConfirmListener shows when no rects remain.
 * It reopens the given timeline item's text for editing: it sets the range bar to the item's span,
 * shows the bar and takes the item off the timeline.
 */
package com.norrerix.videoeditor.activity;

import android.content.DialogInterface;
import android.view.View;

import com.norrerix.videoeditor.tool.TimelineItemView;

final class TextConfirmAlertListener
	implements android.content.DialogInterface.OnClickListener {

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		float f = item.left;
		// The end is left plus width, e.g. 40 and 25 give 65.
		float f1 = item.left + item.width;
		// currentText becomes null if no text of the current clip starts at item.startTime.
		owner.activity.currentText = owner.activity.currentClip
				.findTextByStartTime(item.startTime);

		owner.activity.textRangeSeekBar.setRange(
				owner.activity.textRangeSeekBar.xToFraction(f),
				owner.activity.textRangeSeekBar
						.xToFraction(f1));
		owner.activity.textRangeSeekBar.setVisibility(View.VISIBLE);
		owner.activity.textEditView.removeSegment(item);
	}

	TextConfirmAlertListener(TextConfirmListener confirmListener, TimelineItemView timelineitemview) {
		owner = confirmListener;
		item = timelineitemview;
	}

	final TextConfirmListener owner;
	final TimelineItemView item;
}
