package com.norrerix.videoeditor.activity;

import android.content.DialogInterface;
import android.util.Log;

final class ExportSizeChoiceListener implements DialogInterface.OnClickListener {
  final EditorActivity activity;
  
  ExportSizeChoiceListener(EditorActivity activity) {
    this.activity = activity;
  }
  
  public final void onClick(DialogInterface dialogInterface, int which) {
    // A rapid second tap returns early so exportVideo runs once; the chosen index goes into
    // exportSizeType before export starts.
    if (this.activity.isRapidTapTwo())
      return; 
    this.activity.exportSizeType = which;
    Log.e("VideoEditor", "exportVideoQuality=" + this.activity.exportQuality);
    dialogInterface.dismiss();
    this.activity.exportVideo();
  }
}
