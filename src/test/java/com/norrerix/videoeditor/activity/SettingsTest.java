/*
 * Checks the export quality and output location screens that the home buttons open. `checks`
 * builds every row of a settings list and writes "1" for a shown check mark and "0" otherwise.
 * `saved` reads an int from the default preferences, with −1 for a key that was never written. The
 * output tests switch an emulated SD card on through static fields, and `noCard` turns the flag
 * off again after each test.
 */
package com.norrerix.videoeditor.activity;

import static com.norrerix.videoeditor.activity.Screens.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** The setting screen's rows, each "1" when checked, else "0". */
	private static String checks(Activity screen, int list) {
		ListView rows = (ListView) screen.findViewById(list);
		String checks = "";
		for (int i = 0; i < rows.getCount(); i++) {
			// A fresh row is built for each position with no view to recycle, so every row is
			// read, not only laid-out children.
			View row = rows.getAdapter().getView(i, null, rows);
			checks += row.findViewById(R.id.vde_img_st_item).getVisibility() == View.VISIBLE ? "1" : "0";
		}
		return checks;
	}

	private static int saved(String key) {
		return VideoEditorApplication.getDefaultPreferences().getInt(key, -1);
	}

	@After
	public void noCard() {
		VideoEditorApplication.hasSecondaryStorage = false;
	}

	@Test
	public void exportQualityIsSavedAndShownAgain() throws Exception {
		Activity screen = start(SettingEditorActivity.class, fromHome("Export quality"));
		// The first quality row is checked by default. Tapping row 1 saves 1, and a newly opened
		// screen shows "01".
		assertEquals("10", checks(screen, R.id.vde_st_editor_listview));
		((ListView) screen.findViewById(R.id.vde_st_editor_listview)).performItemClick(null, 1, 1);
		assertEquals(1, saved("export_type"));
		assertEquals("01", checks(start(SettingEditorActivity.class, fromHome("Export quality")), R.id.vde_st_editor_listview));
	}

	@Test
	public void outputLocationIsSavedShownAgainAndGivesTheOutputFolders() throws Exception {
		// The folder `storage` creates is the parent of "card/VideoEditor/x"; with a trailing
		// slash it becomes the card's output directory.
		String card = storage("card/VideoEditor/x").getParent() + "/";
		ReflectionHelpers.setStaticField(VideoEditorApplication.class, "secondaryDirectory", card);
		VideoEditorApplication.hasSecondaryStorage = true;
		Activity screen = start(SettingPathActivity.class, fromHome("Output location"));
		// With a card present and nothing saved, the card row is checked and the video output goes
		// to the card.
		assertEquals("01", checks(screen, R.id.vde_st_path_listview));
		assertEquals(card, VideoEditorApplication.getVideoOutputDir());
		((ListView) screen.findViewById(R.id.vde_st_path_listview)).performItemClick(null, 0, 0);
		assertEquals(0, saved("output_path_type"));
		// Choosing the device row saves 0 and sends both video and audio output to the device's
		// video directory.
		assertEquals(VideoEditorApplication.getVideoDirectory(), VideoEditorApplication.getVideoOutputDir());
		assertEquals(VideoEditorApplication.getVideoDirectory(), VideoEditorApplication.getAudioOutputDir());
		assertEquals("10", checks(start(SettingPathActivity.class, fromHome("Output location")), R.id.vde_st_path_listview));
	}

	@Test
	public void withoutAnSdCardTheOutputStaysOnTheDevice() throws Exception {
		Activity screen = start(SettingPathActivity.class, fromHome("Output location"));
		assertEquals("10", checks(screen, R.id.vde_st_path_listview));
		((ListView) screen.findViewById(R.id.vde_st_path_listview)).performItemClick(null, 1, 1);
		// Without a card, tapping the card row saves nothing, so the key still reads −1 and output
		// stays on the device.
		assertEquals(-1, saved("output_path_type"));
		assertEquals(VideoEditorApplication.getVideoDirectory(), VideoEditorApplication.getVideoOutputDir());
	}
}
