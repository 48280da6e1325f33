/*
 * Drives the chooser screen under Robolectric against fake media: two videos in DCIM and three
 * photos in two albums, a Trip album of two and a Party album of one, entered as MediaStore rows.
 * The tests go through the video list, the photo albums, the storage browser and the strip of
 * chosen clips at the bottom. They check the project passed on to the editor or returned to it,
 * and the order of its clips. The drag helper long-presses a strip item and then moves it in ten
 * steps, which is how the strip reorders or deletes clips.
 */
package com.norrerix.videoeditor.activity;

import static com.norrerix.videoeditor.activity.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.BitmapFactory;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;
import com.norrerix.videoeditor.tool.MediaInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaStore;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;

@RunWith(RobolectricTestRunner.class)
public class EditorChooseActivityTest {
	File newer, older, trip1, trip2, party;

	@Before
	public void media() throws Exception {
		// The later asserts show row 1 of the list holding the newer video and row 2 the older
		// one.
		newer = Screens.media("DCIM/v1.mp4", 2000000000L);
		older = Screens.media("DCIM/v2.mp4", 1000000000L);
		trip1 = Screens.media("Pictures/Trip/t1.jpg", 0);
		trip2 = Screens.media("Pictures/Trip/t2.jpg", 0);
		party = Screens.media("Pictures/Party/p1.jpg", 0);
		// Every thumbnail the media store returns is this bitmap, so an album's thumbnail is not
		// null.
		ShadowMediaStore.setStubBitmapForThumbnails(BitmapFactory.decodeFile(trip1.getPath()));
		// newest first, as the screen asks
		mediaStore(new String[] {"_id", "_data", "bucket_display_name"}, new Object[] {1, trip2.getPath(), "Trip"},
				new Object[] {2, party.getPath(), "Party"}, new Object[] {3, trip1.getPath(), "Trip"});
	}

	/**
	 * Collects the clip paths in project order, which is what the reorder asserts compare.
	 */
	private static List<String> paths(MediaDatabase project) {
		List<String> paths = new ArrayList<String>();
		for (MediaClip clip : project.getClipList()) {
			paths.add(clip.path);
		}
		return paths;
	}

