/*
 * Lets the user pick videos and images and appends their paths as clips to a MediaDatabase, which
 * either arrives serialized in the "serializableImgData" extra or is created fresh. Videos come
 * from a recursive scan of DCIM on external storage and, when found, the external SD card, sorted
 * newest first and shown in a list whose header row opens TrimFileManager for a result. Images
 * come from a MediaStore query on a worker thread that groups rows by album and posts each album
 * back through the handler. Tapping an album opens an image grid, and every pick refreshes the
 * bottom clip strip. Back either closes the grid or returns the database to the caller with result
 * code 4, while the choose button opens EditorActivity; onDestroy releases adapters and then nulls
 * fields by reflection.
 */
package com.norrerix.videoeditor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;
import com.norrerix.videoeditor.adapter.AlbumListAdapter;
import com.norrerix.videoeditor.adapter.ClipThumbnailAdapter;
import com.norrerix.videoeditor.adapter.ImageGridAdapter;
import com.norrerix.videoeditor.adapter.MapListAdapter;
import com.norrerix.videoeditor.guide.GuideElement;
import com.norrerix.videoeditor.guide.GuideOverlay;
import com.norrerix.videoeditor.loader.BufferConfig;
import com.norrerix.videoeditor.tool.FileDialogs;
import com.norrerix.videoeditor.tool.HorizontalListView;
import com.norrerix.videoeditor.tool.MediaInfo;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.MediaLimits;

