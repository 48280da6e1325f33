/*
 * Click handler for a dialog button: has the editor delete clip 0 through runDeleteClip, then
 * dismisses the dialog it was built with.
 */
package com.norrerix.videoeditor.activity;

import android.app.Dialog;
import android.view.View;

final class ClearDialogListener implements View.OnClickListener {
  final EditorActivity activity;
  final Dialog dialog;

  ClearDialogListener(EditorActivity activity, Dialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    activity.runDeleteClip(0);
    dialog.dismiss();
  }
}