	@Test
	public void newProjectTakesVideosPhotosAndStoredFilesThenOpensTheEditor() throws Exception {
		EditorChooseActivity screen = start(EditorChooseActivity.class, fromHome("New project"));
		ListView videos = (ListView) screen.findViewById(R.id.vde_choosevideo_listview);
		assertEquals(3, videos.getCount()); // the storage row, then the videos newest first
		// Adding a clip brings up the strip of chosen clips.
		videos.performItemClick(null, 1, 1);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.vde_bottom_hs_view).getVisibility());

		screen.findViewById(R.id.vde_bt_choose_img).performClick();
		final ListView albums = (ListView) screen.findViewById(R.id.vde_photo_listview);
		// Albums load asynchronously; their order is not fixed, so the Trip row is looked up by
		// title.
		waitFor(() -> albums.getAdapter().getCount() == 2);
		int trip = ((MediaInfo) albums.getAdapter().getItem(0)).title.equals("Trip") ? 0 : 1;
		MediaInfo album = (MediaInfo) albums.getAdapter().getItem(trip);
		assertEquals("2", album.count);
		// Each tag is the media id and path joined by "&", in the order of the store rows.
		assertEquals(Arrays.asList("1&" + trip2, "3&" + trip1), album.tags);
		assertNotNull(album.thumbnail);
		albums.performItemClick(null, trip, trip);
		GridView grid = (GridView) screen.findViewById(R.id.vde_gridView1);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.vde_fm_gridview).getVisibility());
		assertEquals(2, grid.getAdapter().getCount());
		final ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
		waitFor(() -> cell.getDrawable() != null);
		assertNotNull(cell.getDrawable());
		// Grid cell 1 follows the tag order, so it is trip1, which becomes the project's second
		// clip.
		grid.performItemClick(null, 1, 1);
		screen.findViewById(R.id.vde_bt_back).performClick();
		assertEquals(View.VISIBLE, albums.getVisibility());

		videos.performItemClick(null, 0, 0);
		Intent browse = shadowOf(screen).getNextStartedActivity();
		TrimFileManager files = start(TrimFileManager.class, browse);
		ListView rows = (ListView) files.findViewById(R.id.vde_media_list);
		// Row 0 of the browser is the DCIM folder, and row 1 inside it is the older video.
		rows.performItemClick(null, 0, 0); // DCIM
		assertEquals("v2.mp4", rowText(rows, 1, R.id.vde_itemText));
		rows.performItemClick(null, 1, 1);
		// The browser's own result is passed back to the chooser, which adds the older video last.
		shadowOf(screen).receiveResult(browse, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());

		screen.findViewById(R.id.vde_bt_choose).performClick();
		Intent editor = shadowOf(screen).getNextStartedActivity();
		assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
		MediaDatabase project = (MediaDatabase) editor.getSerializableExtra("serializableImgData");
		assertEquals(Arrays.asList(newer.getPath(), trip1.getPath(), older.getPath()), paths(project));
		// The playlist starts with the project's first clip.
		assertEquals(newer.getPath(), editor.getStringArrayListExtra("playlist").get(0));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void photoTabTappedTwiceListsEachAlbumOnce() throws Exception {
		EditorChooseActivity screen = start(EditorChooseActivity.class, fromHome("New project"));
		screen.findViewById(R.id.vde_bt_choose_img).performClick();
		screen.findViewById(R.id.vde_bt_choose_img).performClick();
		final ListView albums = (ListView) screen.findViewById(R.id.vde_photo_listview);
		waitFor(() -> albums.getAdapter().getCount() >= 2);
		// Real time and a final idle give any second load a chance to arrive; each album must
		// still be listed once.
		Thread.sleep(500);
		idle();
		assertEquals(2, albums.getAdapter().getCount());
	}

	@Test
	public void longPressOnAVideoOpensItsActionsWithoutAddingIt() throws Exception {
		EditorChooseActivity screen = start(EditorChooseActivity.class, fromHome("New project"));
		ListView videos = (ListView) screen.findViewById(R.id.vde_choosevideo_listview);
		View row = videos.getChildAt(1);
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		videos.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// A second of looper time turns the press on row 1 into a long press before it is
		// released.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		videos.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The long press shows a dialog and adds no clip to the project.
		assertTrue(screen.mediaDatabase.getClipList().isEmpty());
	}

	@Test
	public void storedPhotoWithoutAnExtensionShowsOnTheStrip() throws Exception {
		File photo = storage("Pictures/photo");
		// trip1's image bytes are copied under a name with no extension, so the strip must accept
		// it as an image by content rather than by name.
		Files.copy(trip1.toPath(), photo.toPath());
		EditorChooseActivity screen = start(EditorChooseActivity.class, fromHome("New project"));
		((ListView) screen.findViewById(R.id.vde_choosevideo_listview)).performItemClick(null, 0, 0);
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("file", photo.getPath()));
		idle();
		assertEquals(1, ((ViewGroup) screen.findViewById(R.id.vde_bottom_hs_view)).getChildCount());
	}

	@Test
	public void addingFromTheEditorGivesTheProjectBackWithResult4() throws Exception {
		MediaDatabase project = new MediaDatabase(VideoEditorApplication.getVideoDirectory(),
				VideoEditorApplication.getWorkspaceDirectory());
		project.addClip(older.getPath());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorChooseActivity.class)
				.putExtra("type", "output").putExtra("serializableImgData", project);
		// In "output" mode the screen starts from the passed project and hides Choose.
		EditorChooseActivity screen = start(EditorChooseActivity.class, intent);
		assertEquals(View.GONE, screen.findViewById(R.id.vde_bt_choose).getVisibility());
		((ListView) screen.findViewById(R.id.vde_choosevideo_listview)).performItemClick(null, 1, 1);
		screen.findViewById(R.id.vde_bt_back).performClick();
		// Back returns code 4 with the project, the new clip added after the clip it already held.
		assertEquals(4, shadowOf(screen).getResultCode());
		project = (MediaDatabase) shadowOf(screen).getResultIntent().getSerializableExtra("serializableImgData");
		assertEquals(Arrays.asList(older.getPath(), newer.getPath()), paths(project));
	}

	/** A long press on the strip's item, then a drag in steps to (x, y) in the window and a drop there. */
	private static void drag(View root, View item, float x, float y) {
		int[] at = new int[2];
		// Window coordinates are used because the events go to the decor view.
		item.getLocationInWindow(at);
		float fromX = at[0] + item.getWidth() / 2f, fromY = at[1] + item.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		// One second of looper time turns the press into a long press before any move.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		for (int i = 1; i <= 10; i++) {
			// Ten moves step evenly from the press point to the target. Example: from x 100 to 300
			// they go 120, 140, up to 300, each a millisecond later.
			root.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000 + i, MotionEvent.ACTION_MOVE,
					fromX + (x - fromX) * i / 10, fromY + (y - fromY) * i / 10, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(time, time + 1100, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void clipStripReordersByDragAndRemovesAClipDroppedOnTheTrash() throws Exception {
		EditorChooseActivity screen = start(EditorChooseActivity.class, fromHome("New project"));
		ListView videos = (ListView) screen.findViewById(R.id.vde_choosevideo_listview);
		videos.performItemClick(null, 1, 1);
		videos.performItemClick(null, 2, 2);
		idle();
		ViewGroup strip = (ViewGroup) screen.findViewById(R.id.vde_bottom_hs_view);
		View root = screen.getWindow().getDecorView();
		View first = strip.getChildAt(0);
		int[] second = new int[2];
		strip.getChildAt(1).getLocationInWindow(second);
		// The first clip is dropped a full width past the middle of the second, so it lands after
		// it.
		drag(root, first, second[0] + first.getWidth() * 1.5f, second[1] + first.getHeight() / 2f);
		View bin = screen.findViewById(R.id.vde_fm_delete);
		// The trash hides again once the drop is over.
		assertEquals(View.GONE, bin.getVisibility());
		// a plain tap after the drop is no second drop
		long time = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, second[0] + 5, second[1] + 5, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, second[0] + 5, second[1] + 5, 0));
		idle();
		screen.findViewById(R.id.vde_bt_choose).performClick();
		MediaDatabase project = (MediaDatabase) shadowOf(screen).getNextStartedActivity().getSerializableExtra("serializableImgData");
		assertEquals(Arrays.asList(older.getPath(), newer.getPath()), paths(project));

		int[] trash = new int[2];
		bin.getLocationInWindow(trash);
		// The first clip, now the older video, is dropped on the trash's centre, leaving only the
		// newer video.
		drag(root, strip.getChildAt(0), trash[0] + bin.getWidth() / 2f, trash[1] + bin.getHeight() / 2f);
		screen.findViewById(R.id.vde_bt_choose).performClick();
		project = (MediaDatabase) shadowOf(screen).getNextStartedActivity().getSerializableExtra("serializableImgData");
		assertEquals(Arrays.asList(newer.getPath()), paths(project));
	}

	@Test
	public void clipStripKeepsAClipLetGoInPlaceOrPastTheStartAndReordersAfterATrashDrop() throws Exception {
		EditorChooseActivity screen = start(EditorChooseActivity.class, fromHome("New project"));
		ListView videos = (ListView) screen.findViewById(R.id.vde_choosevideo_listview);
		videos.performItemClick(null, 1, 1);
		videos.performItemClick(null, 2, 2);
		// The newer video is added twice, so the strip holds newer, older, newer.
		videos.performItemClick(null, 1, 1);
		idle();
		ViewGroup strip = (ViewGroup) screen.findViewById(R.id.vde_bottom_hs_view);
		View root = screen.getWindow().getDecorView();
		// a long press let go without a move, then a drag past the start
		int[] at = new int[2];
		strip.getChildAt(1).getLocationInWindow(at);
		long time = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		root.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
		idle();
		View first = strip.getChildAt(0);
		first.getLocationInWindow(at);
		// A drop one width left of the first clip is past the strip's start, so that clip stays
		// first.
		drag(root, first, at[0] - first.getWidth(), at[1] + first.getHeight() / 2f);
		assertEquals(Arrays.asList(newer.getPath(), older.getPath(), newer.getPath()), paths(screen.mediaDatabase));

		View bin = screen.findViewById(R.id.vde_fm_delete);
		int[] trash = new int[2];
		bin.getLocationInWindow(trash);
		// The last clip goes to the trash, leaving newer then older.
		drag(root, strip.getChildAt(2), trash[0] + bin.getWidth() / 2f, trash[1] + bin.getHeight() / 2f);
		// the next drag measures from its own start
		first = strip.getChildAt(0);
		first.getLocationInWindow(at);
		// Two widths to the right takes the first clip past the older video, so the order becomes
		// older, newer.
		drag(root, first, at[0] + first.getWidth() * 2f, at[1] + first.getHeight() / 2f);
		assertEquals(Arrays.asList(older.getPath(), newer.getPath()), paths(screen.mediaDatabase));
	}
}
