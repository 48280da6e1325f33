/*
 * Lists the .mp4, .3gp and .m4v files found under DCIM on primary external storage and on an
 * external SD card, newest first, and opens the tapped one in the screen chosen by the "type"
 * extra. All views share videoList: the scan fills it, the options menu re-sorts it, and the
 * handler edits it for the long-press dialog, with each change pushed to the adapter through
 * setData. The choose button opens a file manager, and its pick comes back through
 * onActivityResult to the same openVideo dispatch. A one-time guide overlay is drawn on the first
 * window focus.
 */
package com.norrerix.videoeditor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;
import com.norrerix.videoeditor.adapter.MapListAdapter;
import com.norrerix.videoeditor.guide.GuideElement;
import com.norrerix.videoeditor.guide.GuideOverlay;
import com.norrerix.videoeditor.tool.FileDialogs;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ChooseVideoActivity extends Activity {
	private HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	private Button backButton, chooseButton;
	private ListView listView;
	MapListAdapter adapter;
	/**
	 * Each entry maps icon, name, path, size and lastmodified to strings, and the adapter binds
	 * icon, name and size to the row views.
	 */
	private List<HashMap<String, String>> videoList = new ArrayList<HashMap<String, String>>();
	private boolean loaded = false;
	Context context;
	String type;
	private String position;
	GuideOverlay guideView;
	boolean guideShown;
	List<GuideElement> guideItems = new ArrayList<GuideElement>();
	Handler handler;

	// Recursively collects video files; directories containing a dot in their name are not scanned
	private void scanDirectory(final List<HashMap<String, String>> fileList,
			File file) {
		try {
			// listFiles is called only for the filter's side effects: the filter recurses into
			// subdirectories and appends entries to fileList, and the returned array is ignored.
			// Names without any dot never become entries.
			file.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					String filename = file.getName();
					int dotPos = filename.lastIndexOf('.');
					if (dotPos == -1) {
						if (file.isDirectory()) {
							scanDirectory(fileList, file);
						}
						return false;
					}
					// The extension starts at the last dot, so "clip.old.mp4" yields ".mp4".
					String ext = filename.substring(dotPos);
					if (ext.equalsIgnoreCase(".mp4")
							|| ext.equalsIgnoreCase(".3gp")
							|| ext.equalsIgnoreCase(".m4v")) {
						// A zero-length match is accepted by the filter, but no entry is added, so
						// empty files never appear in the list.
						if (file.length() == 0) {
							return true;
						} else {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("icon", file.getAbsolutePath());
							map.put("name", file.getName());
							map.put("path", file.getAbsolutePath());
							map.put("size",formatSize(file.length()));
							map.put("lastmodified", String.valueOf(file.lastModified()));
							fileList.add(map);
							return true;
						}
					}
					
					return false;
				}
			});
		}catch (StackOverflowError e) {
			Toast.makeText(context, getResources().getString(R.string.vde_export_outofmemory), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Scales by powers of 1024 and keeps two decimals through the pattern "#.00". For example,
	 * 1536 gives "1.50K" and 1048576 gives "1.00M". Values below 1 lose the leading zero, so 0
	 * gives ".00B".
	 */
	public static String formatSize(long size) {
		DecimalFormat df = new DecimalFormat("#.00");
		if (size < 1024)
			return df.format((double) size) + "B";
		else if (size < 1048576)
			return df.format((double) size / 1024) + "K";
		else if (size < 1073741824)
			return df.format((double) size / 1048576) + "M";
		else
			return df.format((double) size / 1073741824) + "G";
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the file-manager pick started by the choose button. Its title and file
		// extras go through the same dispatch as a list tap, using the type this screen was opened
		// with.
		if (1 == requestCode) {
			if (resultCode == RESULT_OK) {
				String title, path;
				title = data.getStringExtra("title");
				path = data.getStringExtra("file");
				openVideo(title, path, type);
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vde_choosevideo_activity);
		context = this;
		// Runs on the main thread and edits videoList for the long-press dialog, which receives
		// this handler. what 0 refreshes the adapter when the list is non-empty. what 1 replaces
		// the name and path of the entry at the string index given in the map. what 2 removes the
		// entry at the Integer index.
		handler= new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (videoList.size()>0) {
						Log.e("UNIPLAYER", "receive update listview msg");
						adapter.setData(videoList);
					}
					break;
				case 1:
					HashMap<String, String> map=( HashMap<String, String> )msg.obj;
					int pos=Integer.parseInt(map.get("index"));
					HashMap<String, String> item=videoList.get(pos);
					item.put("name", map.get("name"));
					item.put("path", map.get("path"));
					adapter.setData(videoList);
					break;
				case 2:
					int index=(Integer) msg.obj;
					videoList.remove(index);
					adapter.setData(videoList);
					break;
				}
			}
			};
		type = getIntent().getStringExtra("type");
		position=getIntent().getStringExtra("postion");

		backButton = (Button) findViewById(R.id.vde_bt_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		chooseButton = (Button) findViewById(R.id.vde_bt_choose);
		chooseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sets static VideoUtils state before opening the file manager with type "3". The
				// chosen file comes back in onActivityResult.
				VideoUtils.processedCount=4;
				VideoUtils.flagP = true;
				Intent videoManagerIntent = new Intent(context, TrimFileManager.class);
				Bundle bundle = new Bundle();
				bundle.putString("type", String.valueOf(3));
				videoManagerIntent.putExtras(bundle);
				startActivityForResult(videoManagerIntent, 1);
			}
		});

		listView = (ListView) findViewById(R.id.vde_choosevideo_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, String> map = (HashMap<String, String>) adapter
						.getItem(position);
				Log.e("VideoEditor", "choosevideo_listview = "
						+ map.get("path"));
				
				openVideo(map.get("name"), map.get("path"), type);
			}

		});
		// Returning true consumes the long press, so the item click does not also open the video.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				HashMap<String, String> map = (HashMap<String, String>) adapter
						.getItem(position);
				FileDialogs.showVideoShare(context,map.get("path"), handler, position, ChooseVideoActivity.this);
				return true;
			}

		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Guarded because the adapter is assigned only at the end of onCreate.
				if (adapter != null) {				
				adapter.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (adapter != null) {
				adapter.onScrollStateChanged(view, scrollState);}
			}

		});
		// Only the primary DCIM folder is scanned, plus the external card's DCIM when VideoUtils
		// finds one. The combined results are then sorted newest first.
		String sdcardLocation = null;
		boolean isSdcardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (isSdcardExist)
			sdcardLocation = Environment.getExternalStorageDirectory()
					.toString();

		scanDirectory(this.videoList, new File(sdcardLocation + "/DCIM"));
		
		if (VideoUtils.findExternalSdCardPath()!=null){
			Log.e("VideoEditor", "sd card add");
			scanDirectory(this.videoList, new File(VideoUtils.findExternalSdCardPath() + "/DCIM"));
		}
		Collections.sort(videoList, new LastModifiedComparator());
		adapter = new MapListAdapter(context, this.videoList,
				R.layout.vde_choosevideo_listview_item, new String[] { "icon",
						"name","size" }, new int[] { R.id.vde_itemImage,
						R.id.vde_itemText, R.id.vde_itemSize });
		listView.setAdapter(this.adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 1 and 2 are the name sort and the time sort handled in onOptionsItemSelected.
		menu.add(0,1,0,getResources().getString(R.string.vde_choose_typename));
		menu.add(0,2,0,getResources().getString(R.string.vde_choose_typetime));
		return true;
	}
	@Override
	protected void onDestroy() {
		// Drops the references held in the bitmap cache and recycles the guide overlay's bitmap.
		bitmapCache.clear();
		if(guideView!=null){
			guideView.recycleBitmap();
		}
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case 1:
        	// Case-insensitive name order, so "b.mp4" sorts after "A.mp4".
        	Comparator<HashMap<String, String>> c = new Comparator<HashMap<String, String>>() {
             	
        		@Override
            	   public int compare(HashMap<String, String> a1, HashMap<String, String> a2) {
            		String name =a1.get("name");
            		String name1 =a2.get("name");
             	return name.compareToIgnoreCase(name1);
             	}
            	};
            	Collections.sort(videoList, c);
            	adapter.setData(videoList);
            return true;
        
        case 2:
			Collections.sort(videoList, new LastModifiedComparator());
			adapter.setData(videoList);
            return true;
        
    
       
    }
    return false;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// guideShown is set after the first focus change whatever happens, so the guide is tried
		// at most once per activity instance. The choose_menu preference defaults to true and is
		// cleared before drawing, so the overlay appears only until that preference has been
		// written.
		if (!guideShown&&MainActivity.guideEnabled) {
			int x, y;
			SharedPreferences settings = VideoEditorApplication
					.getDefaultPreferences();
			final boolean showInstructions = settings.getBoolean("choose_menu",
					true);
			if (showInstructions && !isFinishing()) {
				final SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("choose_menu", false);
				editor.commit();
				guideView = new GuideOverlay(this);
				// Any touch clears the highlights; returning false leaves the event to the
				// overlay's own handling.
				guideView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (guideView!=null) guideView.clearHighlights();
						return false;
					}
				});
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				addContentView(guideView, params);
				// The highlight uses the choose button's window coordinates, width and height. The
				// first text is right-aligned 10 horizontal units in from the screen edge and 45
				// vertical units below the button. The second text is centered on the screen.
				int[] l = new int[2];
				chooseButton.getLocationInWindow(l);
				x = l[0];
				y = l[1];
				GuideElement elem = new GuideElement();
				elem.x = x; 
				elem.y = y;
				elem.width = chooseButton.getWidth();
				elem.size= chooseButton.getHeight();
				elem.type = 0;
				guideItems.add(elem);
				GuideElement text = new GuideElement();
				text.text = getResources().getString(
						R.string.vde_guide_info2);
				text.align = Paint.Align.RIGHT;
				text.x = VideoEditorApplication.screenWidth
						- 10* MainActivity.horizontalUnit;
				text.y = y + 45 * MainActivity.verticalUnit;
				text.type = 2;
				guideItems.add(text);
				GuideElement text_1 = new GuideElement();
				text_1.text = getResources().getString(
						R.string.vde_guide_info2_1);
				text_1.align = Paint.Align.CENTER;
				text_1.x = VideoEditorApplication.screenWidth/2;
				text_1.y = VideoEditorApplication.screenHeight/2;
				text_1.type = 2;
				guideItems.add(text_1);
				guideView.drawHighlights(guideItems, MainActivity.contentTop);
			}

		}guideShown=true;
	}

	public void openVideo(String name, String path, String type) {

		// Every branch that launches a screen or shares also finishes this activity. trim and
		// trimaudio pass the one-item playlist plus name and path, and trimaudio adds trimaudio=1.
		// shot and the default editor get only the playlist and selected index 0.
		if (type.equals("trim")) {
			Intent intent = new Intent(context, TrimActivity.class);
			ArrayList<String> filelist = new ArrayList<String>();
			filelist.add(path);

			intent.putExtra("selected", 0);
			intent.putExtra("playlist", filelist);
			intent.putExtra("name", name);
			intent.putExtra("path", path);
			startActivity(intent);
			finish();

		} else if (type.equals("trimaudio")) {
			Intent intent = new Intent(context, TrimActivity.class);
			ArrayList<String> filelist = new ArrayList<String>();
			filelist.add(path);

			intent.putExtra("selected", 0);
			intent.putExtra("playlist", filelist);
			intent.putExtra("name", name);
			intent.putExtra("path", path);
			intent.putExtra("trimaudio", 1);
			startActivity(intent);
			finish();

		} else if (type.equals("split")) {

		} else if (type.equals("merge")) {

		} else if (type.equals("shot")) {
			Intent intent = new Intent(context, ScreenshotActivity.class);
			ArrayList<String> filelist = new ArrayList<String>();
			filelist.add(path);

			intent.putExtra("selected", 0);
			intent.putExtra("playlist", filelist);
			startActivity(intent);
			finish();

		} else if (type.equals("share")) {
			VideoUtils.shareVideo(path, this);
			finish();
		} else {

			Intent intent = new Intent(context, EditorActivity.class);
			ArrayList<String> filelist = new ArrayList<String>();
			filelist.add(path);

			intent.putExtra("selected", 0);
			intent.putExtra("playlist", filelist);

			startActivity(intent);
			finish();

		}
	}
	/**
	 * Orders entries newest first by parsing lastmodified as a long and comparing the second
	 * entry's value against the first's, so 2000 sorts before 1000. Equal values fall back to
	 * comparing the raw strings.
	 */
	public final class LastModifiedComparator implements Comparator<HashMap<String, String>>{ 
	    /** 最后修改顺序 */ 
	    @Override 
	    public final int compare(HashMap<String, String> o1
	           , HashMap<String, String> o2) { 
	        String dt1 = o1.get("lastmodified");
	        String dt2 = o2.get("lastmodified");
	         
	        int r1=Long.valueOf(dt2).compareTo(Long.valueOf(dt1));
	        if( r1==0 ){
	        	r1=o1.get("lastmodified").compareTo(o2.get("lastmodified"));
	        }
	        return r1; 
	    } 
	}
}
