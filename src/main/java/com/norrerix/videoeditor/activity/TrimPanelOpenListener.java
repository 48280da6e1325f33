package com.norrerix.videoeditor.activity;

import android.util.Log;
import android.view.View;

import org.xvideo.videoeditor.database.MediaLimits;

/**
 * Opens the trim tools (mode 2). Image clips, other clips and no current clip all take the same
 * path.
 */
final class TrimPanelOpenListener implements android.view.View.OnClickListener {

	@Override
	public final void onClick(View view) {
		Log.e("VideoEditor", "ln_top_trim");
		if (activity.currentClip != null
				&& activity.currentClip.mediaType == MediaLimits.IMAGE)
			activity.switchMode(2);
		else
			activity.switchMode(2);
	}

	TrimPanelOpenListener(EditorActivity editoractivity) {
		activity = editoractivity;
	}

	final EditorActivity activity;
}
