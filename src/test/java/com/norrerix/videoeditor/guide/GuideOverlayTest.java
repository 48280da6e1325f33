/*
 * Checks that EditorChooseActivity and ChooseVideoActivity each add one GuideOverlay on their
 * first start after preferences are cleared, and none on the next start. guides counts only direct
 * children of android.R.id.content that are GuideOverlay instances.
 */
package com.norrerix.videoeditor.guide;

import static com.norrerix.videoeditor.activity.Screens.fromHome;
import static com.norrerix.videoeditor.activity.Screens.start;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import com.norrerix.videoeditor.VideoEditorApplication;
import com.norrerix.videoeditor.activity.ChooseVideoActivity;
import com.norrerix.videoeditor.activity.EditorChooseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideOverlayTest {

	private static int guides(Activity screen) {
		ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
		int guides = 0;
		for (int i = 0; i < content.getChildCount(); i++) {
			guides += content.getChildAt(i) instanceof GuideOverlay ? 1 : 0;
		}
		return guides;
	}

	@Test
	public void eachChooserShowsItsGuideOnTheFirstRunOnly() throws Exception {
		Object[][] screens = {{"New project", EditorChooseActivity.class}, {"Trim video", ChooseVideoActivity.class}};
		for (Object[] screen : screens) {
			// Cleared again for each screen, so each one starts from empty preferences whatever
			// the previous one stored.
			VideoEditorApplication.getDefaultPreferences().edit().clear().commit(); // a new install
			// The pair array holds plain Objects, so the class is narrowed to an Activity subclass
			// for start.
			Class<? extends Activity> type = ((Class<?>) screen[1]).asSubclass(Activity.class);
			assertEquals(1, guides(start(type, fromHome((String) screen[0]))));
			assertEquals(0, guides(start(type, fromHome((String) screen[0]))));
		}
	}
}
