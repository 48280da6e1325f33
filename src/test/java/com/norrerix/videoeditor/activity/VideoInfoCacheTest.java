/*
 * Checks that VideoInfoCache still works on a database file left at version 1 with the first table
 * layout: a saved clip's time and scale read back, and the private list stays empty. The old file
 * is built and closed before the cache is created, so the cache's first open of "uniplayer" meets
 * a version-1 file.
 */
package com.norrerix.videoeditor.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoInfoCacheTest {

	@Test
	public void aCacheMadeByTheFirstVersionKeepsWorkingAfterTheUpgrade() {
		Context context = RuntimeEnvironment.getApplication();
		File file = context.getDatabasePath("uniplayer");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE videoInfoCache(_id INTEGER PRIMARY KEY autoincrement, video_name INTEGER)");
		old.setVersion(1);
		old.close();

		VideoInfoCache cache = new VideoInfoCache(context);
		VedioItem clip = new VedioItem();
		clip.path = "/sdcard/DCIM/clip.mp4";
		clip.time = "00:02";
		clip.scale = "160x120";
		cache.saveVideoInfo(clip);
		// The lookup key is the path's hashCode, so the read finds the clip only if the save
		// stored it under the same key.
		VedioItem cached = cache.loadVideoInfo(clip.path.hashCode());
		assertEquals("00:02", cached.time);
		assertEquals("160x120", cached.scale);
		ArrayList<VedioItem> hidden = new ArrayList<VedioItem>();
		cache.loadPrivateList(hidden);
		assertEquals(0, hidden.size());
	}
}