public class EditorChooseActivity extends Activity{
	MapListAdapter videoAdapter;
	ListView videoListView;
	private String type;
	Context context;
    Cursor cursor = null;
    Handler handler = null;
    /**
     * Selects the MediaStore columns in loadAlbums: 1 reads "_data" and "bucket_display_name",
     * while 0 would read "path" and "albums".
     */
    int sourceType = 1;
	private List<String> selectedPaths = new ArrayList<String>();
	/**
	 * Each map holds the keys icon, name, path, size and lastmodified as built by scanVideos.
	 * Handler messages 1 and 2 edit it by index, so its order must match the adapter's item order.
	 */
	private List<HashMap<String, String>> videoEntries = new ArrayList<HashMap<String, String>>();
	private boolean pendingScan = false;
	/**
	 * image grid adapter
	 */
	private ImageGridAdapter imageGridAdapter;
	/**
	 * image select data
	 */
	MediaDatabase mediaDatabase = null;
	/**
	 * Thumbnail size and spacing in pixels, read in showAlbum and used only to work out the grid's
	 * column count.
	 */
	private int thumbnailSize;
	private int thumbnailSpacing;
	/**
	 *  exit activity button
	 */
	private Button backButton;
	/**
	 * Add image select button
	 */
	private Button chooseButton;
	/**
	 * Holds the value of the extra named "postion", spelled as the code reads it.
	 */
	private String position;
	/**
	 * current input or select activity
	 */
	boolean isInput;
	/**
	 * bottom select image list
	 */
	HorizontalListView bottomClipList;
	/**
	 * album item adapter
	 */
	AlbumListAdapter albumAdapter;
	/**
	 * album list view
	 */
	ListView photoListView;
	/**
	 * image list adapter
	 */
	ClipThumbnailAdapter clipAdapter;
	/**
	 * album data
	 */
	List<MediaInfo> albums;
	/**
	 *  image list view
	 */
	private GridView imageGrid;
	/**
	 * image grid container
	 */
	FrameLayout gridContainer;
	/**
	 * guide view
	 */
	GuideOverlay guideView;
	/**
	 * Set on the first window focus change, so the guide check in onWindowFocusChanged runs at
	 * most once per instance.
	 */
	boolean guideShown;
	List<GuideElement> guideItems = new ArrayList<GuideElement>();
	/**
	 * video select button
	 */
	Button videoTabButton;
	/**
	 * image select button
	 */
	Button imageTabButton;
	/**
	 * delete icon container
	 */
	private FrameLayout deleteContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs in this order: choose the layout, build the handler, ensure the video directory
		// exists, load or create the database, wire the views, and finally scan DCIM synchronously
		// on the main thread. videoAdapter is created last, so listeners that run earlier must
		// allow for it being null.
		super.onCreate(savedInstanceState);
		// playerMode and editMode use the default layout. Only in that case are the video and
		// image tab buttons looked up below, under the same condition.
		if (VideoUtils.displayMode != VideoUtils.playerMode&&VideoUtils.displayMode != VideoUtils.editMode) 
		    setContentView(R.layout.vde_editorchoose_activity);
		else setContentView(R.layout.vde_editorchoose_activitydefault);
		context = this;
		// Created on the main thread, so messages are handled there. Case 0 pushes non-empty
		// entries to the adapter. Case 1 expects a map with "index", "name" and "path", and
		// overwrites name and path of videoEntries at that index: index "3" edits
		// videoEntries.get(3). Case 2 removes the entry at an Integer index.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0: {
						// update lists
						if (videoEntries.size() > 0)
						{
							Log.e("UNIPLAYER", "receive update listview msg");
							videoAdapter.setData(videoEntries);
						}
						break;
					}
					case 1: {
						HashMap<String, String> result = (HashMap<String, String>) msg.obj;
						// The map must carry a decimal "index"; a missing or non-numeric value
						// makes parseInt throw.
						int old_index = Integer.parseInt(result.get("index"));
						HashMap<String, String> old_map = videoEntries.get(old_index);
						old_map.put("name",
								result.get("name"));
						old_map.put("path",
								result.get("path"));
						videoAdapter.setData(videoEntries);
						break;
					}
					case 2: {
						// Unboxing to int makes remove(int) drop the entry by position rather than
						// searching for an equal object.
						int delete_index = (Integer) msg.obj;
						videoEntries.remove(delete_index);
						videoAdapter.setData(videoEntries);
						break;
					}
					default:break;
				}
			}
		};

		String root = VideoEditorApplication.getVideoDirectory();
		String workspace = VideoEditorApplication.getWorkspaceDirectory();
		File file = new File(root);
		if (!file.exists()) {
			file.mkdirs();
		}
		// When the caller passed no database, a new one is rooted at the video and workspace
		// directories.
		mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra("serializableImgData");
		// create select data object
		if (mediaDatabase == null) {
			mediaDatabase = new MediaDatabase(root, workspace);
		}
		// if input or select activity
		if (getIntent().getStringExtra("type").equals("input")) {
			isInput = true;
		} else {
			isInput = false;
		}
		type = getIntent().getStringExtra("type");
		position = getIntent().getStringExtra("postion");
		backButton = (Button) findViewById(R.id.vde_bt_back);
		// If the image grid is open, back returns to the album list. Otherwise, in select mode,
		// the database is handed back with result code 4 before finishing. onKeyDown repeats this
		// logic for the hardware key.
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gridContainer.getVisibility() == View.VISIBLE) {
					try {
						photoListView.setVisibility(View.VISIBLE);
						gridContainer.setVisibility(View.GONE);
					} catch (NullPointerException e) {
					}
				} else {
					if (!isInput) {
						Intent intent = new Intent(context,
								EditorActivity.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("serializableImgData",
								mediaDatabase);
						intent.putExtras(bundle);
						setResult(4, intent);
					}
					finish();
				}
			}
		});
		chooseButton = (Button) findViewById(R.id.vde_bt_choose);
		// In select mode the button is hidden, and the result goes back through the back paths
		// instead.
		if (!isInput) {
			try {
				chooseButton.setVisibility(View.GONE);
			} catch (NullPointerException e) {
			}
		}
		chooseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no clips only a toast appears. Otherwise EditorActivity gets the database
				// plus a one-item playlist holding the first clip's path with selected index 0,
				// and this activity finishes.
				if (mediaDatabase.getClipList().size() == 0) {
					Toast.makeText(
							context,
							getResources().getString(R.string.vde_addimg_ok_info),
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(context, EditorActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("serializableImgData", mediaDatabase);
					intent.putExtras(bundle);
					ArrayList<String> paths = new ArrayList<String>();
					paths.add(mediaDatabase.getClipList().get(0).path);
					intent.putExtra("selected", 0);
					intent.putExtra("playlist", paths);
					startActivity(intent);
					finish();
				}
			}
		});
		videoListView = (ListView) findViewById(R.id.vde_choosevideo_listview);
		LayoutInflater myInflater = (LayoutInflater) this
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View myView = myInflater.inflate(R.layout.vde_choosevideo_listview_hearview, null);
		// The header occupies list position 0, so adapter items are shifted by one: tapping
		// position 3 reads adapter item 2.
		videoListView.addHeaderView(myView);
		videoListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The header row opens TrimFileManager with type "3" under request code 1;
						// the chosen file comes back in onActivityResult.
						if (position == 0) {
							VideoUtils.processedCount = 4;
							VideoUtils.flagP = true;
							Intent intent = new Intent(context, TrimFileManager.class);
							Bundle bundle = new Bundle();
							bundle.putString("type", String.valueOf(3));
							intent.putExtras(bundle);
							startActivityForResult(intent, 1);
						} else {
							// Adding is refused only once the list already holds more than
							// MediaLimits.maxClips clips, so with exactly maxClips clips one more
							// is still added.
							if (mediaDatabase.getClipList().size() > MediaLimits.maxClips) {
								Toast.makeText(
										EditorChooseActivity.this,
										getResources()
												.getString(
														R.string.vde_exceed_cliplimit),
										Toast.LENGTH_SHORT).show();
							} else {
								@SuppressWarnings("unchecked")
								HashMap<String, String> paramsMap = (HashMap<String, String>) videoAdapter
										.getItem(position - 1);
								Log.e("VideoEditor",
										"choosevideo_listview = "
												+ paramsMap.get("path"));
								mediaDatabase.addClip(paramsMap.get("path"));
								// Refreshes the strip with the updated list and reveals it when
								// this is the first clip.
								clipAdapter.setClips(mediaDatabase.getClipList());
								try {
									if (bottomClipList.getVisibility() == View.GONE) {
										bottomClipList
												.setVisibility(View.VISIBLE);
									}
								} catch (NullPointerException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
		videoListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Long-pressing the header is not consumed. Other rows pass the path, the
						// handler and the entry index position - 1, the same index that handler
						// cases 1 and 2 use on videoEntries.
						if (position != 0) {
							@SuppressWarnings("unchecked")
							HashMap<String, String> paramsMap = (HashMap<String, String>) videoAdapter
									.getItem(position - 1);
							FileDialogs.showVideoShare(context,
									paramsMap.get("path"), handler,
									position - 1,
									EditorChooseActivity.this);
						}
						return position != 0;
					}
				});

		videoListView.setOnScrollListener(new AbsListView.OnScrollListener() {
						public void onScroll(AbsListView lw, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
							// The null check is needed because this listener is attached before
							// videoAdapter is created at the end of onCreate.
							if (videoAdapter != null)
								videoAdapter.onScroll(lw, firstVisibleItem, visibleItemCount,
										totalItemCount);
						}

						public void onScrollStateChanged(AbsListView v,
								int scrollState) {
							if (videoAdapter != null)
								videoAdapter.onScrollStateChanged(v, scrollState);
						}
					});
		// Shared by the album adapter, the photo list click handler and onDestroy; loadAlbums
		// fills it through its adapter.
		albums = new ArrayList<MediaInfo>();
		// The tab buttons exist only in the default layout, which is chosen under this same
		// condition.
		if (VideoUtils.displayMode == VideoUtils.playerMode||VideoUtils.displayMode == VideoUtils.editMode) {
			videoTabButton = (Button) findViewById(R.id.vde_bt_choose_video);
			videoTabButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					videoTabButton.setBackgroundResource(R.drawable.vde_tab_select_bg);
					imageTabButton.setBackgroundResource(R.drawable.vde_tab_normal_bg);
					try {
						videoListView.setVisibility(View.VISIBLE);
						photoListView.setVisibility(View.GONE);
					} catch (NullPointerException e) {
					}
				}
			});
			imageTabButton = (Button) findViewById(R.id.vde_bt_choose_img);
			imageTabButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					imageTabButton.setBackgroundResource(R.drawable.vde_tab_select_bg);
					videoTabButton.setBackgroundResource(R.drawable.vde_tab_normal_bg);
					try {
						videoListView.setVisibility(View.GONE);
						photoListView.setVisibility(View.VISIBLE);
					} catch (NullPointerException e) {
					}
					// Each tap on the image tab clears the old albums and queries MediaStore
					// again.
					if (albums.size() > 0) {
						albums.clear();
					}
					loadAlbums();
				}
			});
		}
		photoListView = (ListView) findViewById(R.id.vde_photo_listview);
		photoListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The photo list has no header, so the position indexes albums directly;
						// tags holds that album's "id&path" strings.
						List<String> fileList = albums.get(position).tags;
						showAlbum(context, fileList);
					}
				});

		imageGrid = (GridView) findViewById(R.id.vde_gridView1);
		gridContainer = (FrameLayout) findViewById(R.id.vde_fm_gridview);
		try {
			// trimMode opens on the album list; every other mode opens on the video list.
			if (VideoUtils.displayMode == VideoUtils.trimMode) {
				photoListView.setVisibility(View.VISIBLE);
				if (albums.size() > 0) {
					albums.clear();
				}
				loadAlbums();

			} else {
				videoListView.setVisibility(View.VISIBLE);
				photoListView.setVisibility(View.GONE);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// The strip shares the same database and clip list as the pickers, so clips added here are
		// what it shows.
		bottomClipList = (HorizontalListView) findViewById(R.id.vde_bottom_hs_view);
		clipAdapter = new ClipThumbnailAdapter(context);
		clipAdapter.setClips(mediaDatabase.getClipList());
		bottomClipList.bindAdapter(clipAdapter);
		bottomClipList.setMediaDatabase(mediaDatabase);
		if (mediaDatabase.getClipList().size() > 0) {
			try {
				bottomClipList.setVisibility(View.VISIBLE);
			} catch (NullPointerException e) {
			}
		}
		deleteContainer = (FrameLayout) findViewById(R.id.vde_fm_delete);
		bottomClipList.setTrashView(deleteContainer, isInput);
		// Returning false leaves long presses on the strip unconsumed.
		bottomClipList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return false;
			}
		});

		// When external storage is not mounted, storageDirectory stays null and the path becomes
		// "null/DCIM", which lists nothing.
		file = null;
		String state = android.os.Environment.getExternalStorageState();
		String storageDirectory = null;
		if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
			file = android.os.Environment.getExternalStorageDirectory();
			storageDirectory = file.toString();
		}
		File rootFile = new File(storageDirectory+"/DCIM");
		// Both scans fill videoEntries before any adapter exists, so no update message is needed
		// for the initial load.
		scanVideos(videoEntries, rootFile);
		if (VideoUtils.findExternalSdCardPath() != null) {
			Log.e("VideoEditor", "sd card add");
			scanVideos(videoEntries, new File(VideoUtils.findExternalSdCardPath()
					+ "/DCIM"));
		}
		// Sorting happens after both scans, so entries from both roots are ordered together,
		// newest first.
		ModifiedTimeComparator comparator = new ModifiedTimeComparator();
		Collections.sort(videoEntries, comparator);
		videoAdapter = new MapListAdapter(context,
				videoEntries, R.layout.vde_choosevideo_listview_item, new String[] { "icon",
						"name", "size",  }, new int[] { R.id.vde_itemImage, R.id.vde_itemText,
						R.id.vde_itemSize });
		videoListView.setAdapter(videoAdapter);
		videoAdapter.enableHeader();
	}

	/**
	 * Returns the text before the first '&' of each entry: "42&/sdcard/DCIM/a.jpg" gives "42". An
	 * entry without '&' is returned whole.
	 */
	private static List<String> extractIds(List<String> paths) {
	    ArrayList<String> ids = new ArrayList<String>();
	    for (int i = 0; i < paths.size(); i ++) {
	        ids.add(paths.get(i).split("&")[0]);
	    }
	    return ids;
  }

	
	/**
	 * Orders maps by their "lastmodified" value, newest first. compare on times 1000 and 2000
	 * returns 2000.compareTo(1000) = 1, so the older map sorts after. Equal times compare as 0,
	 * and Collections.sort is stable, so such entries keep their scan order. A missing or
	 * non-numeric value throws from Long.valueOf.
	 */
	public final class ModifiedTimeComparator implements Comparator {
		public int compare(Object arg0, Object arg1) {
			HashMap<String, String> mapFirst = (HashMap<String, String>) arg0;
			HashMap<String, String> mapNext = (HashMap<String, String>) arg1;
			String first = mapFirst.get("lastmodified");
			String second = mapNext.get("lastmodified");
			Long firstTime = Long.valueOf(first);
			Long secondTime = Long.valueOf(second);
			int result = secondTime.compareTo(firstTime);
			if (result == 0) {
				result = mapFirst.get("lastmodified")
						.compareTo(mapNext.get("lastmodified"));
			}
			return result;
		}
	}

	private void scanVideos(final List<HashMap<String, String>> paramsList,
			final File file) {
		try {
			// The filter is used as a visitor: matching files are added to paramsList as a side
			// effect, and the array listFiles returns is discarded.
			file.listFiles(new FileFilter() {
				public boolean accept(File file) {
					String f = file.getName();
					// The extension runs from the first dot, so "clip.final.mp4" gives
					// ".final.mp4" and is skipped. Any name containing a dot, directories
					// included, never reaches the directory branch, so dotted folders are not
					// descended into.
					int i = f.indexOf('.');
					if (i != -1) {
						String s = f.substring(i);
						if (s.equalsIgnoreCase(".mp4")
								|| s.equalsIgnoreCase(".3gp")
								|| s.equalsIgnoreCase(".m4v")) {
							long size = file.length();
							// Zero-length files are left out of the list.
							if (size == 0) {
								return true;
							}
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("icon", file.getAbsolutePath());
							Log.e("VideoEditor",
									"file.getAbsolutePath()="
											+ file.getAbsolutePath());
							map.put("name", file.getName());
							map.put("path", file.getAbsolutePath());
							map.put("size", formatSize(file.length()));
							map.put("lastmodified",
									String.valueOf(file.lastModified()));
							paramsList.add(map);
							return true;
						}
						return false;
					} else if (file.isDirectory()) {
						scanVideos(paramsList, file);
						return false;
					}
					return false;
				}

			});
		} catch (StackOverflowError e) {
			Toast.makeText(
					context,
					this.getResources().getString(
							R.string.vde_export_outofmemory), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Picks the largest unit the size reaches, using 1024-based steps, and always prints two
	 * decimals. For example, 1536 gives "1.50K" and 500 gives "500.00B". The "#" pattern drops a
	 * leading zero, so 0.5 would print ".50".
	 */
	public static String formatSize(long size) {
		DecimalFormat formater = new DecimalFormat("#.00");
		if (size < 1024) {
			return formater.format((double) size) + "B";
		} else if (size < 1048576) {
			return formater.format((double) size / 1024) + "K";
		} else if (size < 1073741824) {
			return formater.format((double) size / 1048576) + "M";
		} else {
			return formater.format((double) size / 1073741824) + "G";
		}
	}

	/**
	 * Swaps the album list for the grid and builds a grid adapter from the album's media ids. Grid
	 * positions match paths one to one, so an item click reads the path after '&' from the same
	 * entry.
	 */
	public final void showAlbum(Context context, final List<String> paths) {
		try {
			gridContainer.setVisibility(View.VISIBLE);
			photoListView.setVisibility(View.GONE);
		} catch (NullPointerException e) {

		}
		imageGridAdapter = new ImageGridAdapter(context, extractIds(paths));
		thumbnailSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		thumbnailSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);
		imageGrid.setAdapter(imageGridAdapter);
		// Columns are set once, on the first layout where the grid has a width; the listener then
		// removes itself. For example, width 720, size 100 and spacing 8 give 720 / 108 = 6 columns,
		// each 720 / 6 - 8 = 112 pixels wide. While the width is 0, no column fits and the count
		// stays 0, so a later layout tries again.
		imageGrid.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (imageGridAdapter.getColumnCount() == 0) {
							final int numColumns = (int) Math
									.floor(imageGrid.getWidth()
											/ (thumbnailSize + thumbnailSpacing));
							if (numColumns > 0) {
								final int columnWidth = (imageGrid.getWidth() / numColumns)
										- thumbnailSpacing;
								imageGridAdapter.setColumnCount(numColumns);
								imageGridAdapter.setColumnWidth(columnWidth);
								imageGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
						}
					}
				});
		imageGrid
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						if (mediaDatabase.getClipList().size() > MediaLimits.maxClips) {
							Toast.makeText(
									EditorChooseActivity.this,
									getResources().getString(
											R.string.vde_exceed_cliplimit),
									Toast.LENGTH_SHORT).show();
						} else {
							// The path is the text between the first and second '&': a file path
							// that itself contains '&' is cut short there.
							String filePath = paths.get(position).split("&").length > 1 ? paths
									.get(position).split("&")[1] : null;
							if (filePath == null) {
								Toast.makeText(EditorChooseActivity.this,
										"Unsupported image format",
										Toast.LENGTH_SHORT).show();
							} else {
								// Files whose extension VideoUtils cannot read are refused with a
								// toast instead of being added.
								if (VideoUtils.getFileExtension(filePath) == null) {
									Toast.makeText(EditorChooseActivity.this,
											"Unsupported image format",
											Toast.LENGTH_SHORT).show();
								} else {
									mediaDatabase
											.addClip(paths.get(position).split("&").length > 1 ? paths
													.get(position).split("&")[1]
													: null);
									imageGridAdapter.filter.setFilter("");
									clipAdapter.setClips(mediaDatabase.getClipList());
									if (bottomClipList.getVisibility() == View.GONE)
										try {
											bottomClipList
													.setVisibility(View.VISIBLE);
										} catch (NullPointerException e) {
										}
								}
							}
						}
					}
				});
	}

	/**
	 * Releases the adapters and clears the lists first, then uses reflection to hide and null the
	 * remaining object fields. Several fields are already null by the later checks, so only the
	 * branches whose field is still set do any work.
	 */
	protected void onDestroy() {
		if (guideView != null) {
			guideView.recycleBitmap();
		}
		context = null;
		videoAdapter.release();
		videoAdapter = null;
		videoListView = null;
		videoEntries.clear();
		videoEntries = null;
		type = null;
		handler = null;
		cursor = null;
		if(selectedPaths != null) {
		  selectedPaths.clear();
		  selectedPaths = null;
		}
		if(imageGridAdapter != null) {
			imageGridAdapter.release();
			imageGridAdapter = null;
		}
		bottomClipList = null;
		if(clipAdapter != null) {
		  clipAdapter.clearCache();
		  clipAdapter = null;
		}
		mediaDatabase = null;
		deleteContainer = null;
		if (videoListView != null) {
			videoListView.setAdapter(null);
			videoAdapter = null;
		}
		if (bottomClipList != null) {
			clipAdapter = null;
		}
		// photoListView has not been cleared yet, so album thumbnails that are not already
		// recycled get recycled here before the list is dropped.
		if (photoListView != null) {
			photoListView.setAdapter(null);
			albumAdapter = null;
			if (albums.size() != 0) {
				for (int i = 0; i < albums.size(); i++) {
					MediaInfo mediaInfo = albums.get(i);
					if (mediaInfo.thumbnail != null
							&& !mediaInfo.thumbnail.isRecycled()) {
						mediaInfo.thumbnail.recycle();
						mediaInfo.thumbnail = null;
					}
				}
			}
			albums.clear();
			albums = null;
		}
		if(imageGridAdapter != null) {
			imageGrid = null;
			imageGridAdapter.release();
			imageGridAdapter = null;
		}
		try {
			// Resolves the runtime class, whose getDeclaredFields excludes inherited fields, so
			// Activity's own fields are left alone.
			Class<?> mClass = Class.forName(this.getClass().getName());
			Field[] fs = mClass.getDeclaredFields();
			for (int i = 0; i < fs.length; i++) {
				Field f = fs[i];
				try {
					Class<?> type = f.getType();
					String strType = Modifier.toString(f.getModifiers());// get field modifiers
					// Only non-static, non-final, non-primitive fields are touched. Views are set
					// to GONE before their field is nulled, and each field is wrapped separately
					// so one failure does not stop the rest.
					if (strType.indexOf("final") == -1
							&& strType.indexOf("static") == -1// do not set static/final field
							&& !type.isPrimitive()) {// do not set primitive fields
						f.setAccessible(true);
						Object obj = f.get(this);
						if(obj != null) {
						  if(obj instanceof View) {
							((View)obj).setVisibility(View.GONE);
						  }
						  f.set(this, null);
						}
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
		System.gc();
	}

	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 1, 0, this.getResources().getString(R.string.vde_choose_typename));
		menu.add(0, 2, 0, this.getResources().getString(R.string.vde_choose_typetime));
		return true;
	}

	/**
	 * Installs a fresh adapter at once and fills it asynchronously. The adapter and context are
	 * captured in finals so the worker and callback use this call's values even after the fields
	 * change.
	 */
	public final void loadAlbums() {
		albumAdapter = new AlbumListAdapter(context, albums);
		photoListView.setAdapter(albumAdapter);
		final AlbumListAdapter adapter = albumAdapter;
		final Context queryContext = context;
		// Each album is posted to the main thread and added only if albumAdapter is still this
		// call's adapter. After onDestroy the handler is null and results are dropped.
		final BufferConfig.ResultCallback callback = new BufferConfig.ResultCallback() {
					public void onResult(final Object result) {
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									// a newer load (the tab tapped again) has its own adapter
									if (albumAdapter == adapter)
										adapter.addAlbum((MediaInfo) result);
								}
							});
						}
					}
				};
		// group the media store images by album on a worker thread
		new Thread(new Runnable() {
			public void run() {
				Cursor cursor = null;
				try {
					// Selects images whose path ends in one of the listed extensions, newest
					// first. A failing query ends the load with no albums.
					cursor = queryContext.getContentResolver()
							.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
									"_data LIKE  '%.jpg' or _data LIKE  '%.jpeg' or _data LIKE  '%.png' or _data LIKE  '%.gif' or _data LIKE  '%.bmp'",
									null, "date_modified desc");
				} catch (Exception e) {
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
					return;
				}
				HashMap<String, LinkedList<String>> albumMap;
				try {
					albumMap = new HashMap<String, LinkedList<String>>();
					String pathColumn;
					String albumColumn;
					if (sourceType == 0) {
						pathColumn = "path";
						albumColumn = "albums";
					} else {
						pathColumn = "_data";
						albumColumn = "bucket_display_name";
					}
					// Groups rows into album name to "id&path" lists. Cursor order is newest
					// first, so each list starts with the album's newest image. A null bucket name
					// groups under a null key.
					if (cursor != null && cursor.moveToFirst() && !cursor.isClosed()) {
						do {
							int id = cursor.getInt(cursor.getColumnIndex("_id"));
							String path = cursor.getString(cursor.getColumnIndex(pathColumn));
							String album = cursor.getString(cursor.getColumnIndex(albumColumn));
							// Removing and re-putting the list has the same effect as appending to
							// it in place.
							if (albumMap.containsKey(album)) {
								LinkedList<String> list = albumMap.remove(album);
								list.add(id + "&" + path);
								albumMap.put(album, list);
							} else {
								LinkedList<String> list = new LinkedList<String>();
								list.add(id + "&" + path);
								albumMap.put(album, list);
							}
						} while (!cursor.isClosed() && cursor.moveToNext());
					}
				} catch (Exception e) {
					if (cursor != null) {
						cursor.close();
						cursor = null;
					}
					return;
				}
				// Each load's own cursor is closed and cleared on every exit path.
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
				// HashMap iteration order is unspecified, so albums reach the adapter in no set
				// order.
				for (Map.Entry<String, LinkedList<String>> entry : albumMap.entrySet()) {
					LinkedList<String> value = entry.getValue();
					if (value != null && value.size() > 0) {
						MediaInfo mediaInfo = new MediaInfo();
						mediaInfo.title = entry.getKey();
						mediaInfo.count = String.valueOf(value.size());
						// The first, newest entry supplies the album's micro thumbnail and its
						// directory, taken as the path up to the last '/'. Entries without an '&'
						// path are skipped entirely.
						if (value.get(0).split("&").length > 1) {
							String id = value.get(0).split("&")[0];
							String path = value.get(0).split("&")[1];
							String directory = path.substring(0, path.lastIndexOf("/"));
							mediaInfo.thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
									Integer.valueOf(id).intValue(), MediaStore.Images.Thumbnails.MICRO_KIND, new BitmapFactory.Options());
							mediaInfo.directory = directory;
							// Copies the entries into an ArrayList, because showAlbum indexes tags
							// by grid position.
							ArrayList<String> list = new ArrayList<String>();
							for (String item : value) {
								list.add(item);
							}
							mediaInfo.tags = list;
							callback.onResult(mediaInfo);
						}
					}
				}
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from the video list header. The "file" extra is added as a clip,
		// and the strip is revealed if it was hidden.
		if (1 == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				String path = data.getStringExtra("file");
				mediaDatabase.addClip(path);
				clipAdapter.setClips(mediaDatabase.getClipList());
				if (bottomClipList.getVisibility() == View.GONE)
					try {
						bottomClipList.setVisibility(View.VISIBLE);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
			}
		}
	}

	/**
	 * The back key mirrors the back button. It returns false when it only closes the grid, and
	 * other keys are left unhandled.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		boolean b=false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (gridContainer.getVisibility() == View.VISIBLE) {
				try {
					photoListView.setVisibility(View.VISIBLE);
					gridContainer.setVisibility(View.GONE);
				} catch (NullPointerException e) {
				}
			} else {
				if (!isInput) {
					Intent intent = new Intent(context, EditorActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("serializableImgData", mediaDatabase);
					intent.putExtras(bundle);
					setResult(4, intent);
				}
				finish();
				b=super.onKeyDown(keyCode, event);
			}
		}
		return b;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The guide is shown only when it is enabled globally and the "choose_menu" preference is
		// still true, which is its default.
		if (!guideShown && MainActivity.guideEnabled) {
			SharedPreferences preferences = VideoEditorApplication
					.getDefaultPreferences();
			if (preferences.getBoolean("choose_menu", true) && !this.isFinishing()) {
				// The flag is written before the overlay is built, so later focus changes and
				// launches skip the guide.
				preferences.edit().putBoolean("choose_menu", false).commit();
				guideView = new GuideOverlay(this);
				guideView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (guideView != null) {
							guideView.clearHighlights();
						}
						return false;
					}
				});
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				this.addContentView(guideView, params);
				// The first element highlights chooseButton using its window coordinates and
				// measured size; its height goes into the size field.
				int[] location = new int[2];
				chooseButton.getLocationInWindow(location);
				int x = location[0];
				int y = location[1];
				GuideElement item = new GuideElement();
				item.x = x;
				item.y = y;
				item.width = chooseButton.getWidth();
				item.size = chooseButton.getHeight();
				item.type = 0;
				guideItems.add(item);
				item = new GuideElement();
				item.text = this.getResources().getString(R.string.vde_guide_info2);
				item.align = Paint.Align.RIGHT;
				// Right-aligned text sits ten horizontal units in from the right edge and 45
				// vertical units below the button. With a width of 720 and a unit of 6, x is 720 -
				// 60 = 660.
				item.x = VideoEditorApplication.screenWidth - MainActivity.horizontalUnit * 10;
				item.y = y + MainActivity.verticalUnit * 45;
				item.type = 2;
				guideItems.add(item);
				item = new GuideElement();
				item.text = this.getResources()
						.getString(R.string.vde_guide_info2_1);
				item.align = Paint.Align.CENTER;
				item.x = VideoEditorApplication.screenWidth / 2;
				item.y = VideoEditorApplication.screenHeight / 2;
				item.type = 2;
				guideItems.add(item);
				// The highlights are drawn relative to MainActivity.contentTop, once all three
				// elements are listed.
				guideView.drawHighlights(guideItems, MainActivity.contentTop);
			}
		}
		// Set on every call, so the guide check above runs only on the first focus change.
		guideShown = true;
	}
}
