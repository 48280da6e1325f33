/*
 * Drives ExportActivity, the "My outputs" screen opened from the home screen, over files that the
 * tests create under VideoEditor/. The title's popup switches between groups 0 videos, 1 pictures
 * and 2 audio, and options menu items re-sort the group shown. Tapping a row opens a dialog whose
 * action list shares, opens, deletes or renames the file. The helpers show, list, name, tap and
 * filter wrap these steps, and idle or poll the main looper wherever the screen finishes its work
 * later.
 */
package com.norrerix.videoeditor.activity;

import static com.norrerix.videoeditor.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.cache.PictureUrlCache;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

	/** Videos, Pictures or Audio, from the title's popup. */
	private static void show(ExportActivity screen, int group) {
		screen.findViewById(R.id.vde_fm_export_title).performClick();
		// The popup opened by the title click is fetched from the application shadow, because the
		// screen keeps no handle the test can reach.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) popup.getContentView().findViewById(R.id.vde_listView)).performItemClick(null, group, group);
		// Lets the list reload for the new group before rows are read.
		idle();
	}

	private static ListView list(ExportActivity screen) {
		return (ListView) screen.findViewById(R.id.vde_export_listview);
	}

	private static String name(ExportActivity screen, int row) {
		// Reads the vde_itemText label of the given row.
		return rowText(list(screen), row, R.id.vde_itemText);
	}

	@Test
	public void listsTheOutputVideosPicturesAndAudioAndSortsThem() throws Exception {
		// Two files per group, with different second arguments, so the default order and each menu
		// sort can be told apart by which name comes first.
		media("VideoEditor/b.mp4", 1000000000L);
		media("VideoEditor/a.mp4", 2000000000L);
		File older = media("VideoEditor/a.jpg", 1000000000L);
		File newer = media("VideoEditor/b.jpg", 2000000000L);
		media("VideoEditor/x.mp3", 1000000000L);
		media("VideoEditor/y.mp3", 2000000000L);
		ExportActivity screen = start(ExportActivity.class, fromHome("My outputs"));
		// Videos are the group shown on opening. Only the two mp4 files are counted, with a.mp4
		// first, and the empty-folder hint is GONE.
		assertEquals("a.mp4", name(screen, 0));
		assertEquals(2, list(screen).getCount());
		assertEquals(View.GONE, screen.findViewById(R.id.vde_tx_export_info).getVisibility());

		show(screen, 1);
		assertEquals("Pictures", ((TextView) screen.findViewById(R.id.vde_tx_export_title)).getText().toString());
		assertEquals("b.jpg", name(screen, 0));
		// Menu item 1 puts a.jpg first in place of b.jpg. For audio, item 1 gives x.mp3 first and
		// item 2 brings y.mp3 back to the top.
		shadowOf(screen).clickMenuItem(1);
		assertEquals("a.jpg", name(screen, 0));
		assertEquals(2, list(screen).getCount());
		// picture thumbnails are made once and kept in the picture cache on the storage
		waitFor(() -> PictureUrlCache.getPictureUrl(older.getPath()) != null
				&& PictureUrlCache.getPictureUrl(newer.getPath()) != null);
		// The cached thumbnail must lie under external storage and have content.
		File cached = new File(PictureUrlCache.getPictureUrl(older.getPath()));
		assertTrue(cached.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertTrue(cached.length() > 0);
		// Thumbnails load off the main thread, so the test polls until row 0's image has a
		// drawable.
		final ImageView thumbnail = (ImageView) list(screen).getChildAt(0).findViewById(R.id.vde_itemImage);
		waitFor(() -> thumbnail.getDrawable() != null);
		assertNotNull(thumbnail.getDrawable());

		show(screen, 2);
		assertEquals("y.mp3", name(screen, 0));
		shadowOf(screen).clickMenuItem(1);
		assertEquals("x.mp3", name(screen, 0));
		shadowOf(screen).clickMenuItem(2);
		assertEquals("y.mp3", name(screen, 0));
	}

	@Test
	public void anEmptyOutputFolderShowsEachGroupsHint() throws Exception {
		ExportActivity screen = start(ExportActivity.class, fromHome("My outputs"));
		TextView hint = (TextView) screen.findViewById(R.id.vde_tx_export_info);
		int[] hints = {R.string.vde_outputpath_info1, R.string.vde_outputpath_info2, R.string.vde_outputpath_info3};
		// Walks the groups from 2 down to 0, so that group 0 is also checked after switching away
		// from it. Each hint text must match the string at the group's index.
		for (int group = 2; group >= 0; group--) {
			show(screen, group);
			assertEquals(View.VISIBLE, hint.getVisibility());
			assertEquals(screen.getString(hints[group]), hint.getText().toString());
			assertEquals(0, list(screen).getCount());
		}
	}

	/**
	 * A row click opens the action dialog, and action indices seen in these tests are: 0 opens the
	 * file by MIME type, 1 shares a video, 2 deletes after a confirm, and 3 renames.
	 */
	private static void tap(ExportActivity screen, int row, int action) {
		list(screen).performItemClick(null, row, row);
		ListView actions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.vde_export_share_listview);
		actions.performItemClick(null, action, action);
		idle();
	}

	@Test
	public void rowsOfferTheFileActionsOfTheirKind() throws Exception {
		File video = media("VideoEditor/v.mp4", 0);
		// p1.jpg sorts above p2.jpg, so row 0 of the pictures is the file deleted below.
		File picture = media("VideoEditor/p1.jpg", 2000000000L);
		File kept = media("VideoEditor/p2.jpg", 1000000000L);
		File song = media("VideoEditor/s.mp3", 0);
		ExportActivity screen = start(ExportActivity.class, fromHome("My outputs"));
		// Share on the only video starts ShareActivity with the file's path as "path".
		tap(screen, 0, 1);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(video.getPath(), share.getStringExtra("path"));

		show(screen, 1);
		tap(screen, 0, 0);
		assertEquals("image/*", shadowOf(screen).getNextStartedActivity().getType());
		tap(screen, 0, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list(screen).getCount() == 1);
		assertFalse(picture.exists());
		assertEquals("p2.jpg", name(screen, 0));
		assertTrue(kept.exists());

		show(screen, 2);
		tap(screen, 0, 0);
		assertEquals("audio/*", shadowOf(screen).getNextStartedActivity().getType());
		tap(screen, 0, 3);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.vde_fileNameTv)).setText("song.mp3");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The rename keeps the file in its folder under the new name, and the row shows the new
		// name.
		assertTrue(new File(song.getParent(), "song.mp3").exists() && !song.exists());
		assertEquals("song.mp3", name(screen, 0));
	}

	@Test
	public void renamingToTheNameOfAnotherOutputKeepsBothFiles() throws Exception {
		File song = media("VideoEditor/s.mp3", 0);
		File other = media("VideoEditor/t.mp3", 1000000000L);
		ExportActivity screen = start(ExportActivity.class, fromHome("My outputs"));
		show(screen, 2);
		// t.mp3 sorts first here, so row 1 is s.mp3, the file being renamed.
		tap(screen, 1, 3);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.vde_fileNameTv)).setText("t");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(song.exists() && other.exists());
		assertEquals(screen.getString(R.string.vde_rename_fail), ShadowToast.getTextOfLatestToast());
		assertEquals("s.mp3", name(screen, 1));
	}

	/** Filters the screen's list as its adapter offers; gives the rows found. */
	private static int filter(ExportActivity screen, String prefix) throws Exception {
		// Starts at -1 until the filter's listener reports its count. The filter completes
		// asynchronously, so the test polls for a count of zero or more.
		AtomicInteger found = new AtomicInteger(-1);
		screen.adapter.getFilter().filter(prefix, found::set);
		waitFor(() -> found.get() >= 0);
		return found.get();
	}

	@Test
	public void aFilterFindsEachFileOnceInTheGroupShown() throws Exception {
		media("VideoEditor/trip one.mp4", 0); // "one" begins a word of both its path and its name
		media("VideoEditor/song.mp3", 0);
		ExportActivity screen = start(ExportActivity.class, fromHome("My outputs"));
		// A single row is found even though the word matches in both the path and the name.
		assertEquals(1, filter(screen, "one"));
		show(screen, 2);
		// With the audio group shown, only song.mp3 matches.
		assertEquals(1, filter(screen, "song"));
		assertEquals("song.mp3", name(screen, 0));
	}
}
