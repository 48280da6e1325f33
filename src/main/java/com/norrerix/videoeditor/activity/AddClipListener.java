/*
 * Click handler that passes the editor's media database to a chooser screen and leaves the
 * chooser's result to the editor.
 */
package com.norrerix.videoeditor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Opens EditorChooseActivity with type "output" and the media database. Request code 4 identifies
 * its result.
 */
final class AddClipListener implements android.view.View.OnClickListener {

	@Override
	public final void onClick(View view) {
		Intent intent = new Intent();
		intent.setClass(activity, EditorChooseActivity.class);
		Bundle bundle = new Bundle();
		// The database is stored as a Serializable, so its class must implement Serializable for
		// this call to compile.
		bundle.putSerializable("serializableImgData",
				activity.mediaDatabase);
		intent.putExtra("type", "output");
		intent.putExtras(bundle);
		// Called on the editor activity, so the result is delivered to EditorActivity's
		// onActivityResult.
		activity.startActivityForResult(intent, 4);
	}

	AddClipListener(EditorActivity editoractivity) {
		activity = editoractivity;
	}

	final EditorActivity activity;
}
