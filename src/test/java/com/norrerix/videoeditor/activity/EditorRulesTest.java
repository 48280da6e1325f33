/*
 * Runs EditorActivity under Robolectric on the three-clip project that open() builds before each
 * test, and checks mode switching, trim arithmetic, text fitting and photo durations. Each test
 * works on the editor open() started, and reads package-visible editor state such as mediaPlayer,
 * pendingSeekOffset, currentClip and durationTarget directly. assertShown compares view visibility
 * for a set of ids. addText drives the font-size bar and then the text dialog, so any test that
 * calls it needs the text tools on screen first.
 */
package com.norrerix.videoeditor.activity;

import static com.norrerix.videoeditor.activity.EditorActivityTest.photoDialog;
import static com.norrerix.videoeditor.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;
import com.norrerix.videoeditor.tool.TrimRangeSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.TextEntity;

/**
 * The editor's rules, on a project of a photo, a 2 s video and a photo as the chooser hands it over.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {
	/**
	 * Kept so that aTextMustFitThePicture can build a second editor from the same project extra.
	 */
	Intent intent;
	EditorActivity editor;

	@Before
	public void open() throws Exception {
		MediaDatabase project = new MediaDatabase(VideoEditorApplication.getVideoDirectory(),
				VideoEditorApplication.getWorkspaceDirectory());
		// The order is photo, video, photo. Index 1 is the video that the trim test taps, and
		// indices 0 and 2 are the photos that photoDialog opens.
		for (String name : new String[] {"DCIM/p.jpg", "DCIM/v.mp4", "DCIM/q.jpg"}) {
			project.addClip(media(name, 0).getPath());
		}
		// The editor receives its project as a serializable extra under this key.
		intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class).putExtra("serializableImgData", project);
		editor = start(EditorActivity.class, intent);
	}

	/**
	 * Each id must be VISIBLE exactly when shown is true, so INVISIBLE and GONE both count as
	 * hidden.
	 */
	void assertShown(boolean shown, int... ids) {
		for (int id : ids) {
			assertEquals(shown, editor.findViewById(id).getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void switchModeShowsTheToolsOfEachMode() {
		int[] main = {R.id.vde_fm_title_editor, R.id.vde_ln_seekbar, R.id.vde_hs_listview, R.id.vde_bt_add_img};
		int[] text = {R.id.vde_fm_title_text, R.id.vde_ln_bottom_text, R.id.vde_ln_editor_color};
		int[] trim = {R.id.vde_fm_title_trim, R.id.vde_ln_bottom_trim};
		// Mode 1 brings up the text tools and pauses the player. Mode 2 brings up the trim tools,
		// and mode 4 brings back the main tools and hides the other two sets.
		editor.switchMode(1);
		assertFalse(editor.mediaPlayer.isPlaying());
		assertShown(true, text);
		assertShown(false, main);
		editor.switchMode(4);
		assertShown(true, main);
		assertShown(false, text);
		editor.switchMode(2);
		assertShown(true, trim);
		assertShown(false, main);
		editor.switchMode(4);
		assertShown(false, trim);
	}

	@Test
	public void trimRangeIsTheBarsShareOfTheClipInMs() throws Exception {
		EditorActivityTest.tapClip(editor, 1);
		editor.findViewById(R.id.vde_ln_top_trim).performClick();
		// The range listener is taken by reflection from the bar's "listener" field, so the test
		// calls onRangeChanged directly with percentages rather than going through touch events.
		TrimRangeSeekBar.TrimRangeListener<?> bar = ReflectionHelpers.getField(editor.findViewById(R.id.vde_betweens), "listener");
		// The clip length in ms that the bar's percentages scale. For example, a length of 2000
		// turns 25f into 500 and 60f into 1200.
		int length = editor.mediaDuration;
		// only the end under the thumb that moved (0 the start, 1 the end) changes
		bar.onRangeChanged(25f, 60f, 0);
		assertEquals(length / 4, editor.pendingSeekOffset);
		assertEquals(length, editor.pendingSeekPosition);
		// Only thumb 1 moved here, so the 50f start value is ignored and the offset stays at a
		// quarter.
		bar.onRangeChanged(50f, 60f, 1);
		assertEquals(length / 4, editor.pendingSeekOffset);
		// OK commits the pending range to the clip: a quarter of the length from the first call,
		// and 60 % of it from the second, so 500 and 1200 for a 2000 ms clip.
		editor.findViewById(R.id.vde_btn_trim_ok).performClick();
		assertEquals(length / 4, editor.currentClip.getTrimStart());
		assertEquals(length * 3 / 5, editor.currentClip.getTrimEnd());
	}

	/**
	 * Sets the font size and adds one text through the add button's dialog. The text goes to
	 * editor.currentClip.
	 */
	void addText(String title, int size) {
		SeekBar sizes = (SeekBar) editor.findViewById(R.id.vde_font_seekBar);
		sizes.setProgress(size);
		// setProgress never calls onStopTrackingTouch, so the test fires it by hand for the editor
		// to see the new size.
		org.robolectric.Shadows.shadowOf(sizes).getOnSeekBarChangeListener().onStopTrackingTouch(sizes);
		editor.findViewById(R.id.vde_bt_text_add).performClick();
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) input.findViewById(R.id.vde_ed_text)).setText(title);
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the positive button posted on the main looper, so the text exists
		// before the test asserts on it.
		idle();
	}

	@Test
	public void aTextMustFitThePicture() throws Exception {
		photoDialog(editor, 0).findViewById(R.id.vde_rl_set_time_11).performClick();
		// Three lines at size 100 do not fit, so the stored size must come out below 100, and
		// checkTextInside must then report 1.
		addText("A caption\nthree lines\nhigh", 100);
		TextEntity text = editor.currentClip.getTexts().get(0);
		assertTrue(text.size < 100);
		assertEquals(1, editor.preview.checkTextInside(text));

		// before the picture is laid out there is nothing to place a text in
		editor = Robolectric.buildActivity(EditorActivity.class, intent).create().start().resume().get();
		editor.switchMode(1);
		addText("Hi", 50);
		assertEquals(1, editor.currentClip.getTexts().size());
		// The text is still counted on the clip, and the toast vde_editor_text_info2 is shown.
		assertEquals(editor.getString(R.string.vde_editor_text_info2), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void photoDurationGoesToThisPhotoOrToAll() throws Exception {
		// Read before any change, so the test can check that these clips keep their durations.
		int first = editor.mediaDatabase.getClips().get(0).duration, video = editor.mediaDatabase.getClips().get(1).duration;
		// The 2 s option in photo 2's dialog changes that photo alone.
		photoDialog(editor, 2).findViewById(R.id.vde_rl_set_time_2).performClick();
		assertEquals(2000, editor.mediaDatabase.getClips().get(2).duration);
		assertEquals(first, editor.mediaDatabase.getClips().get(0).duration);
		// A durationTarget of 0 sends the duration to every photo while the video keeps its own
		// length.
		editor.durationTarget = 0;
		editor.applyImageDuration(5000);
		assertEquals(5000, editor.mediaDatabase.getClips().get(0).duration);
		assertEquals(5000, editor.mediaDatabase.getClips().get(2).duration);
		assertEquals(video, editor.mediaDatabase.getClips().get(1).duration);
	}
}
