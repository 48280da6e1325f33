/*
 * Starts a video export on click, after storing an export quality in the activity.
 */
package com.norrerix.videoeditor.activity;

import android.content.SharedPreferences;
import android.view.View;

import com.norrerix.videoeditor.VideoEditorApplication;

final class EditorExportListener implements android.view.View.OnClickListener {

	@Override
	public final void onClick(View view) {
		// Export needs a media database with a nonzero output width and height, and is skipped
		// whenever isRapidTapOne returns true.
		if (activity.mediaDatabase != null
				&& activity.mediaDatabase.getOutputWidth() != 0
				&& activity.mediaDatabase.getOutputHeight() != 0 && !activity.isRapidTapOne()) {
			SharedPreferences sharedpreferences = VideoEditorApplication
					.getDefaultPreferences();
			activity.exportQuality = sharedpreferences.getInt("export_type", 0);
			activity.exportQuality = 1;
			activity.exportVideo();
		}
	}

	EditorExportListener(EditorActivity editoractivity) {
		activity = editoractivity;
	}

	final EditorActivity activity;
}
