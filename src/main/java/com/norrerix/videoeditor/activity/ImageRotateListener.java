package com.norrerix.videoeditor.activity;

import android.view.View;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;
import org.xvideo.videoeditor.database.MediaLimits;

/**
 * Rotation is only for image clips. Video clips get a long toast. With no
 * current clip nothing happens.
 */
final class ImageRotateListener implements android.view.View.OnClickListener {

	@Override
	public final void onClick(View view) {
		if (activity.currentClip != null)
			if (activity.currentClip.mediaType == MediaLimits.IMAGE) {
				// steps the rotation back by one quarter turn, wrapping from 0 to 3
				int i = activity.currentClip.getRotation();
				// Rotation runs 0 to 3 in quarter turns, e.g. 2 becomes 1 and 0 wraps to 3.
				if (i == 0)
					i = 3;
				else
					i--;
				activity.currentClip.setRotation(i);
				activity.selectClip(activity.mediaDatabase.getCurrentClipIndex());
				activity.onClipFinished();
				// The flag is set after the rotation and reselection.
				activity.currentClip.rotate_changed = true;
			} else {
				Toast.makeText(
						EditorActivity.appContext,
						activity.getResources().getString(
								R.string.vde_VIDEOROTATENOTSUPPORT), Toast.LENGTH_LONG).show();
			}
	}

	ImageRotateListener(EditorActivity editoractivity) {
		activity = editoractivity;
	}

	final EditorActivity activity;
}
