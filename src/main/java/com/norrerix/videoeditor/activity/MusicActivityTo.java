/*
 * Lets the user choose one background music track for a video project, preview it, trim it and set
 * the video-to-music volume mix. The project arrives as a serializable MediaDatabase under the
 * extra "serializableData"; the chosen track is stored in it as a single SoundEntity, and the
 * project is returned to EditorActivity through setResult. Device audio is listed from MediaStore
 * in a ListView whose header row, like the OK button, opens TrimFileManager for a file pick, and
 * the result comes back in onActivityResult. One MediaPlayer is shared by row previews, picked
 * files and the mix dialog. The positions startPosition and endPosition are written by each row's
 * range bar and read by that row's add button.
 */
package com.norrerix.videoeditor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.adapter.ListMapAdapter;
import com.norrerix.videoeditor.tool.MusicRangeSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

public class MusicActivityTo extends Activity {

	private Button backButton;
	
	private Button okButton;
	
	private ListView listView;
	
	/**
	 * Trim start in milliseconds, kept as a decimal string; filled by the add button or restored
	 * from an existing SoundEntity, and cleared to "" by delete.
	 */
	String startTimeText;
	
	/**
	 * Trim end in milliseconds, kept as a decimal string, with the same writers as startTimeText.
	 */
	String endTimeText;
	
	String selectedPath;
	
	private String selectedName;
	
	private String selectedTime;
	
	private FrameLayout bottomLayout;
	
	LinearLayout addLayout;
	
	Button setButton; 
	
	TextView infoView;
	
	ListMapAdapter adapter;
	
	TextView addNameView;
	
	TextView addTimeView;
	
	MediaPlayer player;
	
	/**
	 * Written only by the onPrepared callback, with the path that callback was set up for.
	 */
	String playingPath = "";
	
	/**
	 * Trim start in milliseconds, derived from the range bar's percentage and the loaded track's
	 * duration.
	 */
	private int startPosition;
	
	/**
	 * Trim end in milliseconds; the range bar sets it from a percentage, and onPrepared sets it to
	 * the full duration.
	 */
	int endPosition;
	
	Context context;
	
	boolean  prepared; 
	
	
	Button deleteButton;
	
	/**
	 * The project being edited; it is taken from the intent and used without a null check, so
	 * callers must supply it.
	 */
	MediaDatabase mediaDatabase = null;
	
    private List<Integer> selectedIds = new ArrayList<Integer>();
    
    /**
     * Each row map has keys name, time, path, type and isplay; type "true" marks the single
     * expanded row and isplay chooses the play or pause icon, both stored as the strings "true" or
     * "false".
     */
    private List<HashMap<String,String>> musicItems = new ArrayList<HashMap<String,String>>();
	
	
	/**
	 * Video share of the mix in percent, 0 to 100; the dialog's OK keeps it and voiceSetting
	 * summing to 100, and both default to 50.
	 */
	int videoSetting = 50;
	
