/*
 * Handles the click that leaves the trim panel. It commits the pending trim start and end to the
 * current clip, seeks the player to the new start and resets the seek bar and time labels to the
 * trimmed length. It then switches the editor to mode 4 and slides in the top panel if it is
 * hidden.
 */
package com.norrerix.videoeditor.activity;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.blueapp.appvideoeditor.R;

import org.melvetor.danmaku.time.TimeFormatter;

final class EditPanelOpenListener implements View.OnClickListener {
  final EditorActivity activity;

  EditPanelOpenListener(EditorActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.isTrimPanelShown = false;

    activity.currentClip.setTrimRange(activity.pendingSeekOffset,activity.pendingSeekPosition);

    if (activity.mediaPlayer != null)
      activity.mediaPlayer.seekToFrame(activity.pendingSeekOffset);

    int length = activity.pendingSeekPosition - activity.pendingSeekOffset;
    // A zero or negative span, e.g. start 5000 and end 3000, leaves the bar and labels unchanged.
    if (length > 0) {
      activity.timeLabelStart.setText(TimeFormatter.formatTime(0));
      activity.progressSeekBar.setProgress(0);
      activity.timeLabelEnd.setText(TimeFormatter.formatTime(length));
      activity.progressSeekBar.setMax(length);
    }
    activity.switchMode(4);
    if (activity.topPanel.getVisibility() == View.GONE) {
      activity.topPanel.setVisibility(View.VISIBLE);
      Animation a = AnimationUtils.loadAnimation(EditorActivity.appContext, R.anim.editor_top);
      activity.topPanel.setAnimation(a);
    }
  }
}
