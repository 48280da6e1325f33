/*
 * Two home-screen checks run through the Screens helpers. One opens the About dialog, checks the
 * text it shows, and dismisses it with its button. The other runs ConfigFetchTask and waits until
 * it stores a value in MainActivity.remoteConfig.
 */
package com.norrerix.videoeditor.activity;

import static com.norrerix.videoeditor.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutAndConfigTest {

	@Test
	public void aboutShowsTheEditorsTextAndCloses() throws Exception {
		Screens.tapHome("About");
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals(about.getContext().getString(R.string.vde_about_infovideoeditor),
				((TextView) about.findViewById(R.id.vde_about_tx3)).getText().toString());
		assertEquals(View.GONE, about.findViewById(R.id.vde_about_tx1).getVisibility());
		about.findViewById(R.id.vde_button1).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void aFailedConfigFetchLeavesTheConfigEmpty() throws Exception {
		// Cleared first so the wait below ends only on the task's own write, which the test
		// expects to be an empty string.
		MainActivity.remoteConfig = null;
		new ConfigFetchTask().execute();
		waitFor(() -> MainActivity.remoteConfig != null);
		assertEquals("", MainActivity.remoteConfig);
	}
}
