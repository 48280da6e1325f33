/*
 * Resizes the current overlay text as the font size bar moves, keeping a size only when the
 * preview accepts the re-measured text. onProgressChanged handles live user drags and renders with
 * requestDefaultRender. onStopTrackingTouch repeats the check on the final progress and always
 * forces a render of the current text. Both work on the activity's shared textSize, currentText
 * and currentClip.
 */
package com.norrerix.videoeditor.activity;

import android.util.Log;
import android.widget.SeekBar;

import app.text.TextRenderer;

/**
 * Font size bar. A new size is kept only if checkTextInside returns 1 for the re-measured text.
 * Otherwise the width, height and textSize roll back.
 */
final class FontSizeChangeListener implements SeekBar.OnSeekBarChangeListener {

	@Override
	public final void onProgressChanged(SeekBar seekbar, int i, boolean flag) {
		// Progress changes not made by the user, such as setProgress calls, are ignored, and so
		// are moves while no text is current.
		if (!flag || activity.currentText == null)
			return;
		activity.textSize = i;

		// The old width and height are kept so that a rejected size can be undone.
		int j = activity.currentText.text_width;
		int k = activity.currentText.text_height;
		// measureString gives the width in ai[0] and the height in ai[1] for the title at the new
		// size.
		int ai[] = TextRenderer.measureString(activity.currentText.title,
				activity.textSize);
		activity.currentText.text_width = ai[0];
		activity.currentText.text_height = ai[1];
		Log.e("VIDEOEDITOR", (new StringBuilder("new w:h="))
				.append(activity.currentText.text_width).append(":")
				.append(activity.currentText.text_height).append("oldText w:h=")
				.append(j).append(":")
				.append(k).toString());
		// keep the new size only if the text still fits, else restore the old one
		if (activity.preview.checkTextInside(activity.currentText) == 1) {
			activity.currentText.size = activity.textSize;
			activity.currentClip.updateText(activity.currentText);

			activity.preview.requestDefaultRender();
		} else {
			// textSize goes back to the last accepted size, but the bar's thumb is not moved back
			// here.
			activity.textSize = activity.currentText.size;
			activity.currentText.text_width = j;
			activity.currentText.text_height = k;
		}
		Log.e("VIDEOEDIT", (new StringBuilder("fontSeekBar fontSize:"))
				.append(activity.textSize).toString());
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekbar) {
		int i = seekbar.getProgress();
		if (activity.currentText != null) {
			activity.textSize = i;

			int j = activity.currentText.text_width;
			int k = activity.currentText.text_height;
			int ai[] = TextRenderer.measureString(activity.currentText.title,
					activity.textSize);
			activity.currentText.text_width = ai[0];
			activity.currentText.text_height = ai[1];
			if (activity.preview.checkTextInside(activity.currentText) == 1) {
				activity.currentText.size = activity.textSize;
				activity.currentClip.updateText(activity.currentText);
				activity.preview.requestForceRender(activity.currentText);
			} else {
				// On rejection the old dimensions and size are restored, and the clip is still
				// updated and force-rendered so the preview shows the accepted size.
				activity.currentText.text_width = j;
				activity.currentText.text_height = k;
				activity.textSize = activity.currentText.size;
				activity.currentClip.updateText(activity.currentText);

				activity.preview.requestForceRender(activity.currentText);
			}
		}
	}

	FontSizeChangeListener(EditorActivity editoractivity) {
		activity = editoractivity;
	}

	final EditorActivity activity;
}
