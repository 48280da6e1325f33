/*
 * Stores a mapping from picture id to picture URL in the SQLite table pictureurl of the database
 * xvideocache, and picks an external-storage folder for cached images. Each public read or write
 * takes LOCK, opens the database lazily through the shared helper, runs one statement and closes
 * the database again, so no connection stays open between calls. Null or empty ids and URLs return
 * early without touching the database.
 */
package com.norrerix.videoeditor.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.norrerix.videoeditor.VideoEditorApplication;

import java.io.File;

public final class PictureUrlCache {
	private static SQLiteDatabase database;
	private static CacheOpenHelper helper;
	/**
	 * Guards database and helper; every method that opens the database holds it until the matching
	 * close.
	 */
	public static final byte[] LOCK = new byte[0];
	/**
	 * Stays empty until initImageDir finds mounted external storage; once set it ends with a
	 * slash, so a file name can be appended directly.
	 */
	public static String imageDir = "";

	private static final class CacheOpenHelper extends SQLiteOpenHelper {
		public CacheOpenHelper(Context context, String name) {
			// Schema version 3; onUpgrade does nothing, so a database created at an older version
			// keeps its existing table as it is.
			super(context, name, null, 3);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
		}
	}

	public static void closeHelper() {
		synchronized (LOCK) {
			if (helper != null) {
				helper.close();
			}
		}
	}

	/**
	 * Not synchronized itself, so callers must already hold LOCK; resetting to null makes the next
	 * openDatabase open a fresh connection.
	 */
	private static void closeDatabase() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	public static void createTables(SQLiteDatabase db) {
		// Both columns are UNIQUE, so a URL can belong to only one id at a time.
		String sql = "CREATE TABLE pictureurl ( picture_id TEXT PRIMARY KEY UNIQUE NOT NULL, picture_url TEXT UNIQUE NOT NULL ); ";
		db.execSQL(sql);
	}

	public static void deletePicture(String id) {
		if (id == null || "".equals(id)) {
			return;
		}
		synchronized (LOCK) {
			openDatabase();
			database.delete("pictureurl", "picture_id = ?", new String[] { id });
			closeDatabase();
		}
	}

	public static void init(Context context) {
		if (helper == null)
			helper = new CacheOpenHelper(context, "xvideocache");
	}

	public static void initImageDir() {

		String sdState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdState)) {
			File filepath = new File(new File(Environment
					.getExternalStorageDirectory(), "xvideo"), "imgcache");
			if (!filepath.exists()) {
				filepath.mkdirs();
			}
			imageDir = filepath.getAbsolutePath() + "/";
		}
	}

	public static long savePicture(String id, String url) {
		long rowid = -1;
		if (id == null || url == null || id.equals("") || url.equals("")) {
			return rowid;
		}
		ContentValues values = new ContentValues();
		values.put("picture_id", id);
		values.put("picture_url", url);
		synchronized (LOCK) {
			openDatabase();
			// A row that clashes on either the id or the URL is replaced. The new row id is
			// returned, while rejected input returns -1.
			rowid = database.replaceOrThrow("pictureurl", null, values);
			closeDatabase();
		}
		return rowid;
	}

	/**
	 * Uses the application context as a fallback when init was never called, so callers need not
	 * call init first.
	 */
	private static void openDatabase() {
		if (database == null) {
			if (helper == null) {
				helper = new CacheOpenHelper(VideoEditorApplication.context,
						"xvideocache");
			}
			database = helper.getWritableDatabase();
		}
	}

	public static String getPictureUrl(String id) {
		String url = null;
		if (id == null || id.equals("")) {
			return url;
		}
		synchronized (LOCK) {
			openDatabase();
			Cursor cursor = database.query("pictureurl",
					new String[] { "picture_url" }, "picture_id =? ",
					new String[] { id }, null, null, null);
			if (cursor.isClosed()) {
				if (cursor != null) {
					cursor.close();
					closeDatabase();
				}
			} else {
				// picture_id is the primary key, so at most one row matches and only the first is
				// read.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					int column = cursor.getColumnIndex("picture_url");
					url = cursor.getString(column);
					cursor.close();
					closeDatabase();
					return url;
				}
				cursor.close();
				closeDatabase();
			}
		}
		return url;
	}
}
