/*
 * Toggles preview playback from the play/pause button and rearranges the editor panels for the new
 * state. Nothing happens unless the activity has a media player and isAutoScroll is set. Pausing
 * stops both the player and the audio service, shows the play icon and restores the layout of
 * whichever panel is open. Resuming puts the preview in idle mode, restarts playback and audio,
 * and switches to mode 4.
 */
package com.norrerix.videoeditor.activity;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.blueapp.appvideoeditor.R;

final class EditorPlayPauseListener implements android.view.View.OnClickListener {

	@Override
	public final void onClick(View view) {
		Log.e("VIDEOSHOW", "___ click play/pause button");
		if (this.activity.mediaPlayer != null && this.activity.isAutoScroll) {
			if (this.activity.mediaPlayer.isPlaying()) {
				Log.e("VIDEOSHOW", "really pause");
				if (this.activity.mediaPlayer != null)
					this.activity.mediaPlayer.pause();
				if (this.activity.audioService != null)
					this.activity.audioService.pause();
				activity.playButton
						.setBackgroundResource(R.drawable.vde_btn_preview_play);
				// With the text panel open, switchMode(1) takes over the layout and the rest of
				// the panel steps are skipped.
				if (activity.isTextPanelShown) {
					activity.switchMode(1);
					return;
				}
				// With the trim panel open, the trim title and trim bottom bar are shown, the top
				// panel and seek bar are hidden, and the method returns.
				if (activity.isTrimPanelShown) {
					activity.titleEditorFrame.setVisibility(View.GONE);
					activity.titleTrimFrame.setVisibility(View.VISIBLE);
					activity.topPanel.setVisibility(View.GONE);
					activity.seekBarPanel.setVisibility(View.GONE);
					activity.trimBottomPanel.setVisibility(View.VISIBLE);
					return;
				}
				// The top panel animates in only when it was hidden.
				if (activity.topPanel.getVisibility() == View.GONE) {
					activity.topPanel.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(
							EditorActivity.appContext, R.anim.editor_top);
					activity.topPanel.setAnimation(animation);
				}
				if (activity.clipListView != null
						&& activity.clipListView.getVisibility() == View.GONE)
					activity.clipListView.setVisibility(View.VISIBLE);
				// On pause the banner is hidden only when MainActivity.bannerEnabled is set and
				// the banner layout exists.
				if (MainActivity.bannerEnabled && activity.bannerLayout != null)
					activity.bannerLayout.setVisibility(View.GONE);
			} else {
				Log.e("VIDEOSHOW", "really resume");
				// setIdleMode runs on the preview before the player resumes.
				if (activity.preview != null)
					activity.preview.setIdleMode();
				if (activity.mediaPlayer != null)
					activity.mediaPlayer.resume();
				activity.playButton
						.setBackgroundResource(R.drawable.vde_btn_preview_pause);
				activity.startAudioService();
				activity.switchMode(4);
				// toggles the clip list while playing
				if (activity.clipListView != null)
					if (activity.clipListView.getVisibility() == View.GONE)
						activity.clipListView.setVisibility(View.VISIBLE);
					else {
						// Hiding the clip list while playing hides the progress bar too. Showing
						// the list leaves the progress bar as it is.
						activity.clipListView.setVisibility(View.GONE);
						activity.progressSeekBar.setVisibility(View.GONE);
					}
			}
		}
	}

	EditorPlayPauseListener(EditorActivity editoractivity) {
		activity = editoractivity;
	}

	final EditorActivity activity;
}
