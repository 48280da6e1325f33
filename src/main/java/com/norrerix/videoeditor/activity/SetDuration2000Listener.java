/*
 * Handles the two-second duration button. It applies duration 2000 through the activity, shows the
 * success toast, reselects the first clip and closes the dialog.
 */
package com.norrerix.videoeditor.activity;

import android.app.Dialog;
import android.view.View;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.tool.ToastHelper;

final class SetDuration2000Listener implements View.OnClickListener {
  final EditorActivity activity;
  final Dialog dialog;
  
  SetDuration2000Listener(EditorActivity activity, Dialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }
  
  public final void onClick(View view) {
    this.activity.applyImageDuration(2000);
    ToastHelper.showToast(this.activity.getResources().getString(R.string.vde_set_duration_success));
    // With no clips there is nothing to select. Otherwise position 0 is marked in the adapter and
    // then made current through selectClip.
    if (this.activity.mediaDatabase.getClipList().size() > 0) {
      this.activity.clipAdapter.setSelectedPosition(0);
      this.activity.selectClip(0);
    } 
    this.dialog.dismiss();
    // The clip list and seek bar are hidden after the dialog closes.
    this.activity.clipListView.setVisibility(View.GONE);
    this.activity.progressSeekBar.setVisibility(View.GONE);
  }
}
