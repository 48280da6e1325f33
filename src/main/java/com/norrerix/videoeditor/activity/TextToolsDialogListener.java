/*
 * Switches the activity to mode 1 and then closes the dialog that owns the clicked view.
 */
package com.norrerix.videoeditor.activity;

import android.app.Dialog;
import android.view.View;

final class TextToolsDialogListener implements View.OnClickListener {
  final EditorActivity activity;
  final Dialog dialog;
  
  TextToolsDialogListener(EditorActivity activity, Dialog dialog) {
    this.activity = activity;
    this.dialog = dialog;
  }
  
  public final void onClick(View view) {
    this.activity.switchMode(1);
    this.dialog.dismiss();
  }
}
