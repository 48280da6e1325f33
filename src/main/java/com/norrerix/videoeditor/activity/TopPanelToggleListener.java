/*
 * Toggles the editor's top panel on click, but only while neither the trim panel nor the text
 * panel is shown; otherwise the click does nothing.
 */
package com.norrerix.videoeditor.activity;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.blueapp.appvideoeditor.R;

final class TopPanelToggleListener implements View.OnClickListener {
  final EditorActivity activity;
  
  TopPanelToggleListener(EditorActivity activity) {
    this.activity = activity;
  }
  
  public final void onClick(View view) {
    if (!this.activity.isTrimPanelShown && !this.activity.isTextPanelShown) {
      Log.e("VideoEditor", "fm_editor press");
      // The slide animation plays only when the panel appears, never when it hides.
      if (this.activity.topPanel.getVisibility() == View.GONE) {
        this.activity.topPanel.setVisibility(View.VISIBLE);
        // The animation is loaded from the shared application context in EditorActivity and
        // attached after the panel is made visible, so it plays on the view as it appears.
        Animation animation = AnimationUtils.loadAnimation(EditorActivity.appContext, R.anim.editor_top);
        this.activity.topPanel.setAnimation(animation);
      } else {
        this.activity.topPanel.setVisibility(View.GONE);
      } 
    } 
  }
}
