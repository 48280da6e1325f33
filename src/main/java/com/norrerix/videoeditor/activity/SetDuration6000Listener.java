/*
 * Applies a fixed duration of 6000 ms, six seconds, through applyImageDuration and confirms it
 * with a toast. It then reselects the first clip and closes the dialog.
 */
package com.norrerix.videoeditor.activity;

import android.app.Dialog;
import android.view.View;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.tool.ToastHelper;

final class SetDuration6000Listener implements View.OnClickListener {

	@Override
	public final void onClick(View view) {
		activity.applyImageDuration(6000);
		ToastHelper.showToast(activity.getResources().getString(
				R.string.vde_set_duration_success));
		if (activity.mediaDatabase.getClipList().size() > 0) {
			activity.clipAdapter.setSelectedPosition(0);
			activity.selectClip(0);
		}
		dialog.dismiss();
		// Unlike the typed-duration path, this also hides the progress bar along with the clip
		// list.
		activity.clipListView.setVisibility(View.GONE);
		activity.progressSeekBar.setVisibility(View.GONE);
	}

	SetDuration6000Listener(EditorActivity editoractivity, Dialog dialog1) {
		activity = editoractivity;
		dialog = dialog1;
	}

	final EditorActivity activity;

	final Dialog dialog;
}
