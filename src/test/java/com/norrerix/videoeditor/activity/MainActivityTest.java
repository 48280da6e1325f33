/*
 * Launches the app through Start.launch and checks two things. First, that the home screen's
 * buttons, in BUTTONS order, each start the listed activity with the listed "type" extra, and a
 * final extra button shows the AboutDialog. Second, that an uncaught exception on another thread
 * is logged under the VideoEditor tag with its thread name and stack trace.
 */
package com.norrerix.videoeditor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.norrerix.videoeditor.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Each row gives a button label, the activity that button must start, and the "type" extra it
	 * must carry, where null means none.
	 */
	private static final Object[][] BUTTONS = {
			{"New project", EditorChooseActivity.class, "input"},
			{"Trim video", ChooseVideoActivity.class, "trim"},
			{"Cut audio", ChooseVideoActivity.class, "trimaudio"},
			{"Screenshot", ChooseVideoActivity.class, "shot"},
			{"Share video", ChooseVideoActivity.class, "share"},
			{"My outputs", ExportActivity.class, null},
			{"Export quality", SettingEditorActivity.class, null},
			{"Output location", SettingPathActivity.class, null},
	};

	@Test
	public void startShowsHomeScreenWhoseButtonsOpenEachTool() throws Exception {
		Activity home = Start.launch();
		assertTrue(home instanceof MainActivity);
		ViewGroup layout = (ViewGroup) home.findViewById(android.R.id.content);
		layout = (ViewGroup) layout.getChildAt(0);
		// One child more than BUTTONS, because the last child opens the about dialog.
		assertEquals(BUTTONS.length + 1, layout.getChildCount());
		for (int i = 0; i < BUTTONS.length; i++) {
			Button button = (Button) layout.getChildAt(i);
			assertEquals(BUTTONS[i][0], button.getText().toString());
			button.performClick();
			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(((Class<?>) BUTTONS[i][1]).getName(), started.getComponent().getClassName());
			assertEquals(BUTTONS[i][2], started.getStringExtra("type"));
			// Resolving the intent proves that each target activity is declared in the manifest.
			assertNotNull(home.getPackageManager().resolveActivity(started, 0));
		}
		layout.getChildAt(BUTTONS.length).performClick();
		// The dialog is shown from posted work, so the looper is idled before checking it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aCrashOnAWorkerThreadIsLoggedWithItsStackTrace() throws Exception {
		Start.launch();
		Thread worker = new Thread(() -> {
			throw new IllegalStateException("clip list broken");
		}, "worker");
		worker.start();
		worker.join();
		// The crash is logged after the thread ends, so the test polls the log rather than reading
		// it once.
		Screens.waitFor(() -> !ShadowLog.getLogsForTag("VideoEditor").stream()
				.filter(log -> log.msg.contains("clip list broken")).toList().isEmpty());
		String crash = ShadowLog.getLogsForTag("VideoEditor").stream()
				.filter(log -> log.msg.contains("clip list broken")).findFirst().get().msg;
		// The message must hold the thread name and a stack frame from this test class, where the
		// lambda threw.
		assertTrue(crash, crash.contains("At thread:worker")
				&& crash.contains("at " + MainActivityTest.class.getName()));
	}
}
