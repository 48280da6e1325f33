/*
 * Exercises VideoPlayer on media that ffmpeg generates in emulated storage, moving time by
 * advancing the main looper. The still-image test checks the order and timing of size, progress
 * and completion events for a 1000 ms photo, and the frame drawn after a resize and a rotation.
 * The missing-image test checks that setDataSource refuses the path and that play still fires the
 * timer listener. The last test registers every listener setter on one player and checks that each
 * hears the events of a one-second clip.
 */
package org.melvetor.danmaku.player;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.SurfaceView;

import com.norrerix.stubs.ShadowLiveSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPlayerTest {

	/** A file made by ffmpeg from the given input options, in the emulated storage. */
	public static File ffmpeg(String name, String... options) throws Exception {
		// Runs "ffmpeg -y -v error", then the options, then the output path, so an existing file
		// is overwritten; ffmpeg must be on the PATH, and a nonzero exit fails the test.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
		cmd.addAll(Arrays.asList(options));
		cmd.add(file.getPath());
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return file;
	}

	@Test
	public void stillImageShowsForItsDurationReportingProgressThenCompletes() throws Exception {
		// A single 64x48 green frame saved as a JPEG.
		File photo = ffmpeg("photo.jpg", "-f", "lavfi", "-i", "color=c=green:s=64x48", "-frames:v", "1");
		List<String> events = new ArrayList<String>();
		VideoPlayer player = VideoPlayer.create(2);
		player.setOnVideoSizeListener((VideoPlayer.OnVideoSizeListener) (p, w, h, r) -> events.add(w + "x" + h + " " + r));
		player.setOnProgressListener((p, ms) -> events.add("at " + ms));
		player.setOnCompletionListener((VideoPlayer.OnCompletionListener) p -> events.add("done " + SystemClock.uptimeMillis()));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SurfaceView surface = new SurfaceView(activity);
		activity.setContentView(surface);
		// Runs pending main-thread work, such as the new surface's setup, before the player gets
		// the holder.
		ShadowLooper.idleMainLooper();
		player.setDisplay(surface.getHolder());
		player.setDuration(1000);
		assertTrue(player.setDataSource(photo.getPath()));
		player.prepare();
		// Read just before play, so completion can be checked at exactly start + 1000.
		long start = SystemClock.uptimeMillis();
		player.play();
		player.setVideoSize(32, 24);
		player.setRotation(1); // a quarter turn: 48x64 fitted into 32x24 leaves black at the sides
		Bitmap shown = ((ShadowLiveSurfaceView) Shadow.extract(surface)).getFrame();
		// Worked: turned, 64x48 becomes 48x64; scaled by 24/64 = 0.375 it is 18x24, centred with
		// (32-18)/2 = 7 black columns per side, so x=2 is black and x=16 green.
		assertEquals(Color.BLACK, shown.getPixel(2, 12));
		assertTrue(Color.green(shown.getPixel(16, 12)) > 100 && Color.red(shown.getPixel(16, 12)) < 50);
		// Progress comes every 100 ms; at 999 ms the last is 900, giving the twelve events below.
		ShadowLooper.idleMainLooper(999, MILLISECONDS);
		assertEquals(Arrays.asList("64x48 0", "at 0", "at 0", "at 100", "at 200", "at 300", "at 400", "at 500",
				"at 600", "at 700", "at 800", "at 900"), events);
		// One more millisecond reaches 1000, so the final progress and the completion arrive
		// together at start + 1000.
		ShadowLooper.idleMainLooper(1, MILLISECONDS);
		assertEquals(Arrays.asList("at 1000", "done " + (start + 1000)), events.subList(12, events.size()));
		assertFalse(player.isPlaying());
	}

	@Test
	public void anImageThatDoesNotLoadIsRefusedAndReportedByTheTimer() {
		List<String> events = new ArrayList<String>();
		VideoPlayer player = VideoPlayer.create(2);
		player.setOnTimerListener(() -> events.add("timer"));
		assertFalse(player.setDataSource("/missing.jpg"));
		player.play();
		// Play with no loaded source still reaches the timer listener, once.
		assertEquals(Arrays.asList("timer"), events);
	}

	@Test
	public void eachScreensListenersHearTheEventsOfARealFile() throws Exception {
		// One second of a 160x120 test pattern at 10 frames per second.
		File video = ffmpeg("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1");
		Set<String> heard = new TreeSet<String>();
		// A sorted set ignores order and repeats; only which events occurred is checked.
		VideoPlayer player = VideoPlayer.create(true);
		// the editor's names
		player.setOnProgressListener((p, ms) -> heard.add("onProgress"));
		player.setOnPreparedListener(p -> heard.add("onPrepared"));
		player.setOnVideoSizeListener((VideoPlayer.OnVideoSizeListener) (p, w, h, r) -> heard.add("onVideoSize " + w + "x" + h + " " + r));
		player.setOnSizeChangedListener((p, w, h) -> heard.add("onSizeChanged " + w + "x" + h));
		player.setOnSeekCompleteListener((p, ms, dur) -> heard.add("onSeekComplete " + ms));
		player.setOnCompletionListener((VideoPlayer.OnCompletionListener) p -> heard.add("onCompletion"));
		// TrimActivity's and ScreenshotActivity's
		player.setOnPlayListener(p -> heard.add("onPlay"));
		player.setOnStopListener(p -> heard.add("onStop"));
		player.setOnPositionListener((VideoPlayer.OnPositionListener) (p, ms) -> heard.add("onPosition"));
		player.setOnTimeChangedListener((p, ms, dur) -> heard.add("onTimeChanged of " + dur));
		player.setOnVideoSizeChangedListener((p, w, h) -> heard.add("onVideoSizeChanged " + w + "x" + h));
		// PreviewActivity's
		player.setOnStartListener(p -> heard.add("onStart"));
		player.setOnTimeListener((p, ms, dur) -> heard.add("onTime of " + dur));
		// The cast picks the three-argument overload; the expected set holds both onVideoSize
		// forms, so this does not replace the four-argument listener set earlier.
		player.setOnVideoSizeListener((VideoPlayer.VideoSizeListener) (p, w, h) -> heard.add("onVideoSize " + w + "x" + h));

		player.initialize();
		assertTrue(player.setDataSource(video.getPath()));
		player.start();
		// Busy right after start, before the looper has run anything.
		assertTrue(player.isBusy());
		ShadowLooper.idleMainLooper(100, MILLISECONDS);
		assertTrue(player.isPlaying());
		// Seeks while playing; the seek-complete event carries the 500 asked for.
		player.seekToFrame(500);
		// Runs past the clip's end, so completion and stop are heard and the player is idle.
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		assertFalse(player.isBusy());
		assertEquals(new TreeSet<String>(Arrays.asList("onCompletion", "onPlay", "onPosition", "onPrepared",
				"onProgress", "onSeekComplete 500", "onSizeChanged 160x120", "onStart", "onStop", "onTime of 1000",
				"onTimeChanged of 1000", "onVideoSize 160x120", "onVideoSize 160x120 0",
				"onVideoSizeChanged 160x120")), heard);
	}
}
