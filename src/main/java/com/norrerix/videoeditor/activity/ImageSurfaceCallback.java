/*
 * Follows the same lifecycle as the default surface callback, but on imageSurfaceHolder. Creation
 * picks the current clip, falling back to clip 0, and builds a player for it. A size change
 * rebinds the display, and this callback does not check the player for null first. Destruction
 * destroys the player and frees the preview bitmaps; if a clip switch is pending, it also clears
 * the flag and posts message 0 to restartHandler.
 */
package com.norrerix.videoeditor.activity;

import android.util.Log;
import android.view.SurfaceHolder;

final class ImageSurfaceCallback implements SurfaceHolder.Callback {
  final EditorActivity activity;

  ImageSurfaceCallback(EditorActivity activity) {
    this.activity = activity;
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceholder, int format,
                             int width, int height) {
    Log.e("emmaplayer", "IMG surfaceChanged\n");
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
        activity.currentClip.path, activity.imageSurfaceHolder);
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    Log.e("emmaplayer", "IMG surfaceDestroyed\n");
    activity.destroyMediaPlayer(true);
    if (activity.preview != null)
      activity.preview.releaseBitmaps();

    if (activity.isClipChanging) {
      activity.isClipChanging = false;
      activity.restartHandler.sendEmptyMessageDelayed(0, 0);
    }
  }
}
