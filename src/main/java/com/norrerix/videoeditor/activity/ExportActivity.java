/*
 * Lists the files in the video output directory in three categories (videos, images and audio) and
 * lets the user switch category, open a share dialog for an item, and re-sort. onCreate scans the
 * directory once into three lists of string maps, sorts each newest first, and gives the video
 * list to a single MapListAdapter; picking another category just calls setData with another list.
 * The title text is the shared state: every handler compares it with menuTitles to decide which
 * list it works on. listHandler goes to the share dialogs with the clicked position, and it
 * applies refresh, rename and delete messages to the current list.
 */
package com.norrerix.videoeditor.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;
import com.norrerix.videoeditor.adapter.MapListAdapter;
import com.norrerix.videoeditor.loader.ImageDownloader;
import com.norrerix.videoeditor.tool.FileDialogs;
import com.norrerix.videoeditor.tool.PopupMenu;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ExportActivity extends Activity {
  /**
   * One adapter serves all three categories, and setData swaps which list it shows.
   */
  MapListAdapter adapter;
  
  private Button backButton;
  
  Context context;
  
  /**
   * Each entry maps name, path, size (formatted text) and lastmodified (milliseconds as a decimal
   * string). Entries built by the video scan also carry the file path as icon. Top-level audio
   * entries carry a drawable resource id as a string, and top-level image entries carry no icon.
   */
  List<HashMap<String, String>> imageList;
  
  List<HashMap<String, String>> audioList;
  
  List<HashMap<String, String>> videoList;
  
  private ListView listView;
  
  /**
   * Category titles: index 0 is videos, 1 images and 2 audio. These match the popup positions and
   * the order in which the handlers test the title.
   */
  String[] menuTitles;
  
  PopupMenu popupMenu;
  
  private FrameLayout titleBar;
  
  TextView titleText;
  
  TextView infoText;
  
  /**
   * Created on the UI thread in onCreate, so runnables posted from the image loader callback run
   * there.
   */
  Handler mainHandler;
  
  Handler listHandler;
  
  private HashMap<String, Bitmap> thumbnailCache;
  
  public ExportActivity() {
    this.thumbnailCache = new HashMap<String, Bitmap>();
    this.imageList = new ArrayList<HashMap<String, String>>();
    this.audioList = new ArrayList<HashMap<String, String>>();
    this.videoList = new ArrayList<HashMap<String, String>>();
    this.listHandler = null;
  }
  
  /**
   * Sorts newest first by parsing each entry's lastmodified string as a long and comparing in
   * reverse, so stamps 2000 and 1000 put the 2000 entry first. A missing or non-numeric value
   * makes Long.valueOf throw NumberFormatException.
   */
  public final class LastModifiedComparator implements Comparator {
    public final int compare(Object first, Object second) {
      HashMap firstMap = (HashMap)first;
      HashMap secondMap = (HashMap)second;
      Long long1 = Long.valueOf((String)firstMap.get("lastmodified"));
      Long long2 = Long.valueOf((String)secondMap.get("lastmodified"));
      // newest first
      int i = long2.compareTo(long1);
      if (i == 0)
        i = ((String)firstMap.get("lastmodified")).compareTo((String)secondMap.get("lastmodified")); 
      return i;
    }
  }
  
  /**
   * Collects .mp4, .3gp and .m4v files under directory into list, recursing into subdirectories.
   * The work happens inside the FileFilter's accept callback and the array listFiles returns is
   * discarded, so the list is filled only as a side effect. The extension is everything from the
   * first dot, compared case-insensitively. A name with no dot is recursed into when it is a
   * directory.
   */
  final void scanVideoFiles(final List<HashMap<String, String>> list, File directory) {
    directory.listFiles(new FileFilter() {
          public final boolean accept(File file) {
            String str = file.getName();
            int i = str.indexOf('.');
            if (i != -1) {
              str = str.substring(i);
              if (str.equalsIgnoreCase(".mp4") || str.equalsIgnoreCase(".3gp") || str.equalsIgnoreCase(".m4v")) {
                // empty files are accepted but not listed
                if (file.length() != 0L) {
                  HashMap<String, String> hashMap = new HashMap<String, String>();
                  hashMap.put("icon", file.getAbsolutePath());
                  hashMap.put("name", file.getName());
                  hashMap.put("path", file.getAbsolutePath());
                  // Size is stored already formatted for display, and lastmodified is stored as
                  // text to fit the string map; LastModifiedComparator parses it back.
                  hashMap.put("size", ExportActivity.formatFileSize(file.length()));
                  hashMap.put("lastmodified", String.valueOf(file.lastModified()));
                  list.add(hashMap);
                } 
                return true;
              } 
            } else if (file.isDirectory()) {
              ExportActivity.this.scanVideoFiles(list, file);
            } 
            return false;
          }
        });
  }
  
  /**
   * Picks the largest binary unit not above the size (1024, 1048576 = 1024², 1073741824 = 1024³)
   * and formats to two decimals. For example, 1536 becomes 1.5 K, shown as "1.50K", and 3145728
   * becomes "3.00M". Sizes under 1024 keep the byte count with ".00" added, e.g. "500.00B".
   */
  public static String formatFileSize(long size) {
    String str;
    DecimalFormat decimalFormat = new DecimalFormat("#.00");
    if (size < 1024L) {
      str = decimalFormat.format((double) size) + "B";
    } else if (size < 1048576L) {
      str = decimalFormat.format(size / 1024.0D) + "K";
    } else if (size < 1073741824L) {
      str = decimalFormat.format(size / 1048576.0D) + "M";
    } else {
      str = decimalFormat.format(size / 1.073741824E9D) + "G";
    } 
    return str;
  }
  
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.vde_export_activity);
    this.context = this;
    this.mainHandler = new Handler();
    // Chooses the target list from the current title, then handles what 0 as a refresh, ignored
    // when the list is empty. It handles what 2 as a delete at the Integer index in obj, and what
    // 1 as a rename, where obj is a map holding index, name and path strings. Indices beyond the
    // last element are ignored.
    this.listHandler = new Handler() {
        public final void handleMessage(Message message) {
          List list;
          int i;
          if (ExportActivity.this.titleText.getText().toString().equals(ExportActivity.this.menuTitles[0])) {
            list = ExportActivity.this.videoList;
          } else if (ExportActivity.this.titleText.getText().toString().equals(ExportActivity.this.menuTitles[1])) {
            list = ExportActivity.this.imageList;
          } else {
            list = ExportActivity.this.audioList;
          } 
          switch (message.what) {
            case 0:
              if (list.size() <= 0)
                return; 
              Log.e("UNIPLAYER", "receive update listview msg");
              ExportActivity.this.adapter.setData(list);
              return;
            case 2:
              i = ((Integer)message.obj).intValue();
              if (i > list.size() - 1)
                return; 
              Log.e("vid", "list.size=" + list.size());
              Log.e("vid", "currentIndex=" + i);
              list.remove(i);
              ExportActivity.this.adapter.setData(list);
              return;
            // Rename breaks out to the code after the switch; every other case returns inside it.
            case 1:
              break;
            default:
              return;
          } 
          HashMap renamed = (HashMap)message.obj;
          i = Integer.parseInt((String)renamed.get("index"));
          if (i > list.size() - 1)
            return; 
          // The entry is updated in place, so its icon, size and lastmodified keep their scanned
          // values.
          HashMap item = (HashMap)list.get(i);
          item.put("name", (String)renamed.get("name"));
          item.put("path", (String)renamed.get("path"));
          Iterator<HashMap<String, String>> iterator = list.iterator();
          while (iterator.hasNext())
            Log.e("VideoEditor", "hashMap=" + ((HashMap)iterator.next()).toString()); 
          ExportActivity.this.adapter.setData(list);
        }
      };
    this.backButton = (Button)findViewById(R.id.vde_bt_back);
    this.backButton.setOnClickListener(new View.OnClickListener() {
          public final void onClick(View view) {
            ExportActivity.this.finish();
          }
        });
    this.titleText = (TextView)findViewById(R.id.vde_tx_export_title);
    this.titleBar = (FrameLayout)findViewById(R.id.vde_fm_export_title);
    this.titleBar.setOnClickListener(new View.OnClickListener() {
          public final void onClick(View view) {
            ExportActivity.this.popupMenu.showBelow(view);
          }
        });
    // When displayMode equals trimMode or playerMode the title bar is hidden, so the category
    // popup can't be opened and the video list stays shown.
    if (VideoUtils.displayMode == VideoUtils.trimMode || VideoUtils.displayMode == VideoUtils.playerMode)
      this.titleBar.setVisibility(View.GONE); 
    this.infoText = (TextView)findViewById(R.id.vde_tx_export_info);
    this.menuTitles = this.context.getResources().getStringArray(R.array.vde_output_menu_message);
    this.popupMenu = new PopupMenu(this.context);
    this.popupMenu.addItems(this.menuTitles);
    // Sets the title first, because every later lookup reads the current category from that text.
    // An empty category shows its own hint in infoText instead of hiding it.
    this.popupMenu.setItemClickListener(new AdapterView.OnItemClickListener() {
          public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ExportActivity.this.titleText.setText(ExportActivity.this.menuTitles[position]);
            switch (position) {
              default:
                break;
              case 0:
                ExportActivity.this.adapter.setData(ExportActivity.this.videoList);
                if (ExportActivity.this.videoList.size() == 0) {
                  ExportActivity.this.infoText.setVisibility(View.VISIBLE);
                  ExportActivity.this.infoText.setText(ExportActivity.this.getResources().getString(R.string.vde_outputpath_info1));
                  break;
                } 
                ExportActivity.this.infoText.setVisibility(View.GONE);
                break;
              case 1:
                ExportActivity.this.adapter.setData(ExportActivity.this.imageList);
                if (ExportActivity.this.imageList.size() == 0) {
                  ExportActivity.this.infoText.setVisibility(View.VISIBLE);
                  ExportActivity.this.infoText.setText(ExportActivity.this.getResources().getString(R.string.vde_outputpath_info2));
                  break;
                } 
                ExportActivity.this.infoText.setVisibility(View.GONE);
                break;
              case 2:
                ExportActivity.this.adapter.setData(ExportActivity.this.audioList);
                if (ExportActivity.this.audioList.size() == 0) {
                  ExportActivity.this.infoText.setVisibility(View.VISIBLE);
                  ExportActivity.this.infoText.setText(ExportActivity.this.getResources().getString(R.string.vde_outputpath_info3));
                  break;
                } 
                ExportActivity.this.infoText.setVisibility(View.GONE);
                break;
            } 
            ExportActivity.this.popupMenu.dismiss();
          }
        });
    this.listView = (ListView)findViewById(R.id.vde_export_listview);
    // Opens the share dialog for the current category and passes listHandler with the clicked
    // position; only the video variant also receives this activity.
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap hashMap = (HashMap)ExportActivity.this.adapter.getItem(position);
            if (ExportActivity.this.titleText.getText().toString().equals(ExportActivity.this.menuTitles[0])) {
              FileDialogs.showVideoShare(ExportActivity.this.context, (String)hashMap.get("path"), ExportActivity.this.listHandler, position, ExportActivity.this);
              return;
            } 
            if (ExportActivity.this.titleText.getText().toString().equals(ExportActivity.this.menuTitles[1])) {
              FileDialogs.showPictureShare(ExportActivity.this.context, (String)hashMap.get("path"), ExportActivity.this.listHandler, position);
              return;
            } 
            FileDialogs.showAudioShare(ExportActivity.this.context, (String)hashMap.get("path"), ExportActivity.this.listHandler, position);
          }
        });
    // All three scans run synchronously on the UI thread before the adapter exists. The image and
    // audio filters below test top-level files against their own extensions.
    scanVideoFiles(this.videoList, new File(VideoEditorApplication.getVideoDirectory()));
    new File(VideoEditorApplication.getVideoDirectoryWithSlash()).listFiles(new FileFilter() {
          public final boolean accept(File file) {
            String str = file.getName();
            int i = str.indexOf('.');
            if (i != -1) {
              str = str.substring(i);
              if (str.equalsIgnoreCase(".jpg") || str.equalsIgnoreCase(".png")) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("name", file.getName());
                hashMap.put("path", file.getAbsolutePath());
                hashMap.put("size", ExportActivity.formatFileSize(file.length()));
                hashMap.put("lastmodified", String.valueOf(file.lastModified()));
                ExportActivity.this.imageList.add(hashMap);
                return true;
              } 
            } else if (file.isDirectory()) {
              // subdirectories are scanned with the video filter
              ExportActivity.this.scanVideoFiles(ExportActivity.this.imageList, file);
            } 
            return false;
          }
        });
    new File(VideoEditorApplication.getVideoDirectoryWithSlash()).listFiles(new FileFilter() {
          public final boolean accept(File file) {
            String str = file.getName();
            int i = str.indexOf('.');
            if (i != -1) {
              str = str.substring(i);
              if (str.equalsIgnoreCase(".mp3") || str.equalsIgnoreCase(".avi")) {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("icon", String.valueOf(R.drawable.vde_musicfile));
                hashMap.put("name", file.getName());
                hashMap.put("path", file.getAbsolutePath());
                hashMap.put("size", ExportActivity.formatFileSize(file.length()));
                hashMap.put("lastmodified", String.valueOf(file.lastModified()));
                ExportActivity.this.audioList.add(hashMap);
                return true;
              } 
            } else if (file.isDirectory()) {
              // subdirectories are scanned with the video filter
              ExportActivity.this.scanVideoFiles(ExportActivity.this.audioList, file);
            } 
            return false;
          }
        });
    // The lists are sorted before the adapter is built, so the first screen is newest first. The
    // adapter starts on the video list, and the infoText check at the end of onCreate is made for
    // that list.
    LastModifiedComparator lastModifiedComparator = new LastModifiedComparator();
    Collections.sort(this.videoList, lastModifiedComparator);
    Collections.sort(this.imageList, lastModifiedComparator);
    Collections.sort(this.audioList, lastModifiedComparator);
    // The key array binds icon, name and size, in that order, to the image, title and size views
    // of each row.
    this.adapter = new MapListAdapter<HashMap<String, String>>(this.context, this.videoList, R.layout.vde_export_listview_item, new String[] { "icon", "name", "size" }, new int[] { R.id.vde_itemImage, R.id.vde_itemText, R.id.vde_itemSize });
    this.listView.setAdapter(this.adapter);
    this.listView.setOnScrollListener(this.adapter);
    // The adapter is also the scroll listener. This manual onScroll call, with first item 0 and
    // visible count equal to the total, feeds it the whole list before any real scroll.
    this.adapter.onScroll(this.listView, 0, this.adapter.getCount(), this.adapter.getCount());
    // Only in the image category does attaching a row start an asynchronous load of the file at
    // its path. The success callback posts setImageURI through mainHandler so the view is touched
    // on the UI thread, and an error leaves the row image as it was.
    this.adapter.setAttachListener(new MapListAdapter.AttachListener() {
          @Override
          public final void onAttached(View view, final int position) {
            final HashMap<String, String> hashMap = (HashMap<String, String>)ExportActivity.this.adapter.getItem(position);
            final ImageView imageView = (ImageView)view.findViewById(R.id.vde_itemImage);
            String str = hashMap.get("path");
            if (ExportActivity.this.titleText.getText().toString().equals(ExportActivity.this.menuTitles[1]))
              ImageDownloader.loadLocalImage(str, new ImageDownloader.DownloadListener() {
                    @Override
                    public final void onSuccess(final String filepath) {
                      ExportActivity.this.mainHandler.post(new Runnable() {
                            public final void run() {
                              imageView.setImageURI(Uri.parse(filepath));
                            }
                          });
                    }
                    
                    @Override
                    public final void onError(String error) {}
                  }); 
          }
        });
    // Repeats the popup's hint logic for the initial video category.
    if (this.videoList.size() == 0) {
      this.infoText.setVisibility(View.VISIBLE);
      this.infoText.setText(getResources().getString(R.string.vde_outputpath_info1));
    } else {
      this.infoText.setVisibility(View.GONE);
    } 
  }
  
  /**
   * Ids 1 and 2 are the values onOptionsItemSelected switches on: 1 sorts by name and 2 by time.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    menu.add(0, 1, 0, getResources().getString(R.string.vde_choose_typename));
    menu.add(0, 2, 0, getResources().getString(R.string.vde_choose_typetime));
    return true;
  }
  
  /**
   * Sorts only the current category's list in place and pushes it to the adapter. Id 1 compares
   * names ignoring case, so "A.mp4" sorts before "b.mp4". Id 2 breaks out of the switch to the
   * newest-first sort below. Unknown ids return false so the framework handles them.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean bool;
    Comparator comparator;
    LastModifiedComparator lastModifiedComparator;
    switch (item.getItemId()) {
      default:
        bool = false;
        return bool;
      case 1:
        comparator = new Comparator() {
            public final int compare(Object first, Object second) {
              HashMap hashMap1 = (HashMap)first;
              HashMap hashMap2 = (HashMap)second;
              return ((String)hashMap1.get("name")).compareToIgnoreCase((String)hashMap2.get("name"));
            }
          };
        if (this.titleText.getText().toString().equals(this.menuTitles[0])) {
          Collections.sort(this.videoList, comparator);
          this.adapter.setData(this.videoList);
        } else if (this.titleText.getText().toString().equals(this.menuTitles[1])) {
          Collections.sort(this.imageList, comparator);
          this.adapter.setData(this.imageList);
        } else if (this.titleText.getText().toString().equals(this.menuTitles[2])) {
          Collections.sort(this.audioList, comparator);
          this.adapter.setData(this.audioList);
        } 
        return true;
      case 2:
        break;
    } 
    lastModifiedComparator = new LastModifiedComparator();
    if (this.titleText.getText().toString().equals(this.menuTitles[0])) {
      Collections.sort(this.videoList, lastModifiedComparator);
      this.adapter.setData(this.videoList);
    } else if (this.titleText.getText().toString().equals(this.menuTitles[1])) {
      Collections.sort(this.imageList, lastModifiedComparator);
      this.adapter.setData(this.imageList);
    } else if (this.titleText.getText().toString().equals(this.menuTitles[2])) {
      Collections.sort(this.audioList, lastModifiedComparator);
      this.adapter.setData(this.audioList);
    } 
    return true;
  }
  
  public void onPause() {
    super.onPause();
  }
  
  public void onResume() {
    super.onResume();
  }
}
