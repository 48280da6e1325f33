/*
 * Cancel handler that holds the dialog it closes, so it must be built with that dialog.
 */
package com.norrerix.videoeditor.activity;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the dialog without changing any editor state.
 */
final class DurationCancelListener implements View.OnClickListener {

	DurationCancelListener(EditorActivity editoractivity, Dialog dialog1) {
		activity = editoractivity;
		dialog = dialog1;
	}

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
	}

	final EditorActivity activity;
	/**
	 * Only this field is used on click.
	 */
	final Dialog dialog;
}
