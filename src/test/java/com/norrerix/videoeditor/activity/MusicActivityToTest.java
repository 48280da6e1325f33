/*
 * Drives the music picker screen through Robolectric. Before each test, `songs` makes two 2 s mp3
 * files with ffmpeg, points the fake media store at them and builds a one-clip project. Each test
 * opens the screen with that project in its intent and works its song rows, add, mix and delete
 * buttons or the storage browser. It then checks the result code and the project the screen hands
 * back. The helpers `start`, `idle` and `waitFor` run the main looper so posted work has finished
 * before each assertion.
 */
package com.norrerix.videoeditor.activity;

import static com.norrerix.videoeditor.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

@RunWith(RobolectricTestRunner.class)
public class MusicActivityToTest {
	/**
	 * The two mp3 files the media store lists, in this order; returned sound entities are compared
	 * against their paths.
	 */
	File first, second;
	MediaDatabase project;

	/**
	 * `mediaStore` answers every media query with these two rows, whatever the selection. The 2000
	 * ms durations match the 2 s files ffmpeg writes.
	 */
	@Before
	public void songs() throws Exception {
		first = media("Music/first.mp3", 0);
		second = media("Music/second.mp3", 0);
		mediaStore(new String[] {"title", "duration", "_data"}, new Object[] {"first", 2000, first.getPath()},
				new Object[] {"second", 2000, second.getPath()});
		project = new MediaDatabase(VideoEditorApplication.getVideoDirectory(), VideoEditorApplication.getWorkspaceDirectory());
		// The project the screen edits holds one 2 s video clip when it opens.
		project.addClip(media("DCIM/clip.mp4", 0).getPath());
	}

	/** The music screen as the editor's music button opens it. */
	private MusicActivityTo open() {
		// The extras start the mix at 50/50; the first test moves it to 30/70 and checks that
		// value comes back.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicActivityTo.class)
				.putExtra("serializableData", project).putExtra("musicset_video", 50).putExtra("musicset_voice", 50);
		return start(MusicActivityTo.class, intent);
	}

	/**
	 * Position 0 of the list is the storage row, so song n is child n + 1. `getChildAt` counts
	 * only laid-out children, which here are all three rows.
	 */
	private static View row(MusicActivityTo screen, int song) {
		return ((ListView) screen.findViewById(R.id.vde_choosevideo_listview)).getChildAt(song + 1);
	}

