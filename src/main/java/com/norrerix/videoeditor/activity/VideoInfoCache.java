/*
 * Keeps a SQLite database named uniplayer, version 2, holding a cache of per-video media details
 * and a private video list. saveVideoInfo and loadVideoInfo key cache rows by the hashCode of the
 * video path, so a reader must pass that same hash. Each public method opens the database lazily,
 * does one query or insert, then closes it, so database is null between calls.
 */
package com.norrerix.videoeditor.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

public final class VideoInfoCache extends SQLiteOpenHelper {
	Context context = null;

	public SQLiteDatabase database = null;

	public VideoInfoCache(Context context) {
		super(context, "uniplayer", null, 2);
		this.context = context;
	}

	private void closeDatabase() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	/**
	 * Appends one item per privateList row to the given list without clearing it. A read error
	 * ends the loop silently and keeps the items already added. Thumbnails are decoded from the
	 * stored path; a file that cannot be decoded leaves thumbnail null.
	 */
	public final void loadPrivateList(ArrayList<VedioItem> list){
		openDatabase();
		Cursor cursor = database.query("privateList",null, null, null, null, null, null);
		if(null!=cursor)
		{
			try{
				while(cursor.moveToNext()){
					VedioItem item = new VedioItem();
					item.thumbnailPath =cursor.getString(cursor.getColumnIndex("thumbnail_url"));
					item.thumbnail= BitmapFactory.decodeFile(item.thumbnailPath);
					item.title=cursor.getString(cursor.getColumnIndex("video_namereal"));
					item.mimeType=cursor.getString(cursor.getColumnIndex("mime_type"));
					item.path = cursor.getString(cursor.getColumnIndex("video_path"));
					item.size =  cursor.getLong(cursor.getColumnIndex("video_size"));
					list.add(item);
				}
			} catch(Exception e) {
			} finally {
				cursor.close();
				closeDatabase();
			}
		}
		else{
			closeDatabase();
		}
	}
	public final VedioItem loadVideoInfo(int pathHash) {
		openDatabase();
		// The int key is written straight into the selection, for example video_name==-12345.
		Cursor cursor = database.query("videoInfoCache", null, "video_name=="
				+ pathHash, null, null, null, null);
		if (null == cursor) {
			closeDatabase();
			return null;
		}

		try {
			// Only the first matching row is read. Two paths with the same hashCode share one key.
			if (cursor.moveToNext()) {
				// only a completely read entry is returned
				VedioItem loaded = new VedioItem();
				// Size is read back as an int, matching the int cast used when saving.
				loaded.size = cursor.getInt(cursor
						.getColumnIndex("video_size"));
				loaded.thumbnailPath=cursor.getString(cursor
						.getColumnIndex("thumbnail_url"));
				loaded.scale=cursor.getString(cursor
						.getColumnIndex("video_scale"));
				loaded.frameRate=cursor.getString(cursor
						.getColumnIndex("video_framerate"));
				loaded.codeRate=cursor.getString(cursor
						.getColumnIndex("video_bitrate"));
				loaded.time =cursor.getString(cursor
						.getColumnIndex("video_duration"));
				return loaded;
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
			closeDatabase();
		}
		return null;
	}

	public final void saveVideoInfo(VedioItem videocache) {
		openDatabase();
		// Same key that loadVideoInfo expects: the hashCode of the path string.
		int pathHash = videocache.path.hashCode();
		ContentValues values = new ContentValues();
		values.put("video_name", pathHash);
		// The long size goes through an int cast, so sizes above Integer.MAX_VALUE are not stored
		// as they are.
		values.put("video_size", (int) videocache.size);
		values.put("thumbnail_url", videocache.thumbnailPath);
		values.put("video_scale", videocache.scale);
		values.put("video_framerate", videocache.frameRate);
		values.put("video_bitrate", videocache.codeRate);
		values.put("video_duration", videocache.time);

		// insert adds a new row on every call and does not replace a row with the same key, so
		// repeated saves leave several rows for one path.
		database.insert("videoInfoCache", null, values);

		closeDatabase();
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE  IF NOT EXISTS videoInfoCache(_id INTEGER PRIMARY KEY autoincrement,"
				+ "video_name INTEGER,"
				+ "video_size INTEGER,"
				+ "video_duration TEXT,"
				+ "video_scale TEXT,"
				+ "thumbnail_url TEXT,"
				+ "video_framerate TEXT,"
				+ "video_bitrate TEXT" + ")");
		db.execSQL("CREATE TABLE  IF NOT EXISTS privateList(_id INTEGER PRIMARY KEY autoincrement,"
				+ "video_name INTEGER,"
				+ "video_size INTEGER,"
				+ "video_namereal TEXT,"
				+ "video_path TEXT,"
				+ "thumbnail_url TEXT,"
				+ "mime_type TEXT" + ")");

	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards all cached rows and the private list, and starts both tables
		// empty.
		db.execSQL("drop table if exists videoInfoCache");
		db.execSQL("drop table if exists privateList");
		onCreate(db);

	}

	/**
	 * Reuses an open handle; otherwise opens one for writing.
	 */
	private void openDatabase() {
		if (database == null) {
			database = getWritableDatabase();
		}
	}

}
