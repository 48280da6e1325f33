/*
 * Checks the number of seconds typed into the duration dialog and passes it in milliseconds to
 * applyImageDuration. It then reselects the first clip, closes the dialog and hides the clip list.
 */
package com.norrerix.videoeditor.activity;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.tool.ToastHelper;

final class DurationConfirmListener implements View.OnClickListener {

	DurationConfirmListener(EditorActivity editoractivity, EditText edittext,
			Dialog dialog) {
		activity = editoractivity;
		text = edittext;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		String s = text.getText().toString();
		// a duration of 1 to 30 seconds, at most two digits
		if (s == null || s.length() <= 0 || s.length() > 2
				|| Integer.parseInt(s) <= 0) {
			ToastHelper.showToast(activity.getResources().getString(
					R.string.vde_input_invalid));
			return;
		}
		// Input that gets here is one or two characters that parse above zero, so i is 1 to 99.
		// Values above 30 only get a toast, and the dialog stays open.
		int i = Integer.parseInt(s);
		if (i > 30) {
			ToastHelper.showToast(activity.getResources().getString(
					R.string.vde_input_toolarge));
		} else {
			// Seconds become milliseconds, e.g. 12 gives 12000.
			activity.applyImageDuration(i * 1000);
			ToastHelper.showToast(this.activity.getResources().getString(
					R.string.vde_set_duration_success));
			// Reselecting clip 0 is skipped when the clip list is empty.
			if (this.activity.mediaDatabase.getClipList().size() > 0) {
				activity.clipAdapter.setSelectedPosition(0);
				activity.selectClip(0);
			}
			dialog.dismiss();
			activity.clipListView.setVisibility(View.GONE);
		}
	}

	final EditorActivity activity;
	final EditText text;
	final Dialog dialog;
}
