/*
 * Click handler that flips the editor's color strip, colorHScroll, between VISIBLE and GONE; any
 * state other than VISIBLE, INVISIBLE included, becomes VISIBLE.
 */
package com.norrerix.videoeditor.activity;

import android.view.View;

final class ColorPanelToggleListener implements View.OnClickListener {
  final EditorActivity activity;

  ColorPanelToggleListener(EditorActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    if (activity.colorHScroll.getVisibility() == View.VISIBLE)
      activity.colorHScroll.setVisibility(View.GONE);
    else
      activity.colorHScroll.setVisibility(View.VISIBLE);
  }
}
