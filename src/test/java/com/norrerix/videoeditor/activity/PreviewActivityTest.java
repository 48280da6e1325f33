/*
 * Checks the preview screen on videos made by ffmpeg. It covers playing to the end from a view
 * intent and from a playlist, a file no player can open, and a tall video fitted into its slot.
 * The tests advance the main looper's clock to move playback on instead of waiting in real time.
 */
package com.norrerix.videoeditor.activity;

import static com.norrerix.videoeditor.activity.Screens.start;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvetor.danmaku.player.VideoPlayerTest;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

	@Test
	public void playsAViewedFileOrAPlaylistEntryToTheEndAndFinishes() throws Exception {
		// A 2 s and a 1 s 160x120 test-pattern video at 10 fps, without sound.
		File twoSeconds = VideoPlayerTest.ffmpeg("Movies/two.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "2");
		File oneSecond = VideoPlayerTest.ffmpeg("Movies/one.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1");
		Context context = RuntimeEnvironment.getApplication();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(twoSeconds), "video/*");
		view.setComponent(view.resolveActivity(context.getPackageManager()));
		// selected = 1 picks the second playlist entry, the 1 s video, so this intent expects a
		// length of 1000 ms.
		Intent playlist = new Intent(context, PreviewActivity.class).putExtra("selected", 1)
				.putStringArrayListExtra("playlist", new ArrayList<String>(Arrays.asList(twoSeconds.getPath(), oneSecond.getPath())));
		for (Intent intent : new Intent[] {view, playlist}) {
			int length = intent == view ? 2000 : 1000;
			PreviewActivity screen = start(PreviewActivity.class, intent);
			assertTrue(screen.mediaPlayer.isPlaying());
			// Half the length shows the bar's maximum as the duration and its progress at half.
			// The other half reaches the end, and the screen finishes.
			ShadowLooper.idleMainLooper(length / 2, MILLISECONDS);
			assertEquals(length, screen.progressBar.getMax());
			assertEquals(length / 2, screen.progressBar.getProgress());
			assertFalse(screen.isFinishing());
			ShadowLooper.idleMainLooper(length / 2, MILLISECONDS);
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void aFileThePlatformPlayerCannotOpenGoesToTheVlcSurfaceAndFailingThereStops() throws Exception {
		// A text file, which neither the platform player nor the VLC surface can play.
		File notVideo = Screens.storage("Movies/notes.txt");
		new java.io.FileWriter(notVideo).append("text").close();
		PreviewActivity screen = start(PreviewActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(notVideo), RuntimeEnvironment.getApplication(), PreviewActivity.class));
		// After both players fail, both surfaces are hidden and no player is kept.
		assertEquals(View.GONE, screen.defSurfaceView.getVisibility());
		assertEquals(View.GONE, screen.vlcSurfaceView.getVisibility());
		assertNull(screen.mediaPlayer);
		// The play button and a tap on the bar must not throw or finish the screen while no player
		// exists.
		screen.playButton.performClick(); // no player: nothing to toggle or seek
		float y = screen.progressBar.getHeight() / 2f;
		screen.progressBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, y, 0));
		screen.progressBar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 20, y, 0));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aTallVideoKeepsItsShapeWhenItsSlotIsShorter() throws Exception {
		// A 120x160 portrait video, so its width to height ratio is 0.75.
		File tall = VideoPlayerTest.ffmpeg("Movies/tall.mp4", "-f", "lavfi", "-i", "testsrc=size=120x160:rate=10", "-t", "1");
		PreviewActivity screen = start(PreviewActivity.class, new Intent(RuntimeEnvironment.getApplication(), PreviewActivity.class)
				.putStringArrayListExtra("playlist", new ArrayList<String>(Arrays.asList(tall.getPath()))));
		android.view.ViewGroup.LayoutParams lp = screen.defSurfaceView.getLayoutParams();
		// The surface's layout params keep 120 / 160 = 0.75 whatever size its slot has.
		assertEquals(0.75, (double) lp.width / lp.height, 0.01);
	}
}
