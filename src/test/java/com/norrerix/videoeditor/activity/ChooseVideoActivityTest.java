/*
 * Tests the video picker that the home tools open, against two files placed before each test.
 * Default order is newest first. The tests cover handing the tapped or browsed video to the next
 * screen, the sort menu, the long-press action dialog (play, share, delete, rename, details) and
 * refusing a blank rename. Each test relies on the newer file being at row 0 until the order or
 * the files change.
 */
package com.norrerix.videoeditor.activity;

import static com.norrerix.videoeditor.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;

import com.blueapp.appvideoeditor.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChooseVideoActivityTest {
	File older, newer;

	@Before
	public void videos() throws Exception {
		// The second argument orders the files by age: Z_new's is larger, so it is row 0 in the
		// default newest-first list, and the older file sits one folder deeper.
		older = media("DCIM/Camera/a_old.mp4", 1000000000L);
		newer = media("DCIM/Z_new.mp4", 2000000000L);
	}

	private static ListView list(ChooseVideoActivity screen) {
		return (ListView) screen.findViewById(R.id.vde_choosevideo_listview);
	}

	@Test
	public void eachHomeToolOpensTheTappedDeviceVideo() throws Exception {
		// Each row pairs a home label with the screen it must open; Trim video and Cut audio both
		// reach TrimActivity and differ only in the trimaudio extra.
		Object[][] tools = {{"Trim video", TrimActivity.class}, {"Cut audio", TrimActivity.class},
				{"Screenshot", ScreenshotActivity.class}, {"Share video", ShareActivity.class}};
		for (Object[] tool : tools) {
			ChooseVideoActivity screen = start(ChooseVideoActivity.class, fromHome((String) tool[0]));
			// Two rows means the older file inside DCIM/Camera is found as well as the one
			// directly in DCIM.
			assertEquals(2, list(screen).getAdapter().getCount());
			list(screen).performItemClick(null, 0, 0);
			Intent next = shadowOf(screen).getNextStartedActivity();
			assertEquals(((Class<?>) tool[1]).getName(), next.getComponent().getClassName());
			// ShareActivity takes one path extra; the other screens take a playlist whose first
			// entry is the chosen video.
			String path = tool[1] == ShareActivity.class ? next.getStringExtra("path")
					: next.getStringArrayListExtra("playlist").get(0);
			assertEquals(newer.getPath(), path);
			assertEquals(tool[0].equals("Cut audio") ? 1 : 0, next.getIntExtra("trimaudio", 0));
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void chooseButtonBrowsesStorageForAVideo() throws Exception {
		ChooseVideoActivity screen = start(ChooseVideoActivity.class, fromHome("Trim video"));
		screen.findViewById(R.id.vde_bt_choose).performClick();
		Intent browse = shadowOf(screen).getNextStartedActivity();
		// Robolectric does not run started activities by itself, so the browse intent is started
		// by hand as the file manager.
		TrimFileManager files = start(TrimFileManager.class, browse);
		ListView rows = (ListView) files.findViewById(R.id.vde_media_list);
		rows.performItemClick(null, 0, 0); // the DCIM folder
		rows.performItemClick(null, 1, 1); // Z_new.mp4, after the Camera folder
		// Delivers the file manager's result to the picker as the system would, which makes the
		// picker open TrimActivity.
		shadowOf(screen).receiveResult(browse, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		Intent trim = shadowOf(screen).getNextStartedActivity();
		assertEquals(TrimActivity.class.getName(), trim.getComponent().getClassName());
		assertEquals(newer.getPath(), trim.getStringExtra("path"));
	}

	@Test
	public void sortMenuOrdersByNameIgnoringCaseOrNewestFirst() throws Exception {
		ChooseVideoActivity screen = start(ChooseVideoActivity.class, fromHome("Trim video"));
		assertTrue(screen.getActionBar().isShowing()); // its overflow holds the sort menu
		assertEquals("Z_new.mp4", rowText(list(screen), 0, R.id.vde_itemText));
		// Menu item 1 sorts by name ignoring case: a_old comes first, though in plain character
		// order 'Z' (90) sorts before 'a' (97).
		shadowOf(screen).clickMenuItem(1);
		assertEquals("a_old.mp4", rowText(list(screen), 0, R.id.vde_itemText));
		shadowOf(screen).clickMenuItem(2);
		assertEquals("Z_new.mp4", rowText(list(screen), 0, R.id.vde_itemText));
	}

	private static void longPress(ChooseVideoActivity screen, int position, int action) {
		// Calls the long-press listener directly and then taps an entry of the action dialog by
		// index: 0 plays, 1 shares, 2 deletes, 3 renames, 4 shows details.
		list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), null, position, position);
		ListView actions = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.vde_export_share_listview);
		actions.performItemClick(null, action, action);
		idle();
	}

	@Test
	public void longPressPlaysSharesShowsRenamesAndDeletesTheVideo() throws Exception {
		ChooseVideoActivity screen = start(ChooseVideoActivity.class, fromHome("Trim video"));
		longPress(screen, 0, 0);
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("file://" + newer.getPath(), play.getDataString());
		longPress(screen, 0, 1);
		assertEquals(newer.getPath(), shadowOf(screen).getNextStartedActivity().getStringExtra("path"));
		longPress(screen, 0, 4);
		String details = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
		assertTrue(details.contains("Z_new.mp4") && details.contains(newer.getPath()));

		// The name is typed without an extension; the file keeps .mp4 and the row shows the bare
		// name.
		longPress(screen, 0, 3);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.vde_fileNameTv)).setText("holiday");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		File renamed = new File(newer.getParent(), "holiday.mp4");
		assertTrue(renamed.exists() && !newer.exists());
		assertEquals("holiday", rowText(list(screen), 0, R.id.vde_itemText));

		// The renamed newer file stays at row 0, so the older one is row 1.
		longPress(screen, 1, 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion refreshes the list later, so the row count is polled.
		waitFor(() -> list(screen).getAdapter().getCount() == 1);
		assertFalse(older.exists());
		assertEquals("holiday", rowText(list(screen), 0, R.id.vde_itemText));
	}

	@Test
	public void aLongPressOnARowOnlyShowsItsActions() throws Exception {
		ChooseVideoActivity screen = start(ChooseVideoActivity.class, fromHome("Trim video"));
		View row = list(screen).getChildAt(0);
		float x = row.getWidth() / 2f, y = row.getHeight() / 2f;
		// A real touch: press, hold past the long-press timeout, release. The release must not
		// also count as a tap, so no screen is started and the picker stays open.
		list(screen).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the main looper twice the timeout lets the queued long-press check fire.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2, java.util.concurrent.TimeUnit.MILLISECONDS);
		list(screen).dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void renameRefusesAnEmptyName() throws Exception {
		ChooseVideoActivity screen = start(ChooseVideoActivity.class, fromHome("Trim video"));
		longPress(screen, 0, 3);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.vde_fileNameTv)).setText("  ");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(newer.exists());
		assertEquals(screen.getString(R.string.vde_input_cannot_empty), ShadowToast.getTextOfLatestToast());
	}
}
