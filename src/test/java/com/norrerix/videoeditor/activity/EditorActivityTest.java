/*
 * Drives the editor screen under Robolectric against a project of two videos and a photo, which
 * the setup builds through the chooser screen just as a user would from the home screen. Each test
 * acts only through views, dispatched touch events, dialogs and key events, then checks the
 * project's clips, the player in use and which panels are visible. The helpers below turn
 * view-relative points into MotionEvents and advance the main looper, so that playback time passes
 * in place of real time. open runs before every test and builds fresh controller and editor
 * fields, so no test depends on another.
 */
package com.norrerix.videoeditor.activity;

import static com.norrerix.videoeditor.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvetor.danmaku.player.ImagePlayer;
import org.melvetor.danmaku.player.MediaPlayerImpl;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.TextEntity;

/**
 * The editor's jobs on a new project of two 2 s videos and a photo, made from the home screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
	/**
	 * Kept beside the activity so a test can drive the lifecycle itself, as the music test does
	 * with pause, stop and restart.
	 */
	ActivityController<EditorActivity> controller;
	EditorActivity editor;

	/** Home, New project: the two videos from the list, the photo from the storage browser, then Choose. */
	@Before
	public void open() throws Exception {
		File[] picked = {media("DCIM/a.mp4", 1000), media("DCIM/b.mp4", 2000)};
		File photo = media("DCIM/c.jpg", 3000);
		EditorChooseActivity chooser = start(EditorChooseActivity.class, fromHome("New project"));
		final ListView videos = (ListView) chooser.findViewById(R.id.vde_choosevideo_listview);
		// The list fills asynchronously; a count above two means row 0 plus at least both picked
		// videos are in.
		waitFor(() -> videos.getAdapter().getCount() > 2);
		for (File video : picked) {
			// Row 0 is skipped because it opens the storage browser; each later item is a map
			// whose "path" is matched, so a.mp4 is selected before b.mp4 and keeps that order in
			// the project.
			for (int i = 1; i < videos.getAdapter().getCount(); i++) {
				if (video.getPath().equals(((java.util.Map<?, ?>) videos.getAdapter().getItem(i)).get("path"))) {
					videos.performItemClick(null, i, i);
				}
			}
		}
		// Row 0 starts the browser, and its intent is answered with RESULT_OK and the photo under
		// "file", so the photo joins after both videos.
		videos.performItemClick(null, 0, 0);
		shadowOf(chooser).receiveResult(shadowOf(chooser).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("file", photo.getPath()));
		chooser.findViewById(R.id.vde_bt_choose).performClick();
		// The intent the chooser started on Choose is what builds the editor, so it receives
		// exactly the project chosen above.
		controller = Robolectric.buildActivity(EditorActivity.class, shadowOf(chooser).getNextStartedActivity()).setup();
		editor = controller.get();
		idle();
	}

	/**
	 * Runs every task due within ms of looper time; the tests use this as elapsed playback time.
	 */
	static void play(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * Idles after the click so posted UI work has finished before anything is asserted.
	 */
	void click(int id) {
		editor.findViewById(id).performClick();
		idle();
	}

	String text(int id) {
		return ((TextView) editor.findViewById(id)).getText().toString();
	}

	boolean shown(int id) {
		return editor.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Touches a view at x,y of its own, with the screen position as the raw one. */
	static void touch(View view, int action, float x, float y) {
		// MotionEvent.obtain gets screen coordinates, and offsetLocation then shifts only x and y
		// back, so the raw values stay on screen. Example: a view at (100, 50) touched at x 10
		// gets raw x 110 and local x 10.
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0);
		event.offsetLocation(-at[0], -at[1]);
		view.dispatchTouchEvent(event);
	}

	/** Taps the strip's thumbnail of clip i (a tap waits out the double-tap time). */
	static void tapClip(EditorActivity editor, int i) {
		View strip = editor.clipListView;
		View thumb = editor.clipListView.getChildAt(i);
		// The child's left is relative to the strip, so x is the thumbnail's centre in the strip's
		// own coordinates; y 10 lies inside the strip.
		float x = thumb.getLeft() + thumb.getWidth() / 2f;
		touch(strip, MotionEvent.ACTION_DOWN, x, 10);
		touch(strip, MotionEvent.ACTION_UP, x, 10);
		// 400 ms outlasts the double-tap wait, so the tap is confirmed as a single tap before the
		// next step.
		play(400);
	}

	/** Drags a range bar's thumb from one fraction of its track to another. */
	static void drag(View bar, float edge, double from, double to) {
		// The thumb cannot centre closer than edge to either end, so fractions map onto the width
		// left between them. Example: width 500 and edge 20 give a 460 track, and 0.25 lands at
		// 135.
		float track = bar.getWidth() - 2 * edge;
		touch(bar, MotionEvent.ACTION_DOWN, (float) (edge + from * track), bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_MOVE, (float) (edge + to * track), bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, (float) (edge + to * track), bar.getHeight() / 2f);
		idle();
	}

	MediaClip clip(int i) {
		return editor.mediaDatabase.getClips().get(i);
	}

	/** Tapping the current photo again opens its dialog (a second tap within 1 s is ignored). */
	static Dialog photoDialog(EditorActivity editor, int i) throws InterruptedException {
		tapClip(editor, i);
		// Thread.sleep lets real time pass, which looper idling does not, so the second tap falls
		// outside the one-second guard.
		Thread.sleep(1000);
		tapClip(editor, i);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void previewPlaysTheClipsInTurn() {
		assertSame(MediaPlayerImpl.class, editor.mediaPlayer.getClass());
		assertTrue(editor.mediaPlayer.isPlaying());
		// The first clip's length of 2 s shows at once.
		assertEquals("00:00:02", text(R.id.vde_tx_bar_2));
		play(1000);
		assertEquals("00:00:01", text(R.id.vde_tx_bar_1));
		click(R.id.vde_img_video);
		assertFalse(editor.mediaPlayer.isPlaying());
		SeekBar bar = (SeekBar) editor.findViewById(R.id.vde_SeekBar01);
		// Progress 25 must seek to 500 ms of the 2000 ms clip, a quarter of it.
		bar.setProgress(25);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
		assertEquals(500, editor.mediaPlayer.getCurrentPosition());
		click(R.id.vde_img_video);
		assertTrue(editor.mediaPlayer.isPlaying());
		// From 500 ms the clip has 1500 ms left, so 1600 ms carries playback into clip 1.
		play(1600);
		assertEquals(1, editor.currentClip.index);
		play(2000);
		assertEquals(2, editor.currentClip.index);
		assertSame(ImagePlayer.class, editor.mediaPlayer.getClass());
		assertTrue(editor.mediaPlayer.isPlaying());
		// Once the photo's whole duration has played, playback wraps to clip 0 and keeps playing.
		play(clip(2).duration);
		assertEquals(0, editor.currentClip.index);
		assertTrue(editor.mediaPlayer.isPlaying());
	}

	/** Long-presses thumbnail i of the strip and drops it on the trash. */
	void dropInTrash(int i) {
		View strip = editor.clipListView, thumb = editor.clipListView.getChildAt(i);
		touch(strip, MotionEvent.ACTION_DOWN, thumb.getLeft() + thumb.getWidth() / 2f, 10);
		// Holding for 1000 ms of looper time turns the press into a long press, which starts the
		// drag.
		play(1000);
		View trash = editor.findViewById(R.id.vde_ed_fm_delete);
		int[] s = new int[2], t = new int[2];
		strip.getLocationOnScreen(s);
		trash.getLocationOnScreen(t);
		// The trash's screen point is converted into strip coordinates and aimed 10 px inside it.
		// Example: strip at (0, 800) and trash at (300, 100) give a move to (310, -690).
		touch(strip, MotionEvent.ACTION_MOVE, t[0] - s[0] + 10, t[1] - s[1] + 10);
		touch(strip, MotionEvent.ACTION_UP, t[0] - s[0] + 10, t[1] - s[1] + 10);
		idle();
	}

	@Test
	public void stripSelectsDeletesAndAddsClips() throws Exception {
		tapClip(editor, 1);
		assertEquals(1, editor.currentClip.index);
		assertTrue(editor.mediaPlayer.isPlaying());
		String second = clip(1).path, photo = clip(2).path;
		// on a device the window gets focus after its first layout (the strip then finds its trash)
		editor.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		dropInTrash(0);
		assertEquals(2, editor.mediaDatabase.getClips().size());
		assertEquals(second, clip(0).path);
		assertEquals(photo, clip(1).path);
		// the shown clip moved a slot to the left, and its highlight with it
		assertEquals(0, editor.mediaDatabase.getCurrentClipIndex());
		assertEquals(0, editor.clipAdapter.selectedPosition);
		assertEquals(second, editor.currentClip.path);
		// The clip now at slot 0 is the one being shown, so deleting it moves playback onto the
		// photo and its image player.
		dropInTrash(0);
		assertEquals(photo, editor.currentClip.path);
		assertSame(ImagePlayer.class, editor.mediaPlayer.getClass());

		click(R.id.vde_bt_add_img);
		Intent add = shadowOf(editor).getNextStartedActivity();
		assertEquals(EditorChooseActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("output", add.getStringExtra("type"));
		// The add screen is opened in "output" mode, and the result it returns on back is code 4,
		// which is handed to the editor as its activity result.
		EditorChooseActivity chooser = start(EditorChooseActivity.class, add);
		final ListView videos = (ListView) chooser.findViewById(R.id.vde_choosevideo_listview);
		waitFor(() -> videos.getAdapter().getCount() > 1);
		videos.performItemClick(null, 1, 0);
		chooser.findViewById(R.id.vde_bt_back).performClick();
		assertEquals(4, shadowOf(chooser).getResultCode());
		shadowOf(editor).receiveResult(add, 4, shadowOf(chooser).getResultIntent());
		idle();
		assertEquals(2, editor.mediaDatabase.getClips().size());
		assertEquals(2, editor.clipAdapter.getCount());
	}

	@Test
	public void reorderingTheStripKeepsTheSelectionOnItsClip() {
		// the photo goes two slots left, before the clip that is shown
		String shown = clip(0).path;
		View strip = editor.clipListView, thumb = editor.clipListView.getChildAt(2);
		float x = thumb.getLeft() + thumb.getWidth() / 2f;
		touch(strip, MotionEvent.ACTION_DOWN, x, 10);
		play(1000);
		// A first move at the press point starts the drag from where the thumbnail is, before it
		// travels 2.25 thumbnail widths left, past both videos.
		touch(strip, MotionEvent.ACTION_MOVE, x, 10);
		touch(strip, MotionEvent.ACTION_MOVE, x - 2.25f * thumb.getWidth(), 10);
		touch(strip, MotionEvent.ACTION_UP, x - 2.25f * thumb.getWidth(), 10);
		idle();
		assertEquals(shown, clip(1).path);
		assertEquals(1, editor.clipAdapter.selectedPosition);
		assertEquals(1, editor.mediaDatabase.getCurrentClipIndex());
	}

	@Test
	public void photoDurationFromAPresetOrTyped() throws Exception {
		int video = clip(0).duration;
		// Preset 4 sets the photo to 4000 ms; the duration is kept in milliseconds.
		photoDialog(editor, 2).findViewById(R.id.vde_rl_set_time_4).performClick();
		assertEquals(4000, clip(2).duration);
		photoDialog(editor, 2).findViewById(R.id.vde_rl_set_time_7).performClick();
		// The 7 row opens a second dialog for a typed value in seconds, so "7" becomes 7000 ms.
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.vde_et_input)).setText("7");
		input.findViewById(R.id.vde_bt_dialog_ok).performClick();
		assertEquals(7000, clip(2).duration);
		// Only the photo's duration changes; the video keeps its own.
		assertEquals(video, clip(0).duration);
	}

	@Test
	public void trimKeepsTheRangeOnTheClip() {
		click(R.id.vde_ln_top_trim);
		assertTrue(shown(R.id.vde_ln_bottom_trim));
		View bar = editor.findViewById(R.id.vde_betweens);
		// Half the thumb image's width is how far each thumb's centre stays from the bar's ends.
		float edge = BitmapFactory.decodeResource(editor.getResources(), R.drawable.vde_trim_thumb).getWidth() / 2f;
		// On the 2000 ms clip, dragging the left thumb to 0.25 and the right one to 0.75 keeps 500
		// to 1500 ms.
		drag(bar, edge, 0, 0.25);
		drag(bar, edge, 1, 0.75);
		assertEquals("00:00:01", text(R.id.vde_tx_trim_2));
		click(R.id.vde_btn_trim_ok);
		assertFalse(shown(R.id.vde_ln_bottom_trim));
		assertTrue(shown(R.id.vde_ln_editor_top));
		assertEquals(500, clip(0).getTrimStart(), 20);
		assertEquals(1500, clip(0).getTrimEnd(), 20);
		// the timeline counts what is kept of the clip
		assertEquals(clip(0).getTrimEnd() - clip(0).getTrimStart() + clip(1).duration + clip(2).duration,
				editor.mediaDatabase.getTotalDuration());
		click(R.id.vde_img_video);
		// Playback starts at the trim start, so after 300 ms the position is about 500 + 300 =
		// 800.
		play(300);
		assertEquals(0, editor.currentClip.index);
		assertEquals(800, editor.mediaPlayer.getCurrentPosition(), 50);
		// Only 700 ms of the trimmed range remain, so 800 ms ends it and playback moves to clip 1.
		play(800);
		assertEquals(1, editor.currentClip.index);
	}

	@Test
	public void trimmingAgainMovesOnlyTheEndThatIsDragged() {
		View bar = editor.findViewById(R.id.vde_betweens);
		float edge = BitmapFactory.decodeResource(editor.getResources(), R.drawable.vde_trim_thumb).getWidth() / 2f;
		click(R.id.vde_ln_top_trim);
		drag(bar, edge, 0, 0.5);
		// The second trim session must reopen with this right end, which is saved to compare after
		// the left thumb alone is moved.
		drag(bar, edge, 1, 0.8317);
		click(R.id.vde_btn_trim_ok);
		int end = clip(0).getTrimEnd();
		click(R.id.vde_ln_top_trim);
		// The left thumb is picked up at 0.5, where the first trim left it, so the bar reopens
		// with the saved range.
		drag(bar, edge, 0.5, 0);
		assertEquals("00:00:00", text(R.id.vde_tx_trim_1));
		click(R.id.vde_btn_trim_ok);
		assertEquals(0, clip(0).getTrimStart());
		assertEquals(end, clip(0).getTrimEnd());
	}

	/** Draws a frame of the caption layer as its GL thread does; true when a caption was drawn. */
	boolean drawsCaption() {
		CaptionRenderer renderer = ReflectionHelpers.getField(editor.preview, "renderer");
		final boolean[] drawn = {false};
		// The proxy sets the flag only when the renderer calls glDrawArrays, so any other GL call
		// leaves it false.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
				(proxy, method, args) -> drawn[0] |= method.getName().equals("glDrawArrays"));
		renderer.onSurfaceChanged(gl, editor.preview.getWidth(), editor.preview.getHeight());
		renderer.onDrawFrame(gl);
		// The flag is cleared after the first frame, so only the second frame's draws decide the
		// result.
		drawn[0] = false;
		renderer.onDrawFrame(gl);
		return drawn[0];
	}

	/** Adds a caption to the photo through the text input dialog; gives it. */
	private TextEntity addCaption(String title) {
		click(R.id.vde_bt_text_add);
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.vde_ed_text)).setText(title);
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Takes the first caption of clip 2, so it assumes the photo had no caption before this
		// one.
		return clip(2).getTexts().get(0);
	}

	@Test
	public void captionsAreAddedTimedColouredSizedMovedAndDeleted() throws Exception {
		// Preset 11 opens the text tool on the photo rather than setting a duration.
		photoDialog(editor, 2).findViewById(R.id.vde_rl_set_time_11).performClick();
		idle();
		assertTrue(shown(R.id.vde_ln_bottom_text));
		assertSame(editor.findViewById(R.id.vde_fm_text_edit), editor.textEditView);
		SeekBar size = (SeekBar) editor.findViewById(R.id.vde_font_seekBar);
		// A size set before the caption is added is the size the new caption takes.
		size.setProgress(30);
		shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
		TextEntity text = addCaption("Hi");
		assertEquals("Hi", text.title);
		assertEquals(30, text.size);
		int length = clip(2).duration;
		// A new caption ends halfway through the photo.
		assertEquals(length / 2, text.end_time);

		float edge = BitmapFactory.decodeResource(editor.getResources(), R.drawable.vde_seek_thumb_normal).getWidth() / 2f;
		drag(editor.findViewById(R.id.vde_rsb_text), edge, 0, 0.25);
		// The range bar's quarter mark moves the start to a quarter of the photo, within 2% of its
		// length.
		assertEquals(length / 4, text.start_time, length / 50);
		((ViewGroup) editor.findViewById(R.id.vde_ln_color_sliding)).getChildAt(3).performClick();
		assertEquals(3, text.color);
		int x = text.offset_x, y = text.offset_y;
		// Pressing at the caption's own offset grabs it, so a move of (20, 10) moves its offset by
		// the same amount.
		touch(editor.preview, MotionEvent.ACTION_DOWN, x, y);
		touch(editor.preview, MotionEvent.ACTION_MOVE, x + 20, y + 10);
		touch(editor.preview, MotionEvent.ACTION_UP, x + 20, y + 10);
		assertEquals(x + 20, text.offset_x);
		assertEquals(y + 10, text.offset_y);

		click(R.id.vde_btn_text_ok);
		assertTrue(shown(R.id.vde_ln_editor_top));
		click(R.id.vde_img_video);
		play(200);
		assertTrue(drawsCaption());
		// This passes the caption's end, which was half the photo's length, so nothing is drawn
		// any more.
		play(length / 2);
		assertFalse(drawsCaption());

		photoDialog(editor, 2).findViewById(R.id.vde_rl_set_time_11).performClick();
		click(R.id.vde_bt_text_delete);
		assertTrue(clip(2).getTexts().isEmpty());
	}

	@Test
	@Config(qualifiers = "land") // a wide screen, so the picture has a margin at its left
	public void captionDraggedPastTheLeftEdgeStopsFlushWithThePhoto() throws Exception {
		photoDialog(editor, 2).findViewById(R.id.vde_rl_set_time_11).performClick();
		TextEntity text = addCaption("Hi");
		CaptionRenderer renderer = ReflectionHelpers.getField(editor.preview, "renderer");
		// The photo's left edge in the preview is the renderer's clipLeft plus offsetX.
		int left = ReflectionHelpers.<Integer>getField(renderer, "clipLeft") + ReflectionHelpers.<Integer>getField(renderer, "offsetX");
		touch(editor.preview, MotionEvent.ACTION_DOWN, text.offset_x, text.offset_y);
		touch(editor.preview, MotionEvent.ACTION_MOVE, 0, text.offset_y);
		touch(editor.preview, MotionEvent.ACTION_UP, 0, text.offset_y);
		// Dragging to x 0 stops the caption where its left edge, the centre minus half its width,
		// meets the photo's left edge.
		assertEquals(left, text.offset_x - text.text_width / 2);
	}

	@Test
	public void musicComesBackAndPlaysThroughTheAudioService() throws Exception {
		File song = media("Music/song.mp3", 0);
		AudioService service = Robolectric.setupService(AudioService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
		click(R.id.vde_ln_top_music);
		Intent pick = shadowOf(editor).getNextStartedActivity();
		// The editor is paused and stopped as it would be while the music screen covers it.
		controller.pause().stop();
		MusicActivityTo music = start(MusicActivityTo.class, pick);
		music.findViewById(R.id.vde_bt_music_set).performClick();
		Dialog split = ShadowDialog.getLatestDialog();
		((SeekBar) split.findViewById(R.id.vde_voice_seekbar)).setProgress(30);
		split.findViewById(R.id.vde_bt_dialog_ok).performClick();
		music.findViewById(R.id.vde_bt_music_ok).performClick();
		// The screen the music screen started is answered with code 3 and the song, and its own
		// result is then handed back to the editor.
		shadowOf(music).receiveResult(shadowOf(music).getNextStartedActivity(), 3,
				new Intent().putExtra("title", "song").putExtra("file", song.getPath()));
		shadowOf(editor).receiveResult(pick, shadowOf(music).getResultCode(), shadowOf(music).getResultIntent());
		assertEquals(song.getPath(), editor.mediaDatabase.getSoundEntity().path);
		// Coming back to the front is what starts the service with the song's path.
		controller.restart().start().resume();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(song.getPath(), started.getStringExtra("path"));
		service.onStartCommand(started, 0, 1); // the system starts the service before it connects
		idle();
		assertSame(service, editor.audioService);
		assertTrue(service.player.isPlaying());
		// The split seek bar was set to 30, and the song plays at volume 0.7, that is 1 - 0.3.
		assertEquals(0.7f, shadowOf(service.player).getLeftVolume(), 0.01);
		click(R.id.vde_img_video);
		assertFalse(service.player.isPlaying());
		service.onStartCommand(started, 0, 2); // a later start while paused resumes it
		assertTrue(service.player.isPlaying());
	}

	@Test
	public void rotateTurnsTheCurrentPhotoInPlace() {
		tapClip(editor, 2);
		click(R.id.vde_ln_top_rotate);
		assertEquals(3, clip(2).getRotation());
		assertTrue(clip(2).rotate_changed);
		assertSame(ImagePlayer.class, editor.mediaPlayer.getClass());
		assertTrue(editor.mediaPlayer.isPlaying());
	}

	@Test
	public void exportGoesThroughQualityAndSizeToTheShareScreen() {
		// Registers enough free blocks on external storage for the export's space check to pass.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		click(R.id.vde_btn_export);
		ShadowDialog.getLatestDialog().findViewById(R.id.vde_rl_export_quality_1).performClick();
		// After the quality row, item 1 of the list dialog picks the output size and starts the
		// share screen.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Intent share = shadowOf(editor).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("0", share.getStringExtra("exporttype"));
		// The whole project of three clips travels to the share screen under the "date" extra.
		assertEquals(3, ((MediaDatabase) share.getSerializableExtra("date")).getClips().size());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void backClosesAToolThenLeavesOnASecondPress() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		click(R.id.vde_ln_top_trim);
		// The first back closes the open trim tool and brings the strip back without leaving.
		editor.dispatchKeyEvent(back);
		assertFalse(shown(R.id.vde_ln_bottom_trim));
		assertTrue(shown(R.id.vde_hs_listview));
		editor.dispatchKeyEvent(back);
		assertFalse(editor.isFinishing());
		assertNotNull(ShadowToast.getLatestToast());
		// The third back only finishes once the flag set by the second press is true.
		waitFor(() -> editor.backPressedOnce);
		editor.dispatchKeyEvent(back);
		assertTrue(editor.isFinishing());
	}

	@Test
	public void backButtonPausesAndLeaves() {
		click(R.id.vde_bt_back);
		assertFalse(editor.mediaPlayer.isPlaying());
		assertTrue(editor.isFinishing());
	}
}
