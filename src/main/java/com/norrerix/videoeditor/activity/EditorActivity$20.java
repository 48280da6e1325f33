package com.norrerix.videoeditor.activity;

import android.app.Dialog;
import android.view.View;

/**
 * Closes the dialog without changing any editor state.
 */
final class EditorActivity$20 implements View.OnClickListener {

	EditorActivity$20(EditorActivity editoractivity, Dialog dialog1) {
		activity = editoractivity;
		dialog = dialog1;
	}

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
	}

	final EditorActivity activity;
	final Dialog dialog;
}
