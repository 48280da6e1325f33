/*
 * Click handler that flips the editor's font strip, fontHScroll, between VISIBLE and GONE; any
 * state other than VISIBLE, INVISIBLE included, becomes VISIBLE.
 */
package com.norrerix.videoeditor.activity;

import android.view.View;

final class FontPanelToggleListener implements View.OnClickListener {
  final EditorActivity activity;

  FontPanelToggleListener(EditorActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    if (activity.fontHScroll.getVisibility() == View.VISIBLE)
      activity.fontHScroll.setVisibility(View.GONE);
    else
      activity.fontHScroll.setVisibility(View.VISIBLE);
  }
}
