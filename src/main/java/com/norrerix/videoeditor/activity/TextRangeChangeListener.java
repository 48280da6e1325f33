/*
 * Handles drags on the current clip's text range bar. Thumb percentages become time offsets. If
 * either end lands in another text's span, or another text lies inside the range, the bar is
 * pushed 10 past that text and nothing is applied. Otherwise the labels, the current text's times
 * and the preview are updated, and the player seeks to the end that moved.
 */
package com.norrerix.videoeditor.activity;

import android.util.Log;

import com.norrerix.videoeditor.tool.TextRangeSeekBar;

import org.melvetor.danmaku.time.TimeFormatter;
import org.xvideo.videoeditor.database.TextEntity;

final class TextRangeChangeListener implements TextRangeSeekBar.TextRangeListener {
  final EditorActivity activity;

  TextRangeChangeListener(EditorActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onRangeChanged(Float minValue, Float maxValue, int thumb) {
    boolean isSeek = true;
    // Thumb values are percentages of mediaLength, e.g. 25 on 8000 ms gives 2000 ms.
    // textBaseOffset is the range start and textEndOffset the range end.
    activity.textBaseOffset = (int)(activity.mediaLength*(minValue/100f));
    activity.textEndOffset = (int)(activity.mediaLength*(maxValue/100f));

    // An end inside another text moves the minimum to 10 past that text's end, e.g. end_time 3000
    // on length 8000 gives 37.625.
    if (activity.currentClip.getTextByTime(activity.textBaseOffset) != null) {
      if (activity.currentText != activity.currentClip.getTextByTime(activity.textBaseOffset)) {
        float st = Float.valueOf(activity.currentClip.getTextByTime(activity.textBaseOffset).end_time+10f);
        float s = (st/activity.mediaLength)*100;
        activity.textRangeSeekBar.setMinValue(s);
        isSeek = false;
      }
    }

    // Likewise, an end inside another text moves the maximum to 10 before that text's start.
    if (activity.currentClip.getTextByTime(activity.textEndOffset) != null) {
      if (activity.currentText != activity.currentClip.getTextByTime(activity.textEndOffset)) {
        float st = Float.valueOf(activity.currentClip.getTextByTime(activity.textEndOffset).start_time-10f);
        float s = (st/activity.mediaLength)*100;
        activity.textRangeSeekBar.setMaxValue(s);
        isSeek = false;
      }
    }

    // Thumb 0 searches the range by start and moves the minimum; the other thumb searches by end
    // and moves the maximum. Both clear pressedThumb on a hit.
    if (thumb == 0) {
      TextEntity findtext = activity.findTextInRangeByStart(activity.textBaseOffset, activity.textEndOffset);
      if (findtext != null && activity.currentText != findtext) {
        activity.textRangeSeekBar.pressedThumb = null;
        float st = Float.valueOf(findtext.end_time+10f);
        float s = (st/activity.mediaLength)*100;
        activity.textRangeSeekBar.setMinValue(s);
        isSeek = false;
      }
    } else {
      TextEntity findtext = activity.findTextInRangeByEnd(activity.textBaseOffset, activity.textEndOffset);
      if (findtext != null && activity.currentText != findtext) {
        activity.textRangeSeekBar.pressedThumb = null;
        float st = Float.valueOf(findtext.start_time-10f);
        float s = (st/activity.mediaLength)*100;
        activity.textRangeSeekBar.setMaxValue(s);
        isSeek = false;
      }
    }

    // isSeek stays true only when no other text forced a thumb back, so a collision never rewrites
    // the current text or seeks.
    if (isSeek) {
      activity.textStartLabel.setText(TimeFormatter.formatTime(activity.textBaseOffset));
      activity.textEndLabel.setText(TimeFormatter.formatTime(activity.textEndOffset));

      if (activity.currentText != null) {
    	  activity.currentText.start_time=activity.textBaseOffset;
    	  activity.currentText.end_time=activity.textEndOffset;

    	  Log.e("vid","findtext.start_time="+activity.currentText.start_time+"---"+activity.currentText.end_time);

    	  activity.currentClip.updateText(activity.currentText);
    	  activity.preview.requestDefaultRender();

      }
      // The preview and the player follow the thumb that moved.
      if (activity.mediaPlayer != null) {
        if (thumb == 0) {
          activity.preview.setTimestamp(activity.textBaseOffset);
          activity.mediaPlayer.seekTo(activity.textBaseOffset);
        } else {
          activity.preview.setTimestamp(activity.textEndOffset);
          activity.mediaPlayer.seekTo(activity.textEndOffset);
        }
      }
    }
  }
}
