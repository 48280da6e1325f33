/*
 * Lists every audio track in the device's external media store, sorted by title, as rows showing
 * the title and an mm:ss duration. Tapping a row's header expands or collapses its footer, and the
 * play button plays that row's file. The activity shares three pieces of state with its adapter:
 * one MediaPlayer, one playing flag, and the selectedPositions list. getView reads
 * selectedPositions to restore each recycled row's expanded or collapsed look. onCreate must
 * assign listView before loadSongs attaches the adapter.
 */
package com.norrerix.videoeditor.activity;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.tool.RangeSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MusicActivity extends Activity {
	private Context context;
	private Button backButton;
	private ListView listView;
	MusicListAdapter adapter;
	/**
	 * Holds the views found once per inflated row; it is stored as the row's tag so recycled rows
	 * skip the findViewById lookups.
	 */
	public final class ViewHolder {
		private TextView nameView;
		private TextView durationView;
		private TextView infoView1;
		private TextView infoView2;
		private LinearLayout header;
		private RangeSeekBar<Number> seekBar;
	}

	// handles playback
	private MediaPlayer mediaPlayer;
	/**
	 * Set only after a successful start and cleared by pausePlayback. It is a single flag for the
	 * whole list, so while it is set, a play tap on any row takes the pause branch.
	 */
	private boolean playing;
	/**
	 * density and screenWidth stay 0 until onCreate reads the display metrics; getView uses both
	 * to size the footer measurement.
	 */
	private float density = 0;
	private int screenWidth = 0;
	// list positions whose footer is currently expanded
	private List<Integer> selectedPositions = new ArrayList<Integer>();
	/**
	 * Builds one map per audio row with the keys name, time (the duration in ms as text) and path,
	 * then binds a new adapter to listView.
	 */
	private void loadSongs() {
		// The songs field is declared further down, but it is initialized before onCreate runs, so
		// it is never null here.
		Cursor cursor = getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
				MediaStore.Audio.Media.TITLE);
		int titleColumn = cursor
				.getColumnIndex(MediaStore.Audio.Media.TITLE);
		int timeColumn = cursor
				.getColumnIndex(MediaStore.Audio.Media.DURATION);
		int dataColumn = cursor
				.getColumnIndex(MediaStore.Audio.Media.DATA);
		// The cursor starts before the first row, so moveToNext puts it on row i before each read.
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToNext();
			String name = cursor.getString(titleColumn);
			String time = cursor.getString(timeColumn);
			String path = cursor.getString(dataColumn);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", name);
			map.put("time", time);
			map.put("path", path);
			map.put("type", "false");
			songs.add(map);
		}
		// The cursor can be closed here because the adapter reads only the copied maps.
		cursor.close();
		// The adapter keeps this same list object, not a copy.
		adapter = new MusicListAdapter(MusicActivity.this,
				this.songs);
		listView.setAdapter(adapter);
	}
	private List<HashMap<String, String>> songs = new ArrayList<HashMap<String, String>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.vde_music_activity);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		density = dm.density;
		context = this;
		// One player serves every song; it is reset for each new file and released in onDestroy.
		mediaPlayer = new MediaPlayer();
		backButton = (Button) findViewById(R.id.vde_bt_music_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MusicActivity.this.finish();
			}
		});
		listView = (ListView) findViewById(R.id.vde_choosevideo_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				adapter.getItem(position);
			}
		});
		// This runs last because loadSongs needs listView to be assigned already.
		loadSongs();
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
	protected void onDestroy() {
		// After release the player must not be touched again.
		mediaPlayer.release();
		super.onDestroy();
	}

	/**
	 * Pausing keeps the current source, but the play branch always resets and re-prepares, so the
	 * next play starts the song from the beginning.
	 */
	public final void pausePlayback() {
		// Pause and update GUI
		mediaPlayer.pause();
		playing = false;
	}
	public static String formatTime(int byTime) {
		// Integer division drops the leftover milliseconds: 59,999 ms gives 59 s and shows as
		// "00:59".
		int seconds = byTime / 1000;
		int minutes = seconds / 60;
		seconds = seconds % 60;
		// Minutes are not wrapped at the hour. For example, 3,725,000 ms is 62 min 5 s and shows as
		// "62:05".
		return String.format("%02d:%02d", minutes, seconds);
	}
	
	public final class MusicListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<HashMap<String, String>> items;

		public MusicListAdapter(Context context,
				List<HashMap<String, String>> items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// The row id is simply the position.
			return position;
		}

		@Override
		public final View getView(final int position, View convertView,
				ViewGroup parent) {
			if (getCount() == 0)
				return null;
			ViewHolder holder = null;

			// Rows are inflated only when no recycled view is offered, so the seek bar listener is
			// attached once per inflated view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.vde_music_listview_item,
						null);
				holder = new ViewHolder();
				holder.header=(LinearLayout) convertView.findViewById(R.id.vde_header);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.vde_tx_music_item_name);
				holder.durationView = (TextView) convertView
						.findViewById(R.id.vde_tx_music_item_time);
				holder.infoView1 = (TextView) convertView
						.findViewById(R.id.vde_tx_music_1);
				holder.infoView2 = (TextView) convertView
						.findViewById(R.id.vde_tx_music_2);
				holder.seekBar=(RangeSeekBar<Number>) convertView.findViewById(R.id.vde_music_rangeseekbar);
				holder.seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeValueChangeListener() {
					
					@Override
					public void onRangeChanged(Float startValue, Float endValue, int duration) {
						@SuppressWarnings("unused")
						int totalTime=startValue.intValue();
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				
			}
			// Listeners are rebound on every call, because a recycled view may have shown a
			// different song.
			HashMap<String, String> item = items.get(position);
			// The screen width minus 10dp, in pixels. At 1080px wide and density 3.0 this gives
			// 1080 - 30 = 1050.
			int footerWidthPixels = (int) (screenWidth - 10 * density);
			// The footer is measured at an exact width to find its natural height. A bottom margin
			// of minus that height cancels its space: a measured height of 150 gives a margin of
			// -150.
			final LinearLayout footer = (LinearLayout) convertView.findViewById(R.id.vde_footer);
			int widthSpec = View.MeasureSpec.makeMeasureSpec(footerWidthPixels, View.MeasureSpec.EXACTLY);
			// The bare UNSPECIFIED constant works as a full measure spec because its value is 0,
			// meaning mode unspecified with size 0.
			int heightSpec = View.MeasureSpec.UNSPECIFIED;
			footer.measure(widthSpec,heightSpec);
			int heightPixels = footer.getMeasuredHeight();
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footer.getLayoutParams();
			params.bottomMargin = -heightPixels;
			final Button bt_add = (Button) convertView.findViewById(R.id.vde_bt_music_item_add);
			final Button btn_play = (Button) convertView.findViewById(R.id.vde_bt_music_item_play);
			// Tapping a header animates the footer of every other selected row that is still on
			// screen and hides its add button. If the tapped row was already selected, flag ends
			// false and the row is dropped from the list; otherwise it becomes the only selected
			// row. Its own footer is animated either way.
			holder.header.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					boolean flag = true;
					for (int i = 0; i < selectedPositions.size(); i++) {
						int value = selectedPositions.get(i);
						if (value != position) {
							// child views are indexed from the first visible row
							View sibling = listView.getChildAt(value - listView.getFirstVisiblePosition());
							// getChildAt returns null for a row scrolled off screen. That row is
							// still cleared from the list below, and getView restores it as
							// collapsed when it returns.
							if (sibling == null) {
								continue;
							}
							final View footer = sibling.findViewById(R.id.vde_footer);
							footer.startAnimation(new SlideAnimation(footer));
							Button b = (Button)sibling.findViewById(R.id.vde_bt_music_item_add);
							b.setVisibility(View.GONE);
						} else {
							flag = false;
						}
					}
					// After any tap, at most one position remains selected.
					selectedPositions.clear();
					if (flag) {
						selectedPositions.add(position);
					}
					footer.startAnimation(new SlideAnimation(footer));
				}
			});
			btn_play.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					if (playing) {
						// pause playback and update gui to show pause status
						pausePlayback();
						btn_play.setBackgroundResource(R.drawable.ve_music_play);
					} else {
						// start playback of this row's song
						try {
							// reset is needed because the player cannot take a new data source
							// while it still holds one. prepare blocks until the file is ready. If
							// it fails, the stack trace is printed and playing and the icon stay
							// unchanged.
							mediaPlayer.reset();
							mediaPlayer.setDataSource(item.get("path"));
							mediaPlayer.prepare();
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
						mediaPlayer.start();
						// set status as playing
						playing = true;
						// update gui
						btn_play.setBackgroundResource(R.drawable.ve_music_pause);
					}
				}
			});
			holder.nameView.setText(item.get("name"));
			// Integer.valueOf throws NumberFormatException if the duration text is null or not
			// numeric.
			holder.durationView.setText(MusicActivity.formatTime(Integer.valueOf(item.get("time"))));
			boolean isSelected=false;
			// Selection, not the playing flag, decides the footer state and the play icon shown
			// after a rebind.
			for (int i = 0; i < selectedPositions.size(); i++) {
				int value = selectedPositions.get(i);
				if (value == position) {
					isSelected=true;
					break;
				}
			}
			if(!isSelected){
				params.bottomMargin =-heightPixels;
				footer.setVisibility(View.GONE);
				bt_add.setVisibility(View.GONE);
				btn_play.setBackgroundResource(R.drawable.ve_music_play);
			}else{
				params.bottomMargin=0;
				footer.setVisibility(View.VISIBLE);
				bt_add.setVisibility(View.VISIBLE);
				btn_play.setBackgroundResource(R.drawable.ve_music_pause);
			}
			return convertView;
		}
	}
}
