/*
 * Drives TrimFileManager through Robolectric over an external storage holding a Music folder with
 * a subfolder, an mp3, an mp4, a dot-file and a text file. Helpers build the screen with a "type"
 * extra, read the shown file names, click a row by its name and send a full back key press. The
 * test checks three things: opening a folder lists folders before files of the chosen type, hidden
 * and other files are left out, and back returns to the earlier listing, finishing the screen only
 * from the root.
 */
package com.norrerix.videoeditor.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.activity.TrimFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileAdapterTest {

	/**
	 * Runs before each test, so every screen built afterwards sees these files; createNewFile
	 * leaves an existing file as it is.
	 */
	@Before
	public void files() throws Exception {
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		new File(music, "Old").mkdirs();
		for (String name : new String[] {"b.mp3", "a.mp4", ".hidden.mp3", "notes.txt"}) {
			new File(music, name).createNewFile();
		}
	}

	private static TrimFileManager browse(String type) {
		Bundle extras = new Bundle();
		extras.putString("type", type);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrimFileManager.class).putExtras(extras);
		return Robolectric.buildActivity(TrimFileManager.class, intent).setup().get();
	}

	private static List<String> names(TrimFileManager screen) {
		ListView rows = (ListView) screen.findViewById(R.id.vde_media_list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// The adapter's items are File objects, and only their names are compared.
			names.add(((File) rows.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private static void open(TrimFileManager screen, String name) {
		// The row position also goes in as the id argument of the click.
		int position = names(screen).indexOf(name);
		((ListView) screen.findViewById(R.id.vde_media_list)).performItemClick(null, position, position);
	}

	private static void back(TrimFileManager screen) {
		// Both down and up are sent, the pair that makes up one key press.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void listsFoldersThenFilesOfTheTypeAndBackGoesUpUntilTheRoot() {
		// The assertions show type "7" listing only the mp3 and type "3" only the mp4 from the
		// same folder.
		TrimFileManager songs = browse("7");
		List<String> root = names(songs);
		open(songs, "Music");
		assertEquals(List.of("Old", "b.mp3"), names(songs));
		back(songs);
		// root was read before Music was opened, so one back must restore exactly the first
		// listing.
		assertEquals(root, names(songs));
		assertFalse(songs.isFinishing());
		back(songs);
		assertTrue(songs.isFinishing());

		TrimFileManager videos = browse("3");
		open(videos, "Music");
		assertEquals(List.of("Old", "a.mp4"), names(videos));
	}
}
