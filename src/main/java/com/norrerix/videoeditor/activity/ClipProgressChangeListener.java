/*
 * Acts only when the user lets go of the clip seek bar; the progress and start-tracking callbacks
 * are empty.
 */
package com.norrerix.videoeditor.activity;

import android.util.Log;
import android.widget.SeekBar;

final class ClipProgressChangeListener implements SeekBar.OnSeekBarChangeListener {
  final EditorActivity activity;
  
  ClipProgressChangeListener(EditorActivity activity) {
    this.activity = activity;
  }
  
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
  
  public final void onStartTrackingTouch(SeekBar seekBar) {}
  
  public final void onStopTrackingTouch(SeekBar seekBar) {
    int i = seekBar.getProgress();
    if (this.activity.mediaPlayer != null)
      this.activity.mediaPlayer.seekTo(this.activity.currentClip.getTrimStart() + i); 
    Log.e("VideoEditor", "progress=" + i);
    if (this.activity.audioService != null)
      this.activity.audioService.seekBy(i); 
  }
}
