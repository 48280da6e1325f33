/*
 * Lays out the home screen as a vertical column of buttons built in code, each starting another
 * screen, some with a "type" extra naming the tool. About opens a dialog instead. onCreate also
 * fills the static display values from the screen density and the status bar and action bar
 * heights. It starts the config fetch at most once per process, guarded by a static flag.
 */
package com.norrerix.videoeditor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The home screen: opens each tool, and holds the app-wide values the other screens read.
 */
public class MainActivity extends Activity {

	public static boolean guideEnabled = true;
	// the guide's text offset unit, row unit and highlight shift
	public static float horizontalUnit = 1;
	public static float verticalUnit = 1;
	public static int contentTop = 0;
	public static float density = 1;
	public static String remoteConfig = "";
	public static boolean exportFinished = false;
	public static boolean isCompactMode = false;
	public static boolean isSpecialMode = false;
	public static boolean bannerEnabled = false;
	public static int listMode = 0;

	private static boolean configFetched = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both units take the density, so with a density of 3 each unit becomes 3 pixels.
		density = getResources().getDisplayMetrics().density;
		horizontalUnit = density;
		verticalUnit = density;
		// the guides' screens show their content below the status bar and their action bar
		int statusBar = getResources().getIdentifier("status_bar_height", "dimen", "android");
		TypedArray actionBar = obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
		// With a 72 px status bar and a 168 px action bar, contentTop is 240. The action bar falls
		// back to 0 if the attribute is unset.
		contentTop = (statusBar > 0 ? getResources().getDimensionPixelSize(statusBar) : 0)
				+ actionBar.getDimensionPixelSize(0, 0);
		// The TypedArray is recycled only after its value has been read.
		actionBar.recycle();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		addButton(layout, "New project", EditorChooseActivity.class, "input");
		addButton(layout, "Trim video", ChooseVideoActivity.class, "trim");
		addButton(layout, "Cut audio", ChooseVideoActivity.class, "trimaudio");
		addButton(layout, "Screenshot", ChooseVideoActivity.class, "shot");
		addButton(layout, "Share video", ChooseVideoActivity.class, "share");
		addButton(layout, "My outputs", ExportActivity.class, null);
		addButton(layout, "Export quality", SettingEditorActivity.class, null);
		addButton(layout, "Output location", SettingPathActivity.class, null);
		Button about = new Button(this);
		about.setText("About");
		about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AboutDialog(MainActivity.this).show();
			}
		});
		layout.addView(about);
		setContentView(layout);

		if (!configFetched) {
			// The flag is set before the task runs, so a recreated home screen does not fetch
			// again.
			configFetched = true;
			new ConfigFetchTask().execute();
		}
	}

	/**
	 * A null type adds no extra. "Trim video" and "Cut audio" open the same screen, told apart
	 * only by "trim" and "trimaudio".
	 */
	private void addButton(LinearLayout layout, String text, final Class<?> screen, final String type) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, screen);
				if (type != null) {
					intent.putExtra("type", type);
				}
				startActivity(intent);
			}
		});
		layout.addView(button);
	}
}
