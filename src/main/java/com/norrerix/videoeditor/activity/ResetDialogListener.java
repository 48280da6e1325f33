/*
 * Click handler for a dialog button: runs the editor's runResetEditor, then dismisses the dialog
 * it was built with.
 */
package com.norrerix.videoeditor.activity;

import android.app.Dialog;
import android.view.View;

final class ResetDialogListener implements View.OnClickListener {
  final EditorActivity activity;
  final Dialog dialog;

  ResetDialogListener(EditorActivity activity, Dialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }
  @Override
  public void onClick(View v) {
    activity.runResetEditor();
    dialog.dismiss();
  }
}
