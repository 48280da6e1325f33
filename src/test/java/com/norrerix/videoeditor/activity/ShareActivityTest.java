/*
 * Checks the share screen on a 2 s device video, opened from the first row of the chooser behind
 * the home "Share video" button. It covers preview, confirmed delete, sharing to an installed app,
 * offering a missing one, and the grid of apps that take videos. `install` registers fake
 * receiving apps with the shadow package manager. `click` returns whatever activity a button
 * starts, after idling the main looper.
 */
package com.norrerix.videoeditor.activity;

import static com.norrerix.videoeditor.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The share screen on a device video, as the home screen's "Share video" tool opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	File video;
	ShareActivity share;

	@Before
	public void open() throws Exception {
		video = media("DCIM/a.mp4", 0);
		ChooseVideoActivity choose = start(ChooseVideoActivity.class, fromHome("Share video"));
		((ListView) choose.findViewById(R.id.vde_choosevideo_listview)).performItemClick(null, 0, 0);
		share = start(ShareActivity.class, shadowOf(choose).getNextStartedActivity());
	}

	/** An installed app that takes shared videos. */
	static void install(String app) throws Exception {
		// Each fake app has one activity named after its package plus ".Share".
		ComponentName component = new ComponentName(app, app + ".Share");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("video/*");
		packages.addIntentFilterForActivity(component, filter);
	}

	Intent click(int id) {
		share.findViewById(id).performClick();
		idle();
		// Gives null when the click started no activity, for example when it only opened a dialog.
		return shadowOf(share).getNextStartedActivity();
	}

	@Test
	public void previewOpensTheVideoForViewing() {
		// The extra share section starts hidden.
		assertEquals(View.GONE, share.findViewById(R.id.vde_ln_share_ex).getVisibility());
		Intent view = click(R.id.vde_bt_share_pre);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("file://" + video.getPath()), view.getData());
		assertEquals("video/*", view.getType());
	}

	@Test
	public void deleteRemovesTheVideoOnceConfirmed() {
		// Delete asks for confirmation first, and the file remains until the positive button is
		// pressed.
		click(R.id.vde_bt_share_dele);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(video.exists());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(video.exists());
		assertTrue(share.isFinishing());
	}

	@Test
	public void shareRowSendsTheVideoOrOffersTheMissingApp() throws Exception {
		install("com.facebook.katana");
		// A media store with only an _id column and no rows, so the share's media store calls have
		// a provider to reach.
		mediaStore(new String[] {"_id"}); // a device media store, which takes the row the share adds
		Intent send = click(R.id.vde_ln_facebook);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.facebook.katana", send.getComponent().getPackageName());
		assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Instagram is not installed here, so the tap opens a dialog whose positive button opens
		// `instagramUrl`.
		click(R.id.vde_ln_instagram);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Uri.parse(share.instagramUrl), shadowOf(share).getNextStartedActivity().getData());
	}

	@Test
	public void moreListsTheAppsThatTakeVideosInAGrid() throws Exception {
		install("org.one");
		install("org.two");
		click(R.id.vde_ln_more);
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.vde_gridview);
		assertEquals(2, grid.getAdapter().getCount());
		// The grid row at position 1 shows "org.two.Share".
		assertEquals("org.two.Share", ((TextView) grid.getAdapter().getView(1, null, grid)).getText().toString());
		// Tapping it sends the video stream straight to that app's activity.
		grid.performItemClick(null, 1, 1);
		Intent send = shadowOf(share).getNextStartedActivity();
		assertEquals(new ComponentName("org.two", "org.two.Share"), send.getComponent());
		assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
