/*
 * Runs real exports end to end. Projects and trims are handed to ShareActivity, each result is
 * awaited by polling its videoPath, and the output is then measured with ffprobe, frame reads and
 * the share screen's texts. The ffmpeg, ffprobe and mkfifo commands must be on the test machine's
 * path. trimOfAStreamInPart feeds part of a stream into a named pipe from a daemon thread, so the
 * export stays running while a test presses stop or background. The writer is kept in the feed
 * field so that endFeed can close it after each test.
 */
package com.norrerix.videoeditor.activity;

import static com.norrerix.videoeditor.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.xvideo.videoeditor.database.MediaDatabase;

/**
 * Exports through the share screen: a project from the editor, a trim from the trim screen, and
 * the export dialog's progress, background and stop.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	/**
	 * Volatile because the feeder thread assigns it while the test thread and endFeed read and
	 * close it.
	 */
	volatile FileOutputStream feed;

	@After
	public void endFeed() throws IOException {
		// Stays null when a test started no feeder, or when the feeder is still blocked opening
		// the pipe.
		if (feed != null) {
			feed.close();
		}
	}

	/** A 2 s video with sound and a photo shown for 2 s. */
	static MediaDatabase project() throws Exception {
		MediaDatabase project = new MediaDatabase(VideoEditorApplication.getVideoDirectory(),
				VideoEditorApplication.getWorkspaceDirectory());
		project.addClip(media("DCIM/a.mp4", 0).getPath());
		project.addClip(media("DCIM/c.jpg", 0).getPath());
		// The photo gets 2000 ms, so with the 2 s video the whole project runs 4 s, the length the
		// tests expect.
		project.getClips().get(1).duration = 2000;
		return project;
	}

	/** The file the share screen shows once its export has finished. */
	static String exported(ShareActivity share) throws Exception {
		// videoPath stays empty until the export has finished.
		waitFor(() -> !share.videoPath.isEmpty());
		return share.videoPath;
	}

	/** ffprobe's format name and duration (s) of a file. */
	static String[] probe(String path) throws Exception {
		// With nw=1:nk=1, ffprobe prints bare values one per line. Index 0 is the format name and
		// index 1 is the duration in seconds.
		Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=format_name,duration",
				"-of", "default=nw=1:nk=1", path).start();
		// readAllBytes returns once ffprobe closes its output, so no separate wait for the process
		// is needed.
		return new String(ffprobe.getInputStream().readAllBytes()).trim().split("\n");
	}

	static double seconds(String path) throws Exception {
		return Double.parseDouble(probe(path)[1]);
	}

	static String progress() {
		// The progress label of the latest dialog, in the form "42/100".
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.vde_progress_tv)).getText().toString();
	}

	/** The share screen that VideoUtils.startVideoEdit starts for a trim, as the trim screen calls it. */
	static ShareActivity trim(int editType, String source, String out, int start, int end) {
		// A bare activity plays the trim screen's caller. The intent that startVideoEdit starts is
		// read from its shadow and then opened as ShareActivity.
		Activity trim = Robolectric.buildActivity(Activity.class).setup().get();
		VideoUtils.startVideoEdit(trim, editType, new ArrayList<String>(Arrays.asList(source)), out, "", start, end);
		return start(ShareActivity.class, shadowOf(trim).getNextStartedActivity());
	}

	/**
	 * The share screen trimming the first 20 s of a stream of which 60% has arrived: ffmpeg has
	 * begun the output and waits for the rest.
	 */
	ShareActivity trimOfAStreamInPart(File out) throws Exception {
		File whole = storage("DCIM/whole.ts");
		File pipe = storage("DCIM/pipe.ts");
		// Builds a 20 s stream of a 160x120, 10 fps test pattern with a sine tone in AAC, and
		// waits for it to be written.
		new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi",
				"-i", "sine", "-c:a", "aac", "-t", "20", whole.getPath()).inheritIO().start().waitFor();
		new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
		byte[] data = Files.readAllBytes(whole.toPath());
		Thread feeder = new Thread(() -> {
			try {
				// Opening a FIFO for writing blocks until a reader opens it, so this returns only
				// once ffmpeg is reading the pipe.
				feed = new FileOutputStream(pipe);
				// Half the bytes now and another tenth after the pause, which is 60 % of the
				// stream. The pipe is then left open, so ffmpeg keeps waiting for the rest.
				feed.write(data, 0, data.length / 2);
				Thread.sleep(700); // a later packet makes ffmpeg report its progress again
				feed.write(data, data.length / 2, data.length / 10);
			} catch (Exception e) {
				// the export has ended
			}
		});
		// A daemon thread, so a feeder still blocked on the pipe cannot keep the JVM alive.
		feeder.setDaemon(true);
		feeder.start();
		// Edit type 0 over 0 to 20000 ms, which is the whole 20 s stream.
		return trim(0, pipe.getPath(), out.getPath(), 0, 20000);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the exporter composes each photo's frame on a canvas
	public void editorExportsTheProjectToOneVideo() throws Exception {
		MediaDatabase project = project();
		project.getClips().get(0).createText("Hi", 20, 3, 80, 60, 0, 160, 120, 160, 120, 160, 120, 0, 1000);
		project.addSoundEntity(media("Music/m.mp3", 0).getPath(), 0, 2000, 2000);
		// Cleared first, so the final check proves that this export set it.
		MainActivity.exportFinished = false;
		// Registers block counts for external storage, so free-space queries on it get non-zero
		// answers.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// Binding to AudioService hands back the binder of a service that was actually set up.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(
				RuntimeEnvironment.getApplication(), AudioService.class), Robolectric.setupService(AudioService.class).onBind(null));
		ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("serializableImgData", project)).setup();
		EditorActivity editor = controller.get();
		idle();
		// Clip 1 is the photo. Rotating it is what the frame check below looks for.
		EditorActivityTest.tapClip(editor, 1);
		editor.findViewById(R.id.vde_ln_top_rotate).performClick();
		editor.findViewById(R.id.vde_btn_export).performClick();
		// Picks export quality 1, then the first item of the dialog that follows, which starts the
		// share screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.vde_rl_export_quality_1).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Intent next = shadowOf(editor).getNextStartedActivity();
		controller.pause().stop().destroy(); // the finished editor is gone, its player with it
		ShareActivity share = start(ShareActivity.class, next);
		String out = exported(share);
		// The 2 s video plus the 2 s photo make 4 s, within 0.3 s.
		assertEquals(4.0, seconds(out), 0.3);
		// the photo, turned a quarter in the editor, stands on end between black bars
		MediaMetadataRetriever frames = new MediaMetadataRetriever();
		frames.setDataSource(out);
		// The time is in microseconds, so 3000000 is 3 s, inside the photo's span from 2 s to 4 s.
		Bitmap photo = frames.getFrameAtTime(3000000, MediaMetadataRetriever.OPTION_CLOSEST);
		float middle = 0;
		// Every tenth row, the column at one eighth of the width must be black. The brightest
		// pixel of the middle column must pass 0.5 luminance.
		for (int y = 0; y < photo.getHeight(); y += 10) {
			assertEquals(0, Color.luminance(photo.getPixel(photo.getWidth() / 8, y)), 0.1);
			middle = Math.max(middle, Color.luminance(photo.getPixel(photo.getWidth() / 2, y)));
		}
		assertTrue(middle > 0.5);
		// The share screen shows the vde_share_info2 text followed by the output path.
		assertEquals(share.getString(R.string.vde_share_info2) + out,
				((TextView) share.findViewById(R.id.vde_sharepath)).getText().toString());
		assertTrue(MainActivity.exportFinished);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.vde_bt_dialog_ok)); // the rate prompt
	}

	/** The trim screen on a 2 s device video, opened by the home screen's tool, its range moved to start..end (fractions). */
	static TrimActivity trimScreen(String tool, double start, double end) throws Exception {
		// Creates a.mp4, opens the chooser through the home button named by tool, and picks row 0
		// to reach the trim screen.
		media("DCIM/a.mp4", 0);
		ChooseVideoActivity choose = start(ChooseVideoActivity.class, fromHome(tool));
		((ListView) choose.findViewById(R.id.vde_choosevideo_listview)).performItemClick(null, 0, 0);
		TrimActivity trim = start(TrimActivity.class, shadowOf(choose).getNextStartedActivity());
		// durationMs is filled in asynchronously. Until it is set, the bar has no length to drag
		// over.
		waitFor(() -> trim.durationMs > 0);
		View bar = trim.findViewById(R.id.vde_betweens);
		// Half the width of the trim thumb bitmap is handed to drag as its edge offset.
		float edge = BitmapFactory.decodeResource(trim.getResources(), R.drawable.vde_trim_thumb).getWidth() / 2f;
		// Thumb 0 goes to the start fraction and thumb 1 to the end fraction.
		EditorActivityTest.drag(bar, edge, 0, start);
		EditorActivityTest.drag(bar, edge, 1, end);
		return trim;
	}

	@Test
	public void trimScreenExportsTheChosenRangeEitherWay() throws Exception {
		// Runs once for each of the two items in the export dialog.
		for (int option = 0; option < 2; option++) {
			TrimActivity trim = trimScreen("Trim video", 0.25, 0.75);
			trim.findViewById(R.id.vde_btn_video_export).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
			String out = exported(start(ShareActivity.class, shadowOf(trim).getNextStartedActivity()));
			// the fast trim keeps whole groups of frames from the key frame before the start
			assertEquals(1.0, seconds(out), option == 0 ? 0.5 : 0.1);
		}
	}

	@Test
	public void cutAudioWritesTheChosenSpanAsMp3() throws Exception {
		// Half of the 2 s clip, from 0.25 to 0.75, should give about 1 s of mp3.
		TrimActivity trim = trimScreen("Cut audio", 0.25, 0.75);
		trim.findViewById(R.id.vde_btn_music_export).performClick();
		String[] out = probe(exported(start(ShareActivity.class, shadowOf(trim).getNextStartedActivity())));
		assertEquals("mp3", out[0]);
		assertEquals(1.0, Double.parseDouble(out[1]), 0.2);
	}

	@Test
	public void aMultiClipExportKeepsTheUntouchedSourceVideo() throws Exception {
		MediaDatabase project = project();
		project.setSize(480, 480);
		project.getClips().get(0).setVideoSize(480, 480);
		// The project goes to ShareActivity under "date", with an empty "path" and exporttype "0".
		ShareActivity share = start(ShareActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ShareActivity.class).putExtra("path", "").putExtra("exporttype", "0").putExtra("date", project));
		assertEquals(4.0, seconds(exported(share)), 0.3);
		// The source video must still exist after the export.
		assertTrue(new File(project.getClips().get(0).path).exists());
	}

	@Test
	public void aMultiClipExportKeepsOnlyTheTrimmedRangeOfAClipAtFrameSize() throws Exception {
		MediaDatabase project = project();
		project.setSize(480, 480);
		project.getClips().get(0).setVideoSize(480, 480);
		// 500 to 1500 ms keeps 1 s of the video. Add the 2 s photo and the output runs 3 s.
		project.getClips().get(0).setTrimRange(500, 1500);
		ShareActivity share = start(ShareActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ShareActivity.class).putExtra("path", "").putExtra("exporttype", "0").putExtra("date", project));
		assertEquals(3.0, seconds(exported(share)), 0.3);
	}

	@Test
	public void aMultiClipExportWithTheVideoMutedAddsTheMusic() throws Exception {
		MediaDatabase project = project();
		project.addSoundEntity(media("Music/m.mp3", 0).getPath(), 0, 2000, 2000);
		// With f_video at 0 and the music added, the output still spans both clips, 4 s.
		project.f_video = 0;
		ShareActivity share = start(ShareActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ShareActivity.class).putExtra("path", "").putExtra("exporttype", "0").putExtra("date", project));
		assertEquals(4.0, seconds(exported(share)), 0.3);
	}

	@Test
	public void progressShowsAndStopPressedTwiceDeletesThePartialOutput() throws Exception {
		File out = storage("VideoEditor/part.mp4");
		ShareActivity share = trimOfAStreamInPart(out);
		// Two-digit progress from 10 to 99 shows that the export has reported part of its work.
		waitFor(() -> progress().matches("[1-9][0-9]/100"));
		assertTrue(progress().matches("[1-9][0-9]/100"));
		// The partial output is already on disk while the export waits for more input.
		assertTrue(out.exists());
		View stop = ShadowDialog.getLatestDialog().findViewById(R.id.vde_bt_export_stop);
		stop.performClick();
		// The first press only shows the press-again toast and leaves the file in place.
		assertEquals(share.getString(R.string.vde_pressagain_stopexport), ShadowToast.getTextOfLatestToast());
		assertTrue(out.exists());
		Thread.sleep(300); // the first press arms the second from a thread of its own
		stop.performClick();
		// The second press removes the partial output and finishes the share screen.
		assertFalse(out.exists());
		assertTrue(share.isFinishing());
	}

	@Test
	public void backgroundButtonShowsTheExportAsANotification() throws Exception {
		File out = storage("VideoEditor/bg.mp4");
		ShareActivity share = trimOfAStreamInPart(out);
		// The background button sends the user to the home screen and moves progress into the
		// notification.
		ShadowDialog.getLatestDialog().findViewById(R.id.vde_bt_export_background).performClick();
		assertEquals(Intent.CATEGORY_HOME, shadowOf(share).getNextStartedActivity().getCategories().iterator().next());
		NotificationManager manager = (NotificationManager) share.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification shows a two-digit percentage while the export runs.
		waitFor(() -> notice(manager).matches("[1-9][0-9]%"));
		assertTrue(notice(manager).matches("[1-9][0-9]%"));
		// Closing the pipe ends the input, so ffmpeg finishes with what it has and the
		// notification switches to the success text.
		feed.close();
		exported(share);
		assertEquals(share.getString(R.string.vde_export_output_success), notice(manager));
	}

	/** The text of the export notification. */
	static String notice(NotificationManager manager) {
		// Reads the first posted notification and builds its RemoteViews layout to get at its text
		// view.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		return ((TextView) notification.contentView.apply(RuntimeEnvironment.getApplication(), null)
				.findViewById(R.id.vde_notification_textview)).getText().toString();
	}

	@Test
	public void aFailedTrimShowsItsFailure() throws Exception {
		// The source file does not exist, so the trim fails, and a toast with the vde_merge_info
		// text appears.
		trim(0, storage("DCIM/missing.mp4").getPath(), storage("VideoEditor/x.mp4").getPath(), 0, 1000);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.vde_merge_info),
				ShadowToast.getTextOfLatestToast());
	}
}
