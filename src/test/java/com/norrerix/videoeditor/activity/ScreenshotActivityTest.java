/*
 * Checks the screenshot screen, with native graphics so the saved frames decode to real pixels.
 * Before each test a 3 s video is made that is red until 1.5 s and blue after. The test picks it
 * from the chooser that the home "Screenshot" button opens, then starts the screen with the intent
 * the chooser fires. `pictures` reads back every decodable jpg in the video directory, so a shot
 * is checked by its file and pixels.
 */
package com.norrerix.videoeditor.activity;

import static com.norrerix.videoeditor.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvetor.danmaku.player.VideoPlayer;
import org.melvetor.danmaku.player.VideoPlayerTest;
import org.melvetor.danmaku.player.VlcMediaPlayerv6;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotActivityTest {
	File video;
	ScreenshotActivity screen;

	/** Opens the screenshot screen from home on a 3 s video, red until 1.5 s and blue after. */
	@Before
	public void open() throws Exception {
		// The blue box fills the whole frame from t = 1.5 s on.
		video = VideoPlayerTest.ffmpeg("DCIM/redblue.mp4", "-f", "lavfi", "-i", "color=c=red:s=160x120:r=10:d=3",
				"-vf", "drawbox=c=blue:t=fill:enable='gte(t,1.5)'");
		ChooseVideoActivity chooser = start(ChooseVideoActivity.class, fromHome("Screenshot"));
		((ListView) chooser.findViewById(R.id.vde_choosevideo_listview)).performItemClick(null, 0, 0);
		screen = start(ScreenshotActivity.class, shadowOf(chooser).getNextStartedActivity());
	}

	private ArrayList<Bitmap> pictures() throws Exception {
		ArrayList<Bitmap> pictures = new ArrayList<Bitmap>();
		for (File file : new File(VideoEditorApplication.getVideoDirectoryWithSlash()).listFiles((dir, name) -> name.endsWith(".jpg"))) {
			byte[] bytes = Files.readAllBytes(file.toPath());
			Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			// Files that do not decode as images are skipped and not counted.
			if (picture != null) pictures.add(picture);
		}
		return pictures;
	}

	@Test
	public void shotSavesTheShownFrameAsJpegInTheVideoDirectory() throws Exception {
		assertTrue(screen.mediaPlayer.isPlaying());
		// Reports a user seek to 2000 ms, inside the blue part of the video.
		shadowOf(screen.seekBar).getOnSeekBarChangeListener().onProgressChanged(screen.seekBar, 2000, true);
		idle();
		// Pausing holds the shown frame while the shot is taken.
		screen.previewButton.performClick(); // pause
		screen.findViewById(R.id.vde_btn_shot).performClick();
		Bitmap shot = pictures().get(0);
		// The shot has the video's full 160x120 size, and its centre pixel is blue with little
		// red, so it is the frame after 1.5 s.
		assertEquals(160, shot.getWidth());
		assertEquals(120, shot.getHeight());
		int pixel = shot.getPixel(80, 60);
		assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
	}

	/** The screen's window hidden or shown, as when the app goes to the background and back. */
	private static void window(ActivityController<ScreenshotActivity> controller, int visibility) {
		View decor = controller.get().getWindow().getDecorView();
		// Both the visibility and the dispatch are set, so the screen's window-visibility handling
		// runs as it does when the app leaves and returns.
		decor.setVisibility(visibility);
		decor.dispatchWindowVisibilityChanged(visibility);
		idle();
	}

	@Test
	public void backFromTheBackgroundTheVideoPlaysAgainAndAnEndMeanwhileIsHarmless() throws Exception {
		// A second instance with the same intent, kept in a controller so its lifecycle can be
		// stepped.
		ActivityController<ScreenshotActivity> controller = Robolectric.buildActivity(ScreenshotActivity.class, screen.getIntent()).setup();
		idle();
		ScreenshotActivity shown = controller.get();
		controller.pause().stop();
		window(controller, View.GONE);
		controller.restart().start().resume();
		window(controller, View.VISIBLE);
		assertTrue(shown.mediaPlayer.isPlaying());
		// The preview button shows the pause drawable, which marks the playing state.
		assertEquals(R.drawable.vde_btn_preview_pause, shadowOf(shown.previewButton.getBackground()).getCreatedFromResId());

		// An end of playback arriving just as the screen goes to the background must not finish
		// it.
		shown.onCompletion(shown.mediaPlayer); // the end, reported as the screen goes away
		controller.pause().stop();
		window(controller, View.GONE);
		assertFalse(shown.isFinishing());
	}

	@Test
	public void aCaptureOfAnotherSizeThanThePlayerTellsIsDropped() throws Exception {
		// The player reports half the real width, so the captured frame's size disagrees with the
		// size the player gives.
		VideoPlayer halfWidth = new VlcMediaPlayerv6() {
			@Override
			public int getVideoWidth() {
				return super.getVideoWidth() / 2;
			}
		};
		halfWidth.setDataSource(video.getPath());
		halfWidth.prepare();
		screen.mediaPlayer = halfWidth;
		screen.findViewById(R.id.vde_btn_shot).performClick();
		// Such a capture writes no jpg and shows no toast.
		assertEquals(0, pictures().size());
		assertNull(ShadowToast.getLatestToast());
	}
}
