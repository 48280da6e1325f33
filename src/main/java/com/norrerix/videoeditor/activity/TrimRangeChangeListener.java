/*
 * Converts trim bar percentages into offsets of mediaDuration and stores them as the pending trim
 * start or end. It then seeks the player to that frame for preview; EditPanelOpenListener later
 * commits both values to the clip.
 */
package com.norrerix.videoeditor.activity;

import com.norrerix.videoeditor.tool.TrimRangeSeekBar;

import org.melvetor.danmaku.time.TimeFormatter;

final class TrimRangeChangeListener implements TrimRangeSeekBar.TrimRangeListener {
  final EditorActivity activity;

  TrimRangeChangeListener(EditorActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onRangeChanged(Float minValue, Float maxValue, int thumb) {
    // Only the end under the thumb that moved changes; the other stays where it was set.
    if (thumb == 0) {
      // e.g. a thumb at 40 on 10000 gives 4000.
      activity.pendingSeekOffset = (int) (activity.mediaDuration * (minValue / 100f));
      activity.trimStartLabel.setText(TimeFormatter.formatTime(activity.pendingSeekOffset));
    } else {
      activity.pendingSeekPosition = (int) (activity.mediaDuration * (maxValue / 100f));
      activity.trimEndLabel.setText(TimeFormatter.formatTime(activity.pendingSeekPosition));
    }
    if (activity.mediaPlayer != null) {
      if (thumb == 0) {
        activity.mediaPlayer.seekToFrame(activity.pendingSeekOffset);
      } else {
        if (activity.mediaPlayer != null)
          activity.mediaPlayer.seekToFrame(activity.pendingSeekPosition);
      }
    }
  }
}
