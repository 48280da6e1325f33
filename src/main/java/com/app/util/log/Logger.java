/*
 * Sends messages to Android's error log only while enabled, which starts false.
 */
package com.app.util.log;

import android.util.Log;

public final class Logger {
	private static boolean enabled = false;

	public static void log(final String tag, final String msg) {
		if (enabled) {
			Log.e(tag, msg);
		}
	}
}
