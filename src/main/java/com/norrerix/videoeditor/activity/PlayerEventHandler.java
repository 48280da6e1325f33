/*
 * Turns player messages into editor state and UI changes. A prepared message seeks to the clip's
 * trim start and resumes playback. Completion either moves on to the next clip (editor type 6) or
 * rewinds and stops the current one. An error from the current player type shows a toast and
 * finishes the activity. Progress updates drive the time labels, seek bar and preview timestamp,
 * and do a one-time surface layout for a fresh player. An image-size message stores the size and
 * resumes playback.
 */
package com.norrerix.videoeditor.activity;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;

import org.melvetor.danmaku.time.TimeFormatter;
import org.xvideo.videoeditor.database.MediaLimits;

final class PlayerEventHandler extends Handler {
  final EditorActivity activity;

/**
 * The no-argument Handler constructor binds to the looper of the thread that builds this handler,
 * so messages are handled there.
 */
PlayerEventHandler(EditorActivity activity) {
  super();
  this.activity = activity;
}

@Override
public void handleMessage(Message msg) {
  switch (msg.what) {
    case 16389: // player prepared
      Log.e("VIDEOEDIT", "MEDIA_PLAYER_PREPARED MSG");

      // isPlayerPrepared is set only for the current or a VLC player. The seek and resume below run
      // for every prepared message.
      if (EditorActivity.isPlayerOfType(msg.obj, activity.currentClip.mediaType)
          || EditorActivity.isVlcPlayer(msg.obj))
        activity.isPlayerPrepared = true;

      // Editor type 6 seeks with seekTo; every other type uses seekToFrame. Both go to the clip's
      // trim start.
      if (activity.editorType == 6) {
        if (activity.mediaPlayer != null)
          activity.mediaPlayer.seekTo(activity.currentClip.getTrimStart());
      } else if (activity.mediaPlayer != null)
        activity.mediaPlayer.seekToFrame(activity.currentClip.getTrimStart());

      // A zero duration is filled in from the player, so later duration math has a value.
      if (activity.currentClip.duration == 0 && activity.mediaPlayer != null)
        activity.currentClip.duration = activity.mediaPlayer.getDuration();

      activity.resumePlayback();
      // Setting isExecution makes the next progress update recompute earlierClipsDuration.
      activity.mediaDatabase.isExecution = true;
      // The bar's maximum spans the total of all clips, not only the current one.
      activity.progressSeekBar.setMax(activity.mediaDatabase.getTotalDuration());
      activity.isAutoScroll = true;

      break;
    case 16386: // playback completed
      // Every completion flags the timeline offset for recomputation; SPECIAL clips also stop
      // auto-scroll.
      activity.mediaDatabase.isExecution = true;
      if (activity.currentClip.mediaType == MediaLimits.SPECIAL)
        activity.isAutoScroll = false;

      Log.e("VIDEOEDIT", "MEDIA_PLAYER_COMPLETION MSG");
      // In editor type 6, unless the text panel is open, completion moves on to the next clip
      // instead of rewinding.
      if ((activity.editorType == 6)
          && !activity.isTextPanelShown) {
        activity.isClipChanging = true;
        if (activity.mediaPlayer != null) {
          activity.mediaPlayer.stop();
          // The type checks below read activity.currentClip and, separately, the database's
          // current clip after the move.
          activity.mediaDatabase.moveToNextClip();
          activity.isClipChanging = true;
          // A type-1 clip followed by an IMAGE clip calls onClipFinished here and once more at the
          // end of this branch. Otherwise the image surface is hidden, and hiding a SurfaceView
          // destroys its surface.
          if (activity.currentClip.mediaType == 1) {
            if (activity.mediaDatabase.getCurrentClip().mediaType == MediaLimits.IMAGE) {
              Log.e("vid", "----------------------------");
              activity.onClipFinished();
            } else
              activity.imageSurfaceView.setVisibility(View.GONE);
          } else if ((MainActivity.isSpecialMode)
              && (activity.currentClip.mediaType == MediaLimits.SPECIAL)) {
            activity.onClipFinished();
          } else
            activity.defaultSurfaceView.setVisibility(View.GONE);
          // When the clip is last in the list, e.g. index 2 of 3, the background audio is paused
          // and put back at 0.
          if ((activity.currentClip != null)
              && (activity.currentClip.index >= activity.mediaDatabase
              .getClips().size() - 1)) {
            if (activity.audioService != null)
              activity.audioService.pause();
            if (activity.audioService != null)
              activity.audioService.seekBy(0);
          }
          activity.onClipFinished();
        }
          break;
      }
      // Outside that branch, with no player there is nothing to rewind, so the activity finishes.
      if (activity.mediaPlayer == null) {
        activity.finish();
            break;
      }

      if (activity.mediaPlayer != null) {
        activity.mediaPlayer.stop();
      }

      // The clip is rewound to its trim start and the audio is paused at 0. This leaves the UI
      // stopped, with the time label, bar and play icon reset.
      activity.mediaPlayer.seekTo(activity.currentClip
          .getTrimStart());
      activity.currentTime = activity.currentClip
          .getTrimStart();
      if (activity.audioService != null)
        activity.audioService.seekBy(0);
      if (activity.audioService != null)
        activity.audioService.pause();
      activity.timeLabelStart.setText(TimeFormatter
          .formatTime(activity.currentTime));
      activity.progressSeekBar.setProgress(activity.currentTime);
      activity.playButton
          .setBackgroundResource(R.drawable.vde_btn_preview_play);
      // The top panel comes back only when neither side panel is open and the panel is hidden.
      if ((!activity.isTrimPanelShown)
          && (!activity.isTextPanelShown)
          && (activity.topPanel.getVisibility() == View.GONE)) {
        activity.topPanel.setVisibility(View.VISIBLE);
        Animation a = AnimationUtils.loadAnimation(EditorActivity.appContext,
            R.anim.editor_top);
        activity.topPanel.setAnimation(a);
      }
      if (activity.isTextPanelShown)
        activity.switchMode(1);
      activity.onClipFinished();
        break;
    case 16387: // player error
      Log.e("VIDEOEDIT", "MEDIA_PLAYER_ERROR MSG");
      // Errors from a player whose type differs from the current clip's are only logged.
      if (EditorActivity.isPlayerOfType(msg.obj, activity.currentClip.mediaType)) {
        Log.e("VIDEOEDIT", "MEDIA_PLAYER_ERROR MSG");
        Toast.makeText(EditorActivity.appContext,
            activity.getResources().getString(R.string.vde_openvideo_error), Toast.LENGTH_LONG).show();
        activity.finish();
      }
      break;
    case 16390: // progress update
      activity.isAutoScroll = true;
      if (activity.mediaPlayer != null) {
        // arg2 carries the length; a negative value skips the length and duration bookkeeping.
        int length = msg.arg2;
        if (length >= 0) {
          // Inside the trim, text or auxiliary panel the length is the single clip's; otherwise it
          // is the total of all clips.
          if ((activity.isTrimPanelShown)
              || (activity.isTextPanelShown)
              || (activity.isAuxiliaryShown))
            activity.mediaLength = length;
          else {
            activity.mediaLength = activity.mediaDatabase.getTotalDuration();
          }
          activity.timeLabelEnd.setText(TimeFormatter
              .formatTime(activity.mediaLength));
          activity.progressSeekBar.setMax(activity.mediaLength);
          // In playbackState 0 it also recomputes the audio duration and stores the length as
          // mediaDuration, which TrimRangeChangeListener scales.
          if (activity.playbackState == 0){
            activity.calcAudioDuration();
            activity.mediaDuration = activity.mediaLength;
            Log.e("VideoEditor", "mLengthReal="
                + activity.mediaDuration);
            activity.trimEndLabel.setText(TimeFormatter
                .formatTime(activity.currentClip
                    .getTrimEnd()));
          }
          // The clip duration is the trimmed span, e.g. trim 1000 to 4000 gives 3000. A zero or
          // negative span falls back to mediaLength.
          int clipduration = activity.currentClip.getTrimEnd()
              - activity.currentClip.getTrimStart();
          if (clipduration > 0)
            activity.currentClip.setClipDuration(clipduration);
          else {
            activity.currentClip
                .setClipDuration(activity.mediaLength);
          }
        }
        int currentMiliSec = msg.arg1;
        int clipEnd = activity.currentClip.getTrimEnd();
        // Once past a positive end time while playing, onCompletion takes over and the rest of
        // this update is skipped.
        if ((clipEnd > 0) && (msg.arg1 >= clipEnd)
            && (activity.mediaPlayer != null)
            && (activity.mediaPlayer.isPlaying())) {
          activity.onCompletion(activity.mediaPlayer);
          break;
        }
        // A position of 0 or less keeps the old currentTime, but the preview timestamp is still
        // updated below.
        if (currentMiliSec > 0) {
          if ((activity.isTrimPanelShown)
              || (activity.isTextPanelShown)
              || (activity.isAuxiliaryShown))
            activity.currentTime = currentMiliSec;
          else {
            // earlierClipsDuration is the current clip's offset in the whole timeline. It is
            // computed once each time isExecution is set, which turns the clip position into
            // timeline time.
            if (activity.mediaDatabase.isExecution) {
              activity.earlierClipsDuration = activity.mediaDatabase
                  .getClipOffset(activity.currentClip.index);
              Log.e("VideoEditor", "localDuration="
                  + activity.earlierClipsDuration);
              activity.mediaDatabase.isExecution = false;
            }
            activity.currentTime = (currentMiliSec + activity.earlierClipsDuration);
          }
          // The trim start is subtracted and the result clamped at 0, e.g. position 2500 with
          // earlier clips 6000 and trim start 1000 gives 7500.
          activity.currentTime = (activity.currentTime - activity.currentClip
              .getTrimStart());
          if (activity.currentTime < 0)
            activity.currentTime = 0;
          activity.timeLabelStart.setText(TimeFormatter
              .formatTime(activity.currentTime));
          activity.progressSeekBar
              .setProgress(activity.currentTime);
        }
        // The preview follows currentTime on every update that reaches here.
        activity.preview.setTimestamp(activity.currentTime);
        if (activity.preview.getRenderState() == 0) {
          Log.e("VIDEOEDIT", "___MEDIA_PLAYER_PROGRESS_UPDATE requestDefaultRender");
          activity.preview.requestDefaultRender();
        }
        // The surface layout runs once per fresh player; isFreshPlayer is cleared after it.
        if (!activity.isFreshPlayer)
          break;
        int[] position = new int[2];
        // mediaType 1 lays out imageSurfaceView. Other types use defaultSurfaceView with the same steps.
        if (activity.currentClip.mediaType == 1) {
          activity.imageSurfaceView.getLocationOnScreen(position);
          if (activity.currentClip.mediaType == MediaLimits.IMAGE)
            activity.fitImageSurface(activity.imageSurfaceView);
          else {
            activity.fitVideoSurface(activity.imageSurfaceView);
          }
          Rect frame = new Rect();
          activity.getWindow().getDecorView()
              .getWindowVisibleDisplayFrame(frame);
          // The visible frame's top counts as the status bar height and is taken off the surface's
          // screen y, e.g. y 300 with top 75 gives 225.
          int statusBarHeight = frame.top;
          DisplayMetrics dm = new DisplayMetrics();
          activity.getWindowManager().getDefaultDisplay()
              .getMetrics(dm);
          int screenWidth = dm.widthPixels;
          int screenHeight = dm.heightPixels;
          activity.preview.setSurfaceLayout(
              activity.imageSurfaceView,
              activity.mediaPlayer, activity.fullWidth,
              activity.fullHeight, screenWidth,
              screenHeight, position[0], position[1]
                  - statusBarHeight, activity.fixedWidth,
              activity.fixedHeight);
          activity.isFreshPlayer = false;
        } else {
          // In special mode the default surface is not laid out and isFreshPlayer stays set, so
          // this check runs again on each update.
          if ((MainActivity.isSpecialMode))
            break;
          activity.defaultSurfaceView.getLocationOnScreen(position);
          if (activity.currentClip.mediaType == MediaLimits.IMAGE)
            activity.fitImageSurface(activity.defaultSurfaceView);
          else {
            activity.fitVideoSurface(activity.defaultSurfaceView);
          }
          Rect frame = new Rect();
          activity.getWindow().getDecorView()
              .getWindowVisibleDisplayFrame(frame);
          int statusBarHeight = frame.top;
          DisplayMetrics dm = new DisplayMetrics();
          activity.getWindowManager().getDefaultDisplay()
              .getMetrics(dm);
          int screenWidth = dm.widthPixels;
          int screenHeight = dm.heightPixels;
          activity.preview.setSurfaceLayout(
              activity.defaultSurfaceView,
              activity.mediaPlayer, activity.fullWidth,
              activity.fullHeight, screenWidth,
              screenHeight, position[0], position[1]
                  - statusBarHeight, activity.fixedWidth,
              activity.fixedHeight);
          activity.isFreshPlayer = false;
        }
      }
      break;
    case 16385: // buffering update
      Log.e("VIDEOEDIT", "MEDIA_PLAYER_BUFFERING_UPDATE MSG");
      break;
    case 16391:
      break;
    case 16392: // image size reported
      // The size is stored before resumePlayback so playback sees it.
      activity.imageWidth = msg.arg1;
      activity.imageHeight = msg.arg2;
      activity.resumePlayback();
      break;

    default:
      break;
  }

}
  }
