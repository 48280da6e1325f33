/*
 * Sends a click on the editor's back control to the activity's own onBackPressed, so both paths
 * behave the same.
 */
package com.norrerix.videoeditor.activity;

import android.view.View;

final class EditorBackListener implements android.view.View.OnClickListener {

	@Override
	public final void onClick(View view) {
		this.activity.onBackPressed();
	}

	EditorBackListener(EditorActivity editoractivity) {
		activity = editoractivity;
	}

	final EditorActivity activity;
}
