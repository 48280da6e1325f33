/*
 * Tapping a clip in the list highlights that position in the adapter first and then makes it the
 * editor's selected clip through selectClip.
 */
package com.norrerix.videoeditor.activity;

import android.view.View;
import android.widget.AdapterView;

final class ClipItemClickListener implements AdapterView.OnItemClickListener {

	@Override
	public final void onItemClick(AdapterView<?> adapterview, View view, int i,
			long l) {
		activity.clipAdapter.setSelectedPosition(i);
		activity.selectClip(i);
	}

	ClipItemClickListener(EditorActivity editoractivity) {
		activity = editoractivity;
	}

	final EditorActivity activity;
}
