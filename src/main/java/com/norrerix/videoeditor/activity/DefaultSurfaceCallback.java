/*
 * Ties the default surface's lifetime to the editor's media player. On creation it takes the
 * current clip, falling back to clip 0, and builds a player on defaultSurfaceHolder. On a size
 * change it rebinds the player's display, if a player exists. On destruction it destroys the
 * player and frees the preview bitmaps; if a clip switch is in progress, it also clears that flag
 * and posts message 0 to restartHandler.
 */
package com.norrerix.videoeditor.activity;

import android.util.Log;
import android.view.SurfaceHolder;

final class DefaultSurfaceCallback implements SurfaceHolder.Callback {
  final EditorActivity activity;

  DefaultSurfaceCallback(EditorActivity activity) {
    this.activity = activity;
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceholder, int format,
                             int width, int height) {
    Log.e("emmaplayer", "DEF surfaceChanged w:h=" + width + ":"
        + height);
    if (activity.mediaPlayer != null)
      activity.mediaPlayer.setDisplay(surfaceholder);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    activity.currentClip = activity.mediaDatabase.getCurrentClip();
    if (activity.currentClip == null) {
      activity.mediaDatabase.setCurrentClipIndex(0);
      activity.currentClip = activity.mediaDatabase.getCurrentClip();
    }

    activity.createMediaPlayer(activity.currentClip.mediaType,
        activity.currentClip.path, activity.defaultSurfaceHolder);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.e("emmaplayer", "DEF surfaceDestroyed\n");
    activity.destroyMediaPlayer(true);
    if (activity.preview != null)
      activity.preview.releaseBitmaps();

    // The flag is cleared before posting, so each clip switch posts one restart.
    if (activity.isClipChanging) {
      activity.isClipChanging = false;
      activity.restartHandler.sendEmptyMessageDelayed(0, 0);
    }
  }
}
