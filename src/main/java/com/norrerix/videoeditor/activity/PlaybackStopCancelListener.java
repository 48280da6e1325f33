/*
 * When the dialog is cancelled, stops the media player if there is one. It then seeks the audio
 * service by the media database's offset for the current clip index.
 */
package com.norrerix.videoeditor.activity;

import android.content.DialogInterface;

final class PlaybackStopCancelListener implements DialogInterface.OnCancelListener {
  final EditorActivity activity;
  
  PlaybackStopCancelListener(EditorActivity activity) {
    this.activity = activity;
  }
  
  public final void onCancel(DialogInterface dialogInterface) {
    if (this.activity.mediaPlayer != null)
      this.activity.mediaPlayer.stop(); 
    int i = this.activity.mediaDatabase.getCurrentClipIndex();
    if (this.activity.audioService != null) {
      int j = this.activity.mediaDatabase.getClipOffset(i);
      this.activity.audioService.seekBy(j);
    } 
  }
}