	int voiceSetting = 50;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vde_music_activity);

		context = this;
		
		// The returned intents put this same object back under the same key.
		mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra(
				"serializableData");
		
		videoSetting = getIntent().getIntExtra("musicset_video", 50);
		voiceSetting = getIntent().getIntExtra("musicset_voice", 50);
		
		// One player is reused for every preview, so each new source goes through stop and reset
		// before setDataSource.
		player = new MediaPlayer();
		backButton = (Button) findViewById(R.id.vde_bt_music_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(player!=null)
				player.stop();
				Intent intent = new Intent(context,
						EditorActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("serializableData", mediaDatabase);
				intent.putExtras(bundle);
				
				intent.putExtra("musicset_video", videoSetting);
				intent.putExtra("musicset_voice", voiceSetting);
				// Result code 1 carries the project plus both mix percentages, the same as the
				// back key path in onKeyDown.
				setResult(1, intent);
				MusicActivityTo.this.finish();
			}
		});
		
		
		okButton = (Button) findViewById(R.id.vde_bt_music_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Collapses every row and clears its playing state so that no row still shows as
				// expanded or playing when the picker returns.
				for (int i = 0; i < adapter.getCount(); i++) {
		    		HashMap<String, String> itemMap = (HashMap<String, String>) adapter.getItem(i);
		    		itemMap.put("type", "false");
		    		itemMap.put("isplay", "false");
		    	}
		    	
		    	adapter.notifyDataSetChanged();
		    	if(player!=null)
		    		player.stop();
				
						Intent intent = new Intent(context, TrimFileManager.class);
		                Bundle bundle = new Bundle();
		                // The picker's type is passed as the string "7", not as an int.
		                bundle.putString("type", String.valueOf(7));
		                intent.putExtras(bundle);
		                // Request code 1 is the only one onActivityResult handles.
		                MusicActivityTo.this.startActivityForResult(intent, 1);
			}
		});
		
		listView = (ListView) findViewById(R.id.vde_choosevideo_listview);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View headerView = inflater.inflate(R.layout.vde_choosevideo_listview_hearview,null);
		// The header takes list position 0, so adapter item i is shown at list position i + 1.
		listView.addHeaderView(headerView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				   // the header row opens the file picker
				   if(position == 0)
					   {
				    	// Same reset as the OK button, so both ways into the picker leave the list
				    	// in the same state.
				    	for (int i = 0; i < adapter.getCount(); i++) {
				    		HashMap<String, String> itemMap = (HashMap<String, String>) adapter.getItem(i);
				    		itemMap.put("type", "false");
				    		itemMap.put("isplay", "false");
				    	}
				    	
				    	adapter.notifyDataSetChanged();
				    	if(player!=null)
				    		player.stop();
				    	
		    		Intent intent = new Intent(context, TrimFileManager.class);
		            Bundle bundle = new Bundle();
		            bundle.putString("type", String.valueOf(7));
		            intent.putExtras(bundle);
		            startActivityForResult(intent, 1);
		    		  		  
					}
				Log.e("VideoEditor", "listView - press postion "+position);
			}
		});
		
		bottomLayout = (FrameLayout) findViewById(R.id.vde_fm_music_bottom);
		
		addLayout = (LinearLayout) findViewById(R.id.vde_ln_music_add);
		
		addNameView = (TextView) findViewById(R.id.vde_tx_music_add_name);
		
		addTimeView = (TextView) findViewById(R.id.vde_tx_music_add_time);
		
		deleteButton = (Button) findViewById(R.id.vde_bt_music_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Delete hides the added-track panel, shows the info text again, clears the
				// selection strings and drops any stored SoundEntity from the project.
				addLayout.setVisibility(View.GONE);
				
				infoView.setVisibility(View.VISIBLE);
				startTimeText = "";
				endTimeText = "";
				selectedPath = "";
				
				SoundEntity soundEntity = mediaDatabase.getSoundEntity();
				if(soundEntity!=null)
				{
					mediaDatabase.removeSoundEntity(soundEntity);
				}
				
				if(player.isPlaying())
				{
					player.stop();
				}
				
			}
		});
		
		
		
		setButton = (Button) findViewById(R.id.vde_bt_music_set);
		setButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.vde_dialog_voiceset, null);  
				
				// A new dialog is built on each click, so its labels and seek bar always start
				// from the current videoSetting.
				final Dialog dialog = new Dialog(context, R.style.Transparent);
				dialog.setContentView(view);
				
				WindowManager.LayoutParams r = dialog.getWindow().getAttributes();
				r.dimAmount=0.7f;
				dialog.getWindow().setAttributes(r);
				
				final TextView videoset = (TextView) dialog.findViewById(R.id.vde_tx_voice_musicset1);
				
				final TextView musicset = (TextView) dialog.findViewById(R.id.vde_tx_voice_musicset2);
				videoset.setText(String.valueOf(videoSetting)+"%");
				musicset.setText(String.valueOf(voiceSetting)+"%");
				final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.vde_voice_seekbar);
				seekBar.setMax(100);
				// The bar holds the video share; the music share is always shown as 100 minus it.
				seekBar.setProgress(videoSetting);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						if	(player != null)
					       {
					    	   // Music share as a percentage; a bar at 100 would give 0, so the
					    	   // bar and labels go back to 50/50 with a toast and 50 is used
					    	   // instead.
					    	   float f_voice = 100-seekBar.getProgress();
					    	   if(f_voice<=0)
					    	   {
					    		   Toast.makeText(context, getResources().getString(R.string.vde_invalid_volume_setting1), Toast.LENGTH_LONG).show();
					    		   seekBar.setProgress(50);
					    		   videoset.setText(String.valueOf(50) + "%");
								   musicset.setText(String.valueOf(50) + "%");
					    		   f_voice = 50;
					    	   }
					    	   
					    	    voiceVolume = f_voice;

								// Scaled to 0..1 for MediaPlayer.setVolume; for example progress
								// 30 gives 70, then 0.7 on both channels of the preview.
								voiceVolume = voiceVolume/100;
					    	   player.setVolume(voiceVolume, voiceVolume);
					    	   
					    	   Log.e("vid","f_voice="+voiceVolume);
					       }
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
					
						Log.e("vid", "music_set_progress="+progress);
						
						// Only user drags update the labels; the programmatic reset to 50 above
						// sets them directly.
						if(fromUser)
						{
						videoset.setText(String.valueOf(progress)+"%");
						musicset.setText(String.valueOf(100-progress)+"%");
						}
					}
				});
				
				Button okButton = (Button) dialog.findViewById(R.id.vde_bt_dialog_ok);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Commits the mix; for example progress 30 gives videoSetting 30,
						// voiceSetting 70, f_music 0.7 and f_video 0.3.
						videoSetting = seekBar.getProgress();
						voiceSetting = 100 - seekBar.getProgress();
						
						voiceVolume = 100 - seekBar.getProgress();
						voiceVolume = voiceVolume/100;
						videoVolume = seekBar.getProgress();
						videoVolume =videoVolume/100;
						
						mediaDatabase.f_music = voiceVolume;
						
						mediaDatabase.f_video = videoVolume;
						
						dialog.dismiss();
					}
				});
				
				
				// Cancel only closes the dialog; any volume already set on the player at touch
				// release is left as it is.
				Button cancelButton = (Button) dialog.findViewById(R.id.vde_bt_dialog_cancel);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				
				dialog.show();
				
				
				
			}
		});
		
		// Looked up after the listeners that use it, which works because those run only on clicks
		// after onCreate ends.
		infoView = (TextView) findViewById(R.id.vde_tx_music_info);
		
		// Must run before the restore below, which finds the track name by searching musicItems.
		loadMusicList();
		
		
		SoundEntity soundEntity = mediaDatabase.getSoundEntity();
		
		if(soundEntity != null)
		{
			String path = soundEntity.path;
			
			// Finds the display name by matching the stored path; if no row matches, selectedName
			// keeps its earlier value.
			for(int i=0; i<musicItems.size(); i++)
			{
				HashMap<String, String> itemMap = musicItems.get(i);
				if(path.equals(itemMap.get("path")))
				{
					selectedName = itemMap.get("name");
					break;
				}
			}
	
			addNameView.setText(selectedName);
			
			// Shows the trimmed length; for example start 15000 and end 75000 give 60000 ms, shown
			// as 01:00.
			addTimeView.setText(formatTime(soundEntity.end_time - soundEntity.start_time));
			
			infoView.setVisibility(View.GONE);
			
			startTimeText = String.valueOf(soundEntity.start_time);
			endTimeText = String.valueOf(soundEntity.end_time);
			selectedPath = soundEntity.path;
			addLayout.setVisibility(View.VISIBLE);
			
			infoView.setVisibility(View.GONE);
		}
		
	     
		
	}
	
	/**
	 * Queries external audio sorted by title, turns each row into a map, skips .ogg files, then
	 * binds the list and installs the per-row bind callback.
	 */
	private void loadMusicList() {        	
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, 
                null, null, MediaStore.Audio.Media.TITLE);
        // With no cursor only a toast is shown, and the adapter is still built over the empty
        // list.
        if(cursor == null)
        {
        	Toast.makeText(this.context,getResources().getString(R.string.vde_nomusic_info), Toast.LENGTH_SHORT).show();
        	
        }
        else
        {
        // Steps the cursor once per row; the column indexes are looked up again on each pass.
        for(int i = 0; i < cursor.getCount(); i++) {
        			cursor.moveToNext();
        			int titleIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
        			int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
        			int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
        			String title = cursor.getString(titleIndex);
        			int duration = cursor.getInt(durationIndex);
        			String path = cursor.getString(dataIndex);
        			
        			HashMap<String,String> mapitem = new HashMap<String, String>();
                	mapitem.put("name", title);
                	mapitem.put("time", formatTime(duration));
                	mapitem.put("path", path);
                	mapitem.put("type", "false");
                	mapitem.put("isplay","false");
                	
        			// Paths ending in .ogg are left out of the list after their map is built.
        			if (!path.endsWith(".ogg")) {
                    	musicItems.add(mapitem);
                    }
        	
        }
        cursor.close();
        }
        adapter = new ListMapAdapter<HashMap<String, String>>(this.context, this.musicItems, R.layout.vde_music_listview_item, 
        		new String[] {"name", "time"}, new int[] {R.id.vde_tx_music_item_name, R.id.vde_tx_music_item_time});
        // The adapter also acts as the scroll listener and is given one onScroll call that spans
        // every item from position 0.
        adapter.enableFooter();
        listView.setAdapter(adapter);
        listView.setOnScrollListener(adapter);
        adapter.onScroll(listView, 0, adapter.getCount(), adapter.getCount());
        // Runs for each bound row; it wires the range bar, the header toggle and the add button,
        // and sets footer and icon visibility from the row's map.
        adapter.setOnViewBoundListener(new ListMapAdapter.OnViewBoundListener() {
            @Override
            public void onViewBound(View row, final int position) {  
            	
            	final TextView tx1 = (TextView) row.findViewById(R.id.vde_tx_music_1);
    			final TextView tx2 = (TextView) row.findViewById(R.id.vde_tx_music_2);
    			
                tx1.setText("00:00");
    			// The end label uses the duration of whatever track the shared player holds, not
    			// this row's own duration value.
    			tx2.setText(formatTime(player.getDuration()));
    			final MusicRangeSeekBar seekBar = (MusicRangeSeekBar) row.findViewById(R.id.vde_music_rangeseekbar);
    			
    			
    			seekBar.setOnRangeSeekBarChangeListener(new MusicRangeSeekBar.OnRangeSeekBarChangeListener() {
    				@Override
    				public void onRangeChanged(Float minValue, Float maxValue) 
    				{
    					// Percent to milliseconds; with a 200000 ms track, min 25 gives 50000
    					// (00:50) and max 75 gives 150000 (02:30).
    					startPosition = (int) (player.getDuration()*(minValue/100));
    					tx1.setText(formatTime(startPosition));
    					
    					endPosition = (int) (player.getDuration()*(maxValue/100));
    					tx2.setText(formatTime(endPosition));
    					
    					Log.e("VideoEditor", "minValue="+minValue+"maxValue="+maxValue);
    				}
    			});
    			
    			seekBar.setOnMinValueChangeListener(new MusicRangeSeekBar.OnMinValueChangeListener() {
    				@Override
    				public void onMinValueChanged(Float value) {
    					
    					// Moving only the start also seeks the player, so the preview plays from
    					// the new start.
    					startPosition = (int) (player.getDuration()*(value/100));
    					tx1.setText(formatTime(startPosition));
    					player.seekTo(startPosition);
    				}
    			});
            	 
                LinearLayout layout = (LinearLayout) row.findViewById(R.id.vde_header);
                layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
				    	// Toggles the clicked row and collapses all others, so at most one row is
				    	// expanded or playing.
				    	for (int i = 0; i < adapter.getCount(); i++) 
				    	{
				    		HashMap<String, String> itemMap = (HashMap<String, String>) adapter.getItem(i);
				    		if(i == position)
				    		{
				    			// A second click on the expanded row collapses it and stops
				    			// playback.
				    			if(itemMap.get("type").equals("true"))
				    			{
				    				itemMap.put("type", "false");
				    				player.stop();
				    				itemMap.put("isplay", "false");
				    			}
				    			else
				    			{			    				
				    				itemMap.put("type", "true");
				    				 final String path = itemMap.get("path");
				    				
					    			try
					    			{
					    				// MediaPlayer accepts setDataSource only after reset from
					    				// its earlier state, hence stop then reset first.
					    				player.stop();
					    				player.reset();
					    				// prepare() runs synchronously on this thread before the
					    				// listener is attached.
					    				player.setDataSource(path);
					    				player.prepare();
					    				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
											@Override
											public void onPrepared(MediaPlayer mp)
											{
												player.start();
												endPosition = player.getDuration();
												prepared = true;
												playingPath = path;
												
											}
										});
					    			}catch(Exception ex)
					    			{
					    				// On failure the trace is printed, and the row is still
					    				// marked expanded and playing below.
					    				ex.printStackTrace();
					    			}
				    				
				    				itemMap.put("isplay", "true");
				    			}
				    			
				    		}
				    		else
				    		{
				    			itemMap.put("type", "false");
			    				itemMap.put("isplay", "false");
				    		}
				    		   	
				    	}
				    	
				    	adapter.notifyDataSetChanged();
					}
				});
                

    			
    			final Button playButton = (Button) row.findViewById(R.id.vde_bt_music_item_play);
    			// The row's map is captured by its bind position for the add button and the
    			// visibility checks.
    			final HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(position);
    			final LinearLayout footerLayout = (LinearLayout) row.findViewById(R.id.vde_footer);
    			
    			final Button addButton = (Button) row.findViewById(R.id.vde_bt_music_item_add);
    			addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// Uses the shared positions, last set by whichever range bar moved or by
						// onPrepared.
						startTimeText = String.valueOf(startPosition);
						endTimeText = String.valueOf(endPosition);
						selectedPath = item.get("path");
						selectedName = item.get("name");
						selectedTime = item.get("time");
						
						String ext = VideoUtils.getFileExtension(selectedPath);
						
						// Only these extensions are accepted; any other file, or a null extension,
						// just shows a toast.
						if(ext != null && (ext.equals("mp3") || ext.equals("aac") ||ext.equals("3ga") || ext.equals("m4a") || ext.equals("3gp")))
						{
							addLayout.setVisibility(View.VISIBLE);
							addNameView.setText(selectedName);
							
							addTimeView.setText(formatTime(endPosition - startPosition));
							
							infoView.setVisibility(View.GONE);
							
							item.put("type", "false");
		    				item.put("isplay", "false");
					    	
					    	adapter.notifyDataSetChanged();
					    	player.stop();
							
							// A project holds one SoundEntity: it is created the first time and
							// updated in place after that.
							SoundEntity soundEntity = mediaDatabase.getSoundEntity();
							if(soundEntity == null)
							{
								// The fourth argument is the loaded track's full length, next to
								// the trimmed start and end.
								mediaDatabase.addSoundEntity(selectedPath, Integer.parseInt(startTimeText), Integer.parseInt(endTimeText), player.getDuration());
							}
							else
							{
								soundEntity.path = selectedPath;
								soundEntity.start_time = Integer.parseInt(startTimeText);
								soundEntity.end_time = Integer.parseInt(endTimeText);
								mediaDatabase.updateSoundEntity(soundEntity);
							}
						}
						else
						{
							Toast.makeText(context, "Not supported audio format!", Toast.LENGTH_SHORT).show();
						}
					}
				});
    			

				// Expanded rows show the footer and add button, and their range bar is reset on
				// every bind.
				if(item.get("type").equals("true"))
				{
					footerLayout.setVisibility(View.VISIBLE);
					addButton.setVisibility(View.VISIBLE);
					seekBar.reset();
				}
				else 
				{
					footerLayout.setVisibility(View.GONE);
					addButton.setVisibility(View.GONE);
				}
				
				// The icon follows the isplay flag set by the header toggle.
				if(item.get("isplay").equals("true"))
				{
					playButton.setBackgroundResource(R.drawable.ve_music_pause);
				}
				else
				{
					playButton.setBackgroundResource(R.drawable.ve_music_play);
				}
				
            }  
            
        });
        
        
        
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// From the picker, result code 2 plays the file and stays on this screen, code 3 stores it
		// and returns at once, and any other code is ignored.
		if(1 == requestCode)
		{
			if(resultCode == 2)
			{
				String title = data.getStringExtra("title");
				String path = data.getStringExtra("file");
				
				if(path != null && !path.equals(""))
				{
					// A file the player cannot load only shows a toast; nothing is stored.
					try
					{
						player.stop();
						player.reset();
			            player.setDataSource(path);
			            player.prepare();
			            player.start();
		            }catch(Exception ex)
		            {
		            	Toast.makeText(context, "Not supported audio format!", Toast.LENGTH_SHORT).show();
		            	return;
		            }
					
					addLayout.setVisibility(View.VISIBLE);
					addNameView.setText(title);
				
					addTimeView.setText(formatTime(player.getDuration()));
				
					infoView.setVisibility(View.GONE);			
				
					SoundEntity soundEntity = mediaDatabase.getSoundEntity();
					// A picked file is stored untrimmed, from 0 to its full duration.
					if(soundEntity==null)
						mediaDatabase.addSoundEntity(path, 0, player.getDuration(), player.getDuration());
					else
					{
						soundEntity.path = path;
						soundEntity.start_time = 0;
						soundEntity.end_time = player.getDuration();
						mediaDatabase.updateSoundEntity(soundEntity);
					}		
				}
			}
			else if(resultCode == 3)
			{
				String title = data.getStringExtra("title");
				String path = data.getStringExtra("file");
				
				if(path != null && !path.equals(""))
				{
					try
					{
						// Loads without starting, since the screen closes right after storing.
						player.stop();
						player.reset();
			            player.setDataSource(path);
			            player.prepare();
			            
		            }catch(Exception ex)
		            {
		            	Toast.makeText(context, "Not supported audio format!", Toast.LENGTH_SHORT).show();
		            	return;
		            }
				
					SoundEntity soundEntity = mediaDatabase.getSoundEntity();
					if(soundEntity==null)
						mediaDatabase.addSoundEntity(path, 0, player.getDuration(), player.getDuration());
					else
					{
						soundEntity.path = path;
						soundEntity.start_time = 0;
						soundEntity.end_time = player.getDuration();
						mediaDatabase.updateSoundEntity(soundEntity);
					}
					
					Intent intent = new Intent(context, EditorActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("serializableData", mediaDatabase);
					intent.putExtras(bundle);
					// Result code 2 returns only the project, without the musicset percentages
					// that code 1 carries.
					setResult(2, intent);
					MusicActivityTo.this.finish();
				}
			}
		}
		
		
	}

	@Override
	protected void onDestroy() {
		// The player is released only here; onStop just stops it.
		if(player != null)
		{
		player.stop();
		player.release();
		}
		
		super.onDestroy();
	}

	/**
	 * Mix volumes as fractions from 0 to 1, used by the dialog; f_music and f_video on the project
	 * get the same values on OK.
	 */
	float voiceVolume;
	float videoVolume;
	
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // The back key returns the same code 1 result as the back button, then consumes the event
        // by returning false after finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) { 
        	if(player!=null)
        	player.stop();
        	
        	Intent intent = new Intent(context,
					EditorActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("serializableData", mediaDatabase);
			intent.putExtras(bundle);
			
			intent.putExtra("musicset_video", videoSetting);
			intent.putExtra("musicset_voice", voiceSetting);
			setResult(1, intent);
			MusicActivityTo.this.finish();      
        	return false;
        }else{  
            return super.onKeyDown(keyCode, event);  
        }          
    } 

	// formats milliseconds as mm:ss
	public static String formatTime(int ms)
	{
		// Integer division drops partial seconds and minutes; 125900 ms gives 125 s and 2 min,
		// shown as 02:05.
		int seconds = ms/1000;
		int minute = seconds/60;
		// Minutes wrap at 60, so hours are not shown: 3725000 ms gives 62 minutes and prints
		// 02:05.
		return String.format("%02d:%02d", minute%60,seconds%60);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stops playback when the screen is no longer visible; a later preview reloads through
		// reset and prepare.
		if(player!=null)
			player.stop();
	}
	
	
}
