/*
 * An activity with no behavior beyond the platform Activity.
 */
package com.norrerix.videoeditor.activity;

import android.app.Activity;

public class SettingActivity extends Activity {

}
