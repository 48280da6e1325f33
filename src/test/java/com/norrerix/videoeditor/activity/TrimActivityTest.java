/*
 * Checks the trim screen on videos made by ffmpeg, opened from the first row of the chooser behind
 * the home "Trim video" button. It covers playback and seeking with the range bar and the playback
 * bar, exporting an untouched range, and fitting a tall video. `trimScreen` opens the screen and
 * waits until it knows the video's duration, since export and layout depend on it.
 */
package com.norrerix.videoeditor.activity;

import static com.norrerix.videoeditor.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.blueapp.appvideoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvetor.danmaku.player.VideoPlayerTest;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.xvideo.videoeditor.database.SerializeEditData;

@RunWith(RobolectricTestRunner.class)
public class TrimActivityTest {

	@Test
	public void showsAndPlaysTheChosenVideoAndItsBarsMoveThePosition() throws Exception {
		media("DCIM/clip.mp4", 0);
		ChooseVideoActivity chooser = start(ChooseVideoActivity.class, fromHome("Trim video"));
		((ListView) chooser.findViewById(R.id.vde_choosevideo_listview)).performItemClick(null, 0, 0);
		TrimActivity trim = start(TrimActivity.class, shadowOf(chooser).getNextStartedActivity());
		assertTrue(trim.mediaPlayer.isPlaying());
		// The playback bar's maximum is the clip's 2000 ms duration.
		assertEquals(2000, trim.playbackSeekBar.getMax());

		trim.previewButton.performClick(); // pause
		View range = trim.findViewById(R.id.vde_betweens);
		// Drags the range's left end from x = 1 to the middle, which sets a trim start near 1000
		// ms of 2000. The player and the playback bar both move there.
		range.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		range.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, range.getWidth() / 2f, 1, 0));
		idle();
		assertTrue(trim.trimStart > 800 && trim.trimStart < 1200);
		assertEquals(trim.trimStart, trim.mediaPlayer.getCurrentPosition());
		assertEquals(trim.trimStart, trim.playbackSeekBar.getProgress());

		trim.playbackSeekBar.setProgress(1500);
		// `setProgress` alone does not seek here; the seek happens when the stop-tracking callback
		// runs.
		shadowOf(trim.playbackSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(trim.playbackSeekBar);
		idle();
		assertEquals(1500, trim.mediaPlayer.getCurrentPosition());
	}

	private static TrimActivity trimScreen() throws Exception {
		ChooseVideoActivity chooser = start(ChooseVideoActivity.class, fromHome("Trim video"));
		((ListView) chooser.findViewById(R.id.vde_choosevideo_listview)).performItemClick(null, 0, 0);
		TrimActivity trim = start(TrimActivity.class, shadowOf(chooser).getNextStartedActivity());
		// Polls up to 60 s, idling the main looper, until the duration is known.
		waitFor(() -> trim.durationMs > 0);
		return trim;
	}

	@Test
	public void anUntouchedRangeExportsTheWholeVideo() throws Exception {
		media("DCIM/clip.mp4", 0);
		TrimActivity trim = trimScreen();
		trim.findViewById(R.id.vde_btn_video_export).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// The edit is read from the started activity's "date" extra.
		SerializeEditData edit = (SerializeEditData) shadowOf(trim).getNextStartedActivity().getSerializableExtra("date");
		// An untouched range keeps all of the clip, from 0 for 2000 ms, and the output path ends
		// in "clip_2.mp4".
		assertEquals(0, edit.trimStartTime[0]);
		assertEquals(2000, edit.trimDuration[0]);
		assertTrue(edit.trimFilePath.get(0).endsWith("/clip_2.mp4"));
	}

	@Test
	public void aTallVideoKeepsItsShapeInItsShorterSlot() throws Exception {
		// A 1 s 120x160 portrait video, so the expected width to height ratio is 120 / 160 = 0.75.
		VideoPlayerTest.ffmpeg("DCIM/tall.mp4", "-f", "lavfi", "-i", "testsrc=size=120x160:rate=10", "-t", "1");
		TrimActivity trim = trimScreen();
		android.view.ViewGroup.LayoutParams lp = trim.surfaceView.getLayoutParams();
		assertEquals(0.75, (double) lp.width / lp.height, 0.01);
	}
}
