package com.norrerix.videoeditor.activity;

import android.view.View;
import android.widget.AdapterView;

/**
 * The adapter highlight is set before the clip is selected, so both point at the tapped position.
 */
final class EditorActivity$18 implements AdapterView.OnItemClickListener {

	@Override
	public final void onItemClick(AdapterView<?> adapterview, View view, int i,
			long l) {
		activity.clipAdapter.setSelectedPosition(i);
		activity.selectClip(i);
	}

	EditorActivity$18(EditorActivity editoractivity) {
		activity = editoractivity;
	}

	final EditorActivity activity;
}
