/*
 * Stores the page index picked on a SlidingLayout as the editor's text color. When a text is being
 * edited, it also writes that color into the text, updates the clip and forces a preview render.
 */
package com.norrerix.videoeditor.activity;

import com.norrerix.videoeditor.tool.SlidingLayout;

final class ColorSelectedListener implements SlidingLayout.OnPageSelectedListener {
  final EditorActivity activity;

  ColorSelectedListener(EditorActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onPageSelected(int nCurScreen) {
    activity.textColor = nCurScreen;
    if (activity.currentText != null) {
      activity.currentText.color = activity.textColor;
      activity.currentClip.updateText(activity.currentText);
      activity.preview.requestForceRender(activity.currentText);
    }
  }
}
