/*
 * Keeps one static Android Context that every instance shares, set through initContext.
 */
package com.norrerix.videoeditor.utils.storage;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

public class AppStorage implements Serializable {
	private static final long serialVersionUID = 1L;
	private HashMap<String, Serializable> data;

	private static Context appContext = null;
	
	public static void initContext(Context context) {
		// Only the first call with a non-null context stores it; later calls leave the stored
		// context unchanged.
		if (AppStorage.appContext == null) {
			AppStorage.appContext = context;
		}
	}
	
	
	

}