	/**
	 * Maps a fraction 0..1 onto the view's width with a 10 px margin at each side, at y 5. For a
	 * width of 220, a fraction of 0.25 gives x = 10 + 0.25 × 200 = 60.
	 */
	private static void touch(View view, int action, float fraction) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10 + fraction * (view.getWidth() - 20), 5, 0));
	}

	@Test
	public void aSongIsPlayedTrimmedAddedAndMixed() throws Exception {
		MusicActivityTo screen = open();
		ListView songs = (ListView) screen.findViewById(R.id.vde_choosevideo_listview);
		assertEquals(3, songs.getCount()); // the storage row and two songs
		// Song rows follow the media store's row order, so song 1 is "second".
		assertEquals("second", ((TextView) row(screen, 1).findViewById(R.id.vde_tx_music_item_name)).getText().toString());

		// Tapping a song's header starts playback and opens its footer, which holds the range bar
		// and the add button.
		row(screen, 0).findViewById(R.id.vde_header).performClick();
		idle();
		assertTrue(screen.player.isPlaying());
		assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.vde_footer).getVisibility());
		View range = row(screen, 0).findViewById(R.id.vde_music_rangeseekbar);
		// Drags the range bar's left end from the start to a quarter of its width, so the kept
		// part begins near a quarter of the song.
		touch(range, MotionEvent.ACTION_DOWN, 0);
		touch(range, MotionEvent.ACTION_MOVE, 0.25f);
		touch(range, MotionEvent.ACTION_UP, 0.25f);
		row(screen, 0).findViewById(R.id.vde_bt_music_item_add).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.vde_ln_music_add).getVisibility());
		assertEquals("first", ((TextView) screen.findViewById(R.id.vde_tx_music_add_name)).getText().toString());

		screen.findViewById(R.id.vde_bt_music_set).performClick();
		Dialog mix = ShadowDialog.getLatestDialog();
		((SeekBar) mix.findViewById(R.id.vde_voice_seekbar)).setProgress(30);
		mix.findViewById(R.id.vde_bt_dialog_ok).performClick();

		screen.findViewById(R.id.vde_bt_music_back).performClick();
		// Back with an added song gives result code 1, unlike the 2 of the storage path below.
		assertEquals(1, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(30, result.getIntExtra("musicset_video", 0));
		assertEquals(70, result.getIntExtra("musicset_voice", 0));
		MediaDatabase back = (MediaDatabase) result.getSerializableExtra("serializableData");
		assertEquals(0.7f, back.f_music, 0.001f);
		assertEquals(0.3f, back.f_video, 0.001f);
		SoundEntity music = back.getSoundEntity();
		assertEquals(first.getPath(), music.path);
		// Start is about a quarter of the song, from the drag above; end stays at the full length.
		// Both are checked within 100 ms.
		assertEquals(screen.player.getDuration() / 4, music.start_time, 100);
		assertEquals(screen.player.getDuration(), music.end_time, 100);
		assertFalse(screen.player.isPlaying());
	}

	@Test
	public void closingTheScreenReleasesItsPlayer() throws Exception {
		// Built without the mix extras, and the controller is kept so the lifecycle can be stepped
		// through to destroy.
		ActivityController<MusicActivityTo> controller = Robolectric.buildActivity(MusicActivityTo.class, new Intent(
				RuntimeEnvironment.getApplication(), MusicActivityTo.class).putExtra("serializableData", project));
		MusicActivityTo screen = controller.setup().get();
		idle();
		row(screen, 0).findViewById(R.id.vde_header).performClick();
		idle();
		controller.pause().stop().destroy();
		// END is the shadow player's state once it has been released.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(screen.player).getState());
	}

	@Test
	public void aSongFromStorageGoesStraightBackToTheEditor() throws Exception {
		MusicActivityTo screen = open();
		((ListView) screen.findViewById(R.id.vde_choosevideo_listview)).performItemClick(null, 0, 0);
		Intent browse = shadowOf(screen).getNextStartedActivity();
		TrimFileManager files = start(TrimFileManager.class, browse);
		ListView rows = (ListView) files.findViewById(R.id.vde_media_list);
		// Enters the Music folder by its row name rather than by a fixed position.
		for (int i = 0; i < rows.getCount(); i++) {
			if (((File) rows.getItemAtPosition(i)).getName().equals("Music")) {
				rows.performItemClick(null, i, i);
			}
		}
		rows.performItemClick(null, 1, 1); // second.mp3
		idle();
		assertEquals(View.VISIBLE, files.findViewById(R.id.vde_bt_choose).getVisibility());
		files.findViewById(R.id.vde_bt_choose).performClick();
		// Hands the browser's result back to the music screen as its activity result for that
		// request.
		shadowOf(screen).receiveResult(browse, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		// A song taken from storage returns code 2 with the whole song kept, 0 to about 2000 ms,
		// and the screen finishes straight away.
		assertEquals(2, shadowOf(screen).getResultCode());
		SoundEntity music = ((MediaDatabase) shadowOf(screen).getResultIntent().getSerializableExtra("serializableData"))
				.getSoundEntity();
		assertEquals(second.getPath(), music.path);
		assertEquals(0, music.start_time);
		assertEquals(2000, music.end_time, 100);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theAddedMusicCanBeRemoved() throws Exception {
		// A song already in the project with a span from 500 to 1500 ms of its 2000 ms; the label
		// shows "00:01" for it.
		project.addSoundEntity(second.getPath(), 500, 1500, 2000);
		MusicActivityTo screen = open();
		assertEquals("second", ((TextView) screen.findViewById(R.id.vde_tx_music_add_name)).getText().toString());
		assertEquals("00:01", ((TextView) screen.findViewById(R.id.vde_tx_music_add_time)).getText().toString());
		screen.findViewById(R.id.vde_bt_music_delete).performClick();
		// Deleting hides the added-song panel and shows the info text in its place.
		assertEquals(View.GONE, screen.findViewById(R.id.vde_ln_music_add).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.vde_tx_music_info).getVisibility());
		screen.findViewById(R.id.vde_bt_music_back).performClick();
		assertNull(((MediaDatabase) shadowOf(screen).getResultIntent().getSerializableExtra("serializableData"))
				.getSoundEntity());
	}

	/**
	 * The filter reports one match for a row that "00" matches twice, once in its title and once
	 * in its shown duration.
	 */
	@Test
	public void aFilterFindsASongOnceWhenItsNameAndTimeMatch() throws Exception {
		// The media store now answers with the single row "00 intro".
		mediaStore(new String[] {"title", "duration", "_data"}, new Object[] {"00 intro", 2000, first.getPath()});
		MusicActivityTo screen = open();
		// −1 marks "not reported yet"; the filter listener sets the count when filtering
		// completes.
		AtomicInteger found = new AtomicInteger(-1);
		screen.adapter.getFilter().filter("00", found::set); // "00 intro", "00:02"
		// Polls up to 2400 × 25 ms, idling the main looper each time so the filter's result gets
		// delivered.
		waitFor(() -> found.get() >= 0);
		assertEquals(1, found.get());
	}
}
