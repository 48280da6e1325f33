package com.norrerix.videoeditor.activity;

import android.app.Dialog;
import android.view.View;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.tool.ToastHelper;

/**
 * Applies applyImageDuration(600), then selects clip 0 so the adapter highlight and the preview
 * agree. An empty clip list skips the selection, but the list and seek bar are still hidden.
 */
final class SetDuration600Listener implements View.OnClickListener {
  final EditorActivity activity;
  final Dialog dialog;

  SetDuration600Listener(EditorActivity activity, Dialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    activity.applyImageDuration(600);
    ToastHelper.showToast(activity.getResources().getString(R.string.vde_set_duration_success));
    int size = activity.mediaDatabase.getClips().size();
    if (size > 0) {
      activity.clipAdapter.setSelectedPosition(0);
      activity.selectClip(0);
    }
    dialog.dismiss();
    activity.clipListView.setVisibility(View.GONE);
    activity.progressSeekBar.setVisibility(View.GONE);
  }
}
