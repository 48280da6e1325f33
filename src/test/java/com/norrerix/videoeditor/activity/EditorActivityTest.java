package com.norrerix.videoeditor.activity;

import static com.norrerix.videoeditor.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melvetor.danmaku.player.MediaPlayerImpl;
import org.melvetor.danmaku.player.MediaPlayerImplV6;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.TextEntity;

/**
 * The editor's jobs on a project of two 2 s videos and a photo, opened as the chooser opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {
	MediaDatabase project;
	EditorActivity editor;

	@Before
	public void open() throws Exception {
		project = new MediaDatabase(VideoEditorApplication.getVideoDirectory(), VideoEditorApplication.getWorkspaceDirectory());
		for (String name : new String[] {"DCIM/a.mp4", "DCIM/b.mp4", "DCIM/c.jpg"}) {
			project.addClip(media(name, 0).getPath());
		}
		editor = start(EditorActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
				.putExtra("serializableImgData", project));
	}

	static void play(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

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
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0);
		event.offsetLocation(-at[0], -at[1]);
		view.dispatchTouchEvent(event);
	}

	/** Taps the strip's thumbnail of clip i (a tap waits out the double-tap time). */
	void tapClip(int i) {
		View strip = editor.clipListView;
		View thumb = editor.clipListView.getChildAt(i);
		float x = thumb.getLeft() + thumb.getWidth() / 2f;
		touch(strip, MotionEvent.ACTION_DOWN, x, 10);
		touch(strip, MotionEvent.ACTION_UP, x, 10);
		play(400);
	}

	/** Drags a range bar's thumb from one fraction of its track to another. */
	static void drag(View bar, float edge, double from, double to) {
		float track = bar.getWidth() - 2 * edge;
		touch(bar, MotionEvent.ACTION_DOWN, (float) (edge + from * track), bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_MOVE, (float) (edge + to * track), bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, (float) (edge + to * track), bar.getHeight() / 2f);
		idle();
	}

	MediaClip clip(int i) {
		return editor.mediaDatabase.getClips().get(i);
	}

	/** The current photo's tools: tapping it again opens its duration dialog. */
	Dialog photoDialog() throws InterruptedException {
		tapClip(2);
		Thread.sleep(1000);
		tapClip(2);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void previewPlaysTheClipsInTurn() {
		assertSame(MediaPlayerImpl.class, editor.mediaPlayer.getClass());
		assertTrue(editor.mediaPlayer.isPlaying());
		assertEquals("00:00:02", text(R.id.vde_tx_bar_2));
		play(1000);
		assertEquals("00:00:01", text(R.id.vde_tx_bar_1));
		click(R.id.vde_img_video);
		assertFalse(editor.mediaPlayer.isPlaying());
		SeekBar bar = (SeekBar) editor.findViewById(R.id.vde_SeekBar01);
		bar.setProgress(25);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
		assertEquals(500, editor.mediaPlayer.getCurrentPosition());
		click(R.id.vde_img_video);
		assertTrue(editor.mediaPlayer.isPlaying());
		play(1600);
		assertEquals(1, editor.currentClip.index);
		play(2000);
		assertEquals(2, editor.currentClip.index);
		assertSame(MediaPlayerImplV6.class, editor.mediaPlayer.getClass());
		assertTrue(editor.mediaPlayer.isPlaying());
		play(clip(2).duration);
		assertEquals(0, editor.currentClip.index);
		assertTrue(editor.mediaPlayer.isPlaying());
	}

	@Test
	public void stripSelectsDeletesAndAddsClips() throws Exception {
		tapClip(1);
		assertEquals(1, editor.currentClip.index);
		assertEquals(clip(1).path, project.getClips().get(1).path);
		String second = clip(1).path, photo = clip(2).path;
		// on a device the window gets focus after its first layout (the strip then finds its trash)
		editor.getWindow().getDecorView().dispatchWindowFocusChanged(true);
		View strip = editor.clipListView, thumb = editor.clipListView.getChildAt(0);
		touch(strip, MotionEvent.ACTION_DOWN, thumb.getWidth() / 2f, 10);
		play(1000);
		View trash = editor.findViewById(R.id.vde_ed_fm_delete);
		int[] s = new int[2], t = new int[2];
		strip.getLocationOnScreen(s);
		trash.getLocationOnScreen(t);
		touch(strip, MotionEvent.ACTION_MOVE, t[0] - s[0] + 10, t[1] - s[1] + 10);
		touch(strip, MotionEvent.ACTION_UP, t[0] - s[0] + 10, t[1] - s[1] + 10);
		idle();
		assertEquals(2, editor.mediaDatabase.getClips().size());
		assertEquals(second, clip(0).path);
		assertEquals(photo, clip(1).path);

		click(R.id.vde_bt_add_img);
		Intent add = shadowOf(editor).getNextStartedActivity();
		assertEquals(EditorChooseActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("output", add.getStringExtra("type"));
		MediaDatabase more = (MediaDatabase) add.getSerializableExtra("serializableImgData");
		more.addClip(media("DCIM/d.mp4", 0).getPath());
		shadowOf(editor).receiveResult(add, 4, new Intent().putExtra("serializableImgData", more));
		idle();
		assertEquals(3, editor.mediaDatabase.getClips().size());
		assertEquals(3, editor.clipAdapter.getCount());
	}

	@Test
	public void photoDurationFromAPresetOrTyped() throws Exception {
		int video = clip(0).duration;
		photoDialog().findViewById(R.id.vde_rl_set_time_4).performClick();
		assertEquals(4000, clip(2).duration);
		photoDialog().findViewById(R.id.vde_rl_set_time_7).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.vde_et_input)).setText("7");
		input.findViewById(R.id.vde_bt_dialog_ok).performClick();
		assertEquals(7000, clip(2).duration);
		assertEquals(video, clip(0).duration);
	}

	@Test
	public void trimKeepsTheRangeOnTheClip() {
		click(R.id.vde_ln_top_trim);
		assertTrue(shown(R.id.vde_ln_bottom_trim));
		View bar = editor.findViewById(R.id.vde_betweens);
		float edge = BitmapFactory.decodeResource(editor.getResources(), R.drawable.vde_trim_thumb).getWidth() / 2f;
		drag(bar, edge, 0, 0.25);
		drag(bar, edge, 1, 0.75);
		assertEquals("00:00:01", text(R.id.vde_tx_trim_2));
		click(R.id.vde_btn_trim_ok);
		assertFalse(shown(R.id.vde_ln_bottom_trim));
		assertEquals(500, clip(0).getTrimStart(), 20);
		assertEquals(1500, clip(0).getTrimEnd(), 20);
		click(R.id.vde_img_video);
		play(300);
		assertEquals(1, editor.currentClip.index);
	}
}
