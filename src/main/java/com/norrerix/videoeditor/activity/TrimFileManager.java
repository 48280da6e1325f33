/*
 * Lists files on external storage through FileAdapter, filtered by an integer "type" extra, and
 * returns the chosen file's path and title to the caller. A pick can come back two ways:
 * FileAdapter calls onPathPairReady, which answers with RESULT_OK, or the choose button reads the
 * static selectedPath and selectedTitle and answers with code 3. The static chooseButtonHandler
 * lets other code show or hide that button. The adapter is released when the screen stops and
 * again on destroy.
 */
package com.norrerix.videoeditor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.adapter.FileAdapter;

import java.util.List;

public class TrimFileManager extends Activity implements PathPairCallback {
	private FileAdapter fileAdapter;
	private ListView fileListView;
	private List<String> pendingFiles = null;
	private List<String> selectedFiles = null;
	private String currentDir = "/";
	private Button backButton;
	private Button chooseButton;
	public static String selectedPath;
	public static String selectedTitle;
	public static Handler chooseButtonHandler;

	@Override
	public final void onPathPairReady(String path, String title) {
		Intent intent = new Intent(this, ChooseVideoActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("file", path);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vde_fileselect);
		Intent intent = getIntent();
		// The "type" extra must be a String holding an integer; a missing or non-numeric value
		// throws here.
		int type = Integer.parseInt(intent.getExtras().getString("type"));

		fileAdapter = new FileAdapter(this, VideoUtils.getExternalStoragePath(), type, this);
		fileListView = (ListView) findViewById(R.id.vde_media_list);
		fileListView.setAdapter(fileAdapter);
		fileListView.setOnItemClickListener(fileAdapter);
		fileListView.setOnItemLongClickListener(fileAdapter);

		// The cache database check is made only when VideoUtils.scaleMode is 1.
		if (1 == VideoUtils.scaleMode) {
			VideoUtils.hasCacheDatabaseError(this);
		}

		backButton = (Button) findViewById(R.id.vde_bt_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		chooseButton = (Button) findViewById(R.id.vde_bt_choose);
		chooseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.e("VideoEditor", "music_path="+selectedPath);
				// selectedPath is a static field set outside this class, so it may still hold a
				// value from an earlier visit.
				if (selectedPath == null || selectedPath.equals("")) {
					Toast.makeText(TrimFileManager.this, "Please select a song", Toast.LENGTH_SHORT).show();
					return;
				}

				Intent intent = new Intent(TrimFileManager.this, ChooseVideoActivity.class);
				intent.putExtra("title", selectedTitle);
				intent.putExtra("file", selectedPath);
				// Result code 3 separates a button choice from the RESULT_OK sent by
				// onPathPairReady.
				setResult(3, intent);
				finish();

			}
		});
		// Static so code outside this activity can post to it: what 0 shows the choose button, 1
		// hides it, anything else is ignored.
		chooseButtonHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					chooseButton.setVisibility(View.VISIBLE);
				} else if (msg.what == 1) {
					chooseButton.setVisibility(View.GONE);
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fileAdapter != null) {
			fileAdapter.release();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys go to the adapter first; only keys it does not consume reach the default handling.
		if (fileAdapter.onKey(null, keyCode, event)) {
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Release runs here and again in onDestroy, so release is called twice when both happen.
		if (fileAdapter != null) {
			fileAdapter.release();
		}
	}
}
