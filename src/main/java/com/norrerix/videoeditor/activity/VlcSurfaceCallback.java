/*
 * Binds the VLC surface to the player. Creation builds a type-0 player for the current clip on
 * vlcSurfaceHolder, and a change rebinds the display. Destruction calls destroyMediaPlayer(false),
 * where the other surface callbacks pass true and also free the preview bitmaps.
 */
package com.norrerix.videoeditor.activity;

import android.util.Log;
import android.view.SurfaceHolder;

final class VlcSurfaceCallback implements SurfaceHolder.Callback {
  final EditorActivity activity;

  VlcSurfaceCallback(EditorActivity activity) {
    this.activity = activity;
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceholder, int format,
                             int width, int height) {
    activity.vlcSurfaceView.getVisibility();
    activity.mediaPlayer.setDisplay(surfaceholder);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // Unlike the other surface callbacks, this one uses currentClip as it stands, with no fallback
    // to clip 0.
    activity.createMediaPlayer(0, activity.currentClip.path,
        activity.vlcSurfaceHolder);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.e("emmaplayer", "VLC surfaceDestroyed\n");
    activity.destroyMediaPlayer(false);
  }
}
