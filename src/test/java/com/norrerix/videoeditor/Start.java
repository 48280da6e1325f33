/*
 * Resolves the app's own launch intent and starts that activity. It drives the activity through
 * its startup lifecycle and drains the main looper, then paints the decor view onto an ARGB
 * bitmap. The bitmap is written out as a PNG, and the view tree is walked depth-first to print
 * every visible, non-empty TextView. launch() has to finish before anything is read from the
 * window, because views filled in by posted tasks exist only after the looper idles.
 */
package com.norrerix.videoeditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start under Robolectric, its host here (not a test: run it with `mvn test -Dtest=Start`).
 * Launches the manifest's MAIN/LAUNCHER activity, writes a PNG of its window to target/start.png and
 * prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/** Starts the launcher activity as the system would. */
	public static Activity launch() throws ClassNotFoundException {
		// getLaunchIntentForPackage returns null when the manifest has no launcher activity, so
		// the next line would then fail on the missing component.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws ClassCastException if the named launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() runs create, start, post-create, resume and makes the window visible.
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		// Runs tasks posted during startup so the window holds their results before it is drawn or
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, which a decor view that was never laid out
		// would have, so each side is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("user.dir"), "target/start.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getClass().getName() + " (picture: " + png + ")");
		printTexts(root);
	}

	private static void printTexts(View view) {
		// isShown also checks every ancestor, so text inside hidden containers is skipped.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		// Recursion visits children in index order, so lines print in the tree's order.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
