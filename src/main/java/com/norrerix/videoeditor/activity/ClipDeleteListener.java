package com.norrerix.videoeditor.activity;

import android.util.Log;

import com.norrerix.videoeditor.tool.HorizontalListView;

/**
 * Reselects when the deleted clip was the current one. Deleting an earlier clip moves the current
 * one a slot to the left, and its index and highlight with it.
 */
final class ClipDeleteListener implements HorizontalListView.OnDeleteListener {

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
		} else if (i < activity.mediaDatabase.getCurrentClipIndex()) {
			activity.mediaDatabase.setCurrentClipIndex(activity.mediaDatabase.getCurrentClipIndex() - 1);
			activity.clipAdapter.setSelectedPosition(activity.mediaDatabase.getCurrentClipIndex());
		}
	}

	ClipDeleteListener(EditorActivity editoractivity) {
		activity = editoractivity;
	}

	final EditorActivity activity;
}
