/*
 * Opens MusicActivityTo for a result, passing the serialized media database and the current video
 * and voice volume settings. Nothing happens while the activity is seeking.
 */
package com.norrerix.videoeditor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

final class MusicOpenListener implements android.view.View.OnClickListener {

	@Override
	public final void onClick(View view) {
		if (!activity.isSeeking) {
			Log.e("VideoEditor", "ln_top_music");
			Intent intent = new Intent(EditorActivity.appContext,
					MusicActivityTo.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("serializableData",
					activity.mediaDatabase);
			intent.putExtra("musicset_video", activity.musicVideoVolume);
			intent.putExtra("musicset_voice", activity.musicVoiceVolume);
			intent.putExtras(bundle);
			// Request code 1 tags the reply that the activity receives in onActivityResult.
			activity.startActivityForResult(intent, 1);
		}
	}

	MusicOpenListener(EditorActivity editoractivity) {
		activity = editoractivity;
	}

	final EditorActivity activity;
}
