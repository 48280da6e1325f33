package com.norrerix.stubs;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stand-in for a device's mounted shared storage: Robolectric reports the external storage (its temp
 * folder) as removed, a device with the app installed has it mounted.
 */
@Implements(Environment.class)
public class ShadowMountedEnvironment extends ShadowEnvironment {

	@Implementation
	protected static String getExternalStorageState() {
		return Environment.MEDIA_MOUNTED;
	}
}
