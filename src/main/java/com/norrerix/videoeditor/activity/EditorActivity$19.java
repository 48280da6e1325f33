package com.norrerix.videoeditor.activity;

import android.util.Log;

import com.norrerix.videoeditor.tool.HorizontalListView;

/**
 * Reselects only when the deleted clip was the current one.
 */
final class EditorActivity$19 implements HorizontalListView.OnDeleteListener {

	@Override
	public final void onDelete(int i) {
		if (i == activity.mediaDatabase.getCurrentClipIndex()) {
			// Deleting the last clip leaves the index past the end, so it wraps to 0.
			if (i >= activity.mediaDatabase.getClipList().size())
				i = 0;
			Log.e("vid", (new StringBuilder("position=")).append(i).toString());

			activity.clipAdapter.setSelectedPosition(i);
			activity.selectClip(i);
			activity.onClipFinished();
		}
	}

	EditorActivity$19(EditorActivity editoractivity) {
		activity = editoractivity;
	}

	final EditorActivity activity;
}
