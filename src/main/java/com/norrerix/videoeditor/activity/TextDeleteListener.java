package com.norrerix.videoeditor.activity;

import android.view.View;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.tool.TimelineItemView;

import java.util.List;

/**
 * Deletes the current text. Taps are ignored while the timeline is locked.
 */
final class TextDeleteListener implements android.view.View.OnClickListener {

	@Override
	public final void onClick(View view) {
		if (!activity.textEditView.isActive()) {
			if (activity.currentText != null) {
				activity.currentClip.removeText(activity.currentText);
				activity.currentText = null;
				activity.preview.requestDefaultRender();
			}
			// reopen the last remaining text for editing
			if (activity.textEditView.getSegments().size() != 0) {
				List list = activity.textEditView.getSegments();

				TimelineItemView timelineitemview = (TimelineItemView) list
						.get(list.size() - 1);
				// The end position is left plus width.
				float f = timelineitemview.left;
				float f1 = timelineitemview.left + timelineitemview.width;
				// findTextByStartTime may return null for that start time. The item then stays on the
				// timeline and the controls are unchanged.
				activity.currentText = activity.currentClip
						.findTextByStartTime(timelineitemview.startTime);
				if (activity.currentText != null) {

					activity.textSize = activity.currentText.size;
					activity.fontSizeSeekBar.setProgress(activity.textSize);
					activity.textColor = activity.currentText.color;
					activity.colorSlidingLayout.selectPosition(activity.textColor);
					activity.textRangeSeekBar.setRange(
							activity.textRangeSeekBar
									.xToFraction(f),
							activity.textRangeSeekBar
									.xToFraction(f1));
					if (activity.currentText != null) {
						// start_time is relative to the clip, so the clip's start time is added
						// before seeking.
						if (activity.mediaPlayer != null)
							activity.mediaPlayer
									.seekTo(activity.currentText.start_time
											+ activity.currentClip.getTrimStart());

						activity.preview.requestForceRender(activity.currentText);
					}
					// The reopened item is taken off the timeline while it is being edited.
					activity.textEditView.removeSegment(timelineitemview);
				}
			} else {
				// With no texts left, shows a short toast and hides the range bar.
				Toast.makeText(
						EditorActivity.appContext,
						activity.getResources().getString(
								R.string.vde_editor_text_info), Toast.LENGTH_SHORT).show();
				activity.textRangeSeekBar.setVisibility(View.GONE);
			}
		}
	}

	TextDeleteListener(EditorActivity editoractivity) {
		activity = editoractivity;
	}

	final EditorActivity activity;
}
