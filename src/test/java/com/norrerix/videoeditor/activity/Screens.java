package com.norrerix.videoeditor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.videoeditor.Start;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * What the screen tests share: the home screen's buttons, the screens they open, and media files made
 * with ffmpeg on the emulated storage.
 */
public final class Screens {

	/** Starts the app and taps the home screen's button with this text; gives the home screen. */
	public static Activity tapHome(String button) throws Exception {
		Activity home = Start.launch();
		ViewGroup buttons = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (((Button) buttons.getChildAt(i)).getText().toString().equals(button)) {
				buttons.getChildAt(i).performClick();
			}
		}
		return home;
	}

	/** The intent the home screen's button with this text starts. */
	public static Intent fromHome(String button) throws Exception {
		return shadowOf(tapHome(button)).getNextStartedActivity();
	}

	/** The screen as a device shows it: started, resumed, its window laid out and focused. */
	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
		idle();
		return activity;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the screen's own threads (bounded), running what they post. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 2400 && !done.call(); i++) {
			Thread.sleep(25);
			idle();
		}
	}

	public static File storage(String path) {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		return file;
	}

	/** A 2 s 160x120 video with sound, or by its name a 2 s mp3 or a jpg, modified at the given time. */
	public static File media(String path, long modified) throws Exception {
		File file = storage(path);
		String name = file.getName();
		String[] input = name.endsWith(".mp3") ? new String[] {"-f", "lavfi", "-i", "sine=frequency=440"}
				: name.endsWith(".jpg") ? new String[] {"-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "1"}
				: new String[] {"-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-f", "lavfi", "-i",
						"sine=frequency=440", "-shortest", "-ac", "1", "-ar", "8000"};
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-y", "-v", "error"));
		cmd.addAll(Arrays.asList(input));
		cmd.addAll(Arrays.asList("-t", "2", file.getPath()));
		if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) {
			throw new IllegalStateException("ffmpeg failed: " + cmd);
		}
		file.setLastModified(modified);
		return file;
	}

	/**
	 * The device's media store as the screens query it: these rows for every query.
	 */
	public static void mediaStore(final String[] columns, final Object[]... rows) {
		ContentProvider provider = new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(columns);
				for (Object[] row : rows) {
					cursor.addRow(row);
				}
				return cursor;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		};
		ShadowContentResolver.registerProviderInternal("media", provider);
	}

	/** Row texts of a list whose rows hold the item text view. */
	public static String rowText(ListView list, int position, int textId) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(textId)).getText().toString();
	}
}
