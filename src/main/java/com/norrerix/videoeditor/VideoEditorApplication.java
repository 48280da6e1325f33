/*
 * Builds process-wide state when the application starts. It stores the static context and instance
 * and sets up the crash handler. It creates the VideoEditor, workspace and imagecache directories
 * under external storage, plus a VideoEditor folder on a second card if one is found, and it
 * records the screen size. Other code reads these through static getters, so the paths stay null
 * until onCreate has run. getVideoOutputDir chooses between the two storage roots.
 */
package com.norrerix.videoeditor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.norrerix.videoeditor.activity.VideoUtils;
import com.norrerix.videoeditor.cache.PictureUrlCache;
import com.norrerix.videoeditor.crash.CrashHandler;
import com.norrerix.videoeditor.utils.storage.AppStorage;

import java.io.File;

public class VideoEditorApplication extends Application {

	public static VideoEditorApplication instance;
	public static int screenHeight = 0;
	public static int screenWidth = 0;
	public static Context context;

	private static String imageCacheDirectory;
	private static String videoDirectory;
	private static String workspaceDirectory;

	private static String secondaryDirectory;

	public static boolean hasSecondaryStorage = false;
	
	public static String getImageCacheDirectoryPath() {
		return imageCacheDirectory;
	}

	/**
	 * videoDirectory is stored with a trailing slash already, and this adds another.
	 */
	public static String getVideoDirectoryWithSlash(){
		return videoDirectory+"/";
	}

	/**
	 * The singleton that to create VideoEditorApplication instance.
	 * 
	 * @return VideoEditorApplication
	 */
	public static VideoEditorApplication getInstance() {
		// Returns the object stored by onCreate, or builds one with the public constructor if
		// called before that.
		if (null == instance) {
			instance = new VideoEditorApplication();
		}
		return instance;
	}

	/**
	 * accessor to the shared preference
	 * 
	 * @return SharedPreferences
	 */
	public static SharedPreferences getDefaultPreferences() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		return prefs;
	}

	public static String getVideoDirectory() {
		return videoDirectory;
	}

	public static String getWorkspaceDirectory() {
		return workspaceDirectory;
	}

	/** The output location chosen in SettingPathActivity: 1 (the default) is the SD card, when there is one. */
	public static String getVideoOutputDir() {
		// The secondary folder is used only when a second card was found and output_path_type is
		// 1, which is also the value used when it is unset. Otherwise the primary folder is
		// returned.
		if (hasSecondaryStorage && getDefaultPreferences().getInt("output_path_type", 1) == 1) {
			return secondaryDirectory;
		}
		return videoDirectory;
	}

	public static String getAudioOutputDir() {
		return getVideoOutputDir();
	}

	/**
	 * Public constructor.
	 */
	public VideoEditorApplication() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		instance = this;
		Log.e("VideoEditor", "Application start");
		CrashHandler crash = CrashHandler.getInstance();
		crash.init(context);

		// If storage is not mounted the root stays empty, so the folders resolve to /VideoEditor/
		// and its subfolders at the filesystem root.
		String storageRoot = "";
		if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
			storageRoot = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
			Log.e("VideoEditor", "SD1Path="+storageRoot);
		}

		// A second card, when found, gets its own VideoEditor folder and sets hasSecondaryStorage,
		// which getVideoOutputDir checks.
		String extSd2 = VideoUtils.findExternalSdCardPath();
		if (extSd2!=null){
			File vdir = new File(extSd2 + "/VideoEditor/");
			if (!vdir.exists()) {
				vdir.mkdirs();
			}
			Log.e("VideoEditor", "SD2Path="+extSd2);
			secondaryDirectory = vdir.getAbsolutePath()+"/";
			VideoEditorApplication.hasSecondaryStorage = true;
		}

		File vdir = new File(storageRoot + "/VideoEditor/");
		if (!vdir.exists()) {
			vdir.mkdirs();
		}
		videoDirectory = vdir.getAbsolutePath()+"/";

		vdir = new File(storageRoot + "/VideoEditor/workspace/");
		if (!vdir.exists()) {
			vdir.mkdirs();
		}
		workspaceDirectory = vdir.getAbsolutePath()+"/";

		vdir = new File(storageRoot + "/VideoEditor/imagecache/");
		if (!vdir.exists()) {
			vdir.mkdirs();
		}
		imageCacheDirectory = vdir.getAbsolutePath()+"/";

		// These run only after every directory field has been assigned.
		AppStorage.initContext(this);
		PictureUrlCache.initImageDir();

		// Screen dimensions are read from the resources' display metrics in pixels.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		Log.e("VideoEditor", "width" + dm.widthPixels);
		Log.e("VideoEditor", "height" + dm.heightPixels);
	}

}
