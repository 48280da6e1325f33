package com.norrerix.videoeditor.activity;

import android.content.DialogInterface;

import com.norrerix.videoeditor.tool.TimelineItemView;

/**
 * Positive button of the alert shown when no valid items remain. It reopens the just-added item
 * for editing.
 */
final class EditorActivity$23$1
	implements android.content.DialogInterface.OnClickListener {

	@Override
	public final void onClick(DialogInterface dialoginterface, int i) {
		float f = item.left;
		// right holds a width, so the end is left plus right, e.g. 40 and 25 give 65.
		float f1 = item.left + item.right;
		owner.activity.currentText = owner.activity.currentClip
				.findTextByStartTime(item.startTime);

		owner.activity.textRangeSeekBar.setRange(
				owner.activity.textRangeSeekBar.xToFraction(f),
				owner.activity.textRangeSeekBar
						.xToFraction(f1));
		owner.activity.textRangeSeekBar.setVisibility(0);
		// The item leaves the timeline while it is being edited in the range bar again.
		owner.activity.textEditView.removeSegment(item);
	}

	EditorActivity$23$1(EditorActivity$23 _pcls23, TimelineItemView timelineitemview) {
		owner = _pcls23;
		item = timelineitemview;
	}

	final EditorActivity$23 owner;
	final TimelineItemView item;
}
