/*
 * Plays one playlist entry on one of two stacked surfaces and shows its time and progress.
 * onCreate builds the playlist from the intent, wires both surface callbacks, then picks a surface
 * by file extension. Making a surface visible creates it, and its callback starts a player of the
 * matching kind; destroying it releases that player. Player listener calls become Messages on
 * playerHandler, which updates the labels and seek bar, resizes the surface, finishes on
 * completion and moves a failing default player to the VLC surface. The single mediaPlayer field
 * is shared by the callbacks, the buttons and the seek bar.
 */
package com.norrerix.videoeditor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.melvetor.danmaku.player.DefaultPlayer;
import org.melvetor.danmaku.player.VideoPlayer;
import org.melvetor.danmaku.player.VlcMediaPlayer;
import org.melvetor.danmaku.player.VlcMediaPlayerv6;
import org.melvetor.danmaku.time.TimeFormatter;

public class PreviewActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
		VideoPlayer.PositionListener, VideoPlayer.CompletionListener, VideoPlayer.StartListener,
		VideoPlayer.InfoListener, VideoPlayer.ErrorListener, VideoPlayer.TimeListener, VideoPlayer.VideoSizeListener {

	/**
	 * Compares the exact runtime class name, so a subclass of DefaultPlayer does not count as the
	 * default player.
	 */
	static boolean isDefaultPlayer(Object obj) {
		return obj.getClass().getName().compareTo(DefaultPlayer.class.getName()) == 0;
	}
	Button playButton;
	SeekBar progressBar;
	TextView currentTimeView;
	TextView durationView;
	private Handler playerHandler;
	private Handler uiHandler;

	private String fileName;
	private String filePath;

	/**
	 * seekStepMs and the other fields from here to history are not read anywhere in this class.
	 */
	private int pendingState = 0;
	private AudioService audioService = null;
	private int lastPosition = 0;
	private int seekStepMs = 5000;
	private int mediaIndex = 0;
	private String currentUri = null;
	private String currentPath = null;
	private ArrayList<String> history = new ArrayList<String>();

	private boolean startVisible = true;
    int scaleMode = 0;
    private boolean firstLaunch = true;

	/**
	 * Both stay -1 until the first time message carries a non-negative value.
	 */
	int durationMs = -1;
	int positionMs = -1;
	VideoPlayer mediaPlayer = null;
	/**
	 * Set by the handler once a start or VLC error message arrives; resumePlayback does nothing
	 * until it is true.
	 */
	boolean playerStarted = false;
	/**
	 * Set to true by resumePlayback and never cleared in this class, so that path resumes the
	 * player at most once per activity.
	 */
	private boolean paused = false;
	SurfaceView defSurfaceView;
	SurfaceHolder defSurfaceHolder;
	SurfaceView vlcSurfaceView;
	SurfaceHolder vlcSurfaceHolder;
	private ArrayList<String> nameList = null;
	ArrayList<String> playlist = null;
	/**
	 * Index into playlist of the entry to play; both surface callbacks and the error fallback read
	 * it.
	 */
	int selectedIndex = -1;
	/**
	 * Sizes the surface view to the video using the full display as the starting box, then caps it
	 * to the view's laid-out height. scaleMode picks the target ratio: 0 uses the video's own
	 * ratio, 2 uses the raw video size, 3, 4 and 5 force 4:3, 16:9 and 16:10, and any other value
	 * keeps the full display box. Example: a 1080x1920 display with mode 4 gives 1080x607; a
	 * 500-pixel slot then makes it 889x500.
	 */
	protected final void fitSurface(VideoPlayer player, SurfaceView surface,
			int scaleMode) {
		int videoWidth = player.getVideoWidth();
		int videoHeight = player.getVideoHeight();

		// A zero or unknown video size leaves the surface as it is.
		if (videoWidth > 0 && videoHeight > 0) {
			surface.getHolder().setFixedSize(videoWidth, videoHeight);
			int surfaceWidth = this.getWindowManager().getDefaultDisplay()
					.getWidth();
			int surfaceHeight = this.getWindowManager().getDefaultDisplay()
					.getHeight();
			int windowWidth = surfaceWidth;
			int windowHeight = surfaceHeight;
			int w = -1;
			int h = -1;
			switch (scaleMode) {
			case 0: {
				w = videoWidth;
				h = videoHeight;
				break;
			}
			case 2: {
				w = -1;
				h = -1;
				windowWidth = videoWidth;
				windowHeight = videoHeight;
				break;
			}
			case 3: {
				w = 4;
				h = 3;
				break;
			}
			case 4: {
				w = 16;
				h = 9;
				break;
			}
			case 5: {
				w = 16;
				h = 10;
				break;
			}
			}
			// Fits the largest box of ratio w:h inside the window. If the window is wider than the
			// target, the height is kept and the width derived; otherwise the width is kept and
			// the height derived. Integer division rounds down.
			if (w > 0 && h > 0) {
				if ((double) windowWidth / windowHeight > (double) w / h) {
					windowWidth = windowHeight * w / h;
				} else {
					windowHeight = windowWidth * h / w;
				}
			}
			ViewGroup.LayoutParams lp = surface.getLayoutParams();
			// Height is capped at the view's current laid-out height, so the surface never grows
			// past its slot; the width shrinks with it to keep the ratio.
			int slotHeight=(surface.getBottom()-surface.getTop());
			if (slotHeight<windowHeight) {
				windowWidth = windowWidth * slotHeight / windowHeight;
				windowHeight= slotHeight;
			}
			// The computed size is written into the view's own layout params, so later layouts use
			// it until the next video-size message.
			lp.width = windowWidth;
			lp.height = windowHeight;
			surface.setLayoutParams(lp);
			surface.invalidate();
		}
	}
	
	
	/**
	 * Creates a default or VLC player and registers this activity for every listener before start,
	 * so all events reach playerHandler. The display and data source are set before start.
	 */
	protected final void startPlayer(boolean useDef, String path,
			SurfaceHolder surfaceHolder) {

		mediaPlayer = VideoPlayer.create(useDef);
		mediaPlayer.setOnPositionListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnStartListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnTimeListener(this);
		mediaPlayer.setOnVideoSizeListener(this);
		mediaPlayer.initialize();
		mediaPlayer.setDisplay(surfaceHolder);
		mediaPlayer.setDataSource(path);
		mediaPlayer.start();
		mediaPlayer.setStartPosition(0);
	}
	/**
	 * Releases the player only when its kind matches the surface being torn down. A surface
	 * destroyed after the other kind of player has replaced the field leaves that newer player
	 * alone.
	 */
	protected final void destroyMediaPlayer(boolean useDef) {
		Log.e("TEST", "___ destroyMediaPlayer");

		if (useDef == isDefaultPlayer(mediaPlayer)) {
			mediaPlayer.setDisplay(null);
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
																							
	File videoDir;
	File audioDir;
	private int seekPosition = 0;
	private String musicOutputPath = null;
	private String videoOutputPath = null;
	private String pendingName = null;
	/**
	 * Intent extra key for the source file path; history records that path.
	 */
	private static String pathExtraKey = "path";
	private int volume = 0;
	/**
	 * Handles only request code 1 with RESULT_OK. The returned music path and start and end times
	 * are read from the extras and only logged.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK && 1 == requestCode){
			if(data!=null){
				Bundle musicBundle = data.getExtras();
				if(musicBundle!=null){
					String musicPath =  musicBundle.getString("path");
					String startTimeString = musicBundle.getString("starttime");
					String endTimeString = musicBundle.getString("endtime");
					Log.e("VideoEditor","musicPath="+musicPath+"---startTimeString="+startTimeString+"---endTimeString="+endTimeString);
				}
			}
		} 
    }
	private Button backButton;
	private Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.vde_priview_activity);
		context=this;
		uiHandler = new Handler();
		
		fileName = this.getIntent().getStringExtra("name");
		filePath = this.getIntent().getStringExtra(pathExtraKey);
		history.add(filePath);
		
		// Month-day-hour-minute stamp that makes each output name distinct per minute.
		String dataName = new SimpleDateFormat("MMddHHmm").format(new Date());

		videoDir = new File(VideoEditorApplication.getVideoOutputDir());

		if (!videoDir.exists()) {
			videoDir.mkdirs();

		}
		audioDir = new File(VideoEditorApplication.getAudioOutputDir());

		if (!audioDir.exists()) {
			audioDir.mkdirs();

		}
		// Output names are "t_" plus the file name (through VideoUtils.stripExtension), "_" and
		// the stamp, placed in the video or audio output directory.
		videoOutputPath = videoDir
				+ "/t_"
				+ VideoUtils.stripExtension(fileName)
				+ "_"
				+ dataName + ".mp4";
		musicOutputPath = audioDir
				+ "/t_"
				+ VideoUtils.stripExtension(fileName)
				+ "_"
				+ dataName + ".mp3";
		
		backButton = (Button) this.findViewById(R.id.vde_bt_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		currentTimeView = (TextView) this.findViewById(R.id.vde_tx_bar_1);
		durationView = (TextView) this.findViewById(R.id.vde_tx_bar_2);
		progressBar = (SeekBar) this.findViewById(R.id.vde_SeekBar01);
		progressBar.setProgress(0);
		// The seek bar's max is set to the duration in milliseconds, so its progress is a position
		// in milliseconds and goes straight to seekTo. Both user drags and the end of a touch
		// seek.
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser && mediaPlayer != null) {
					mediaPlayer.seekTo(progress);
					Log.e("VideoEditor","progress="+progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress=seekBar.getProgress();
				if (mediaPlayer != null)
					mediaPlayer.seekTo(progress);
				Log.e("VideoEditor","progress="+progress);
			}
		});

		
		this.playButton =  (Button) this.findViewById(R.id.vde_img_video);
		// Toggles between stop and resume by asking the player whether it is playing. The icon is
		// switched even when no player exists yet.
		this.playButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					if (mediaPlayer != null) {
						mediaPlayer.stop();
					}
					PreviewActivity.this.playButton.setBackgroundResource(R.drawable.vde_btn_preview_play);
				} else {
					if (mediaPlayer != null) {
						mediaPlayer.resume();
					}
					PreviewActivity.this.playButton.setBackgroundResource(R.drawable.vde_btn_preview_pause);
					
				}
			}

		});

		// Built on the main thread in onCreate, so every listener message is handled on the UI
		// thread. Message codes without a case here (position and info) are dropped.
		this.playerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				VideoPlayer mp;
				switch (msg.what) {
				
				// completion
				case 16386:
					PreviewActivity.this.finish();
					break;
				
				// error: the default player falls back to the VLC surface
				case 16387:
					// A failing default player makes selectSurface hide the default surface and
					// show the VLC one. This destroys the first surface, releasing its player, and
					// creates the second, which starts a VLC player on the same entry.
					mp = (VideoPlayer) msg.obj;
					if (isDefaultPlayer(mp)) {
						selectSurface(playlist.get(selectedIndex), true);
						break;
					} else if (mp.getClass().getName()
							.compareTo(VlcMediaPlayer.class.getName()) == 0
							|| mp.getClass()
									.getName()
									.compareTo(
											VlcMediaPlayerv6.class.getName()) == 0) {
						// A failing VLC player is marked started and its surface hidden, which
						// destroys it and releases that player.
						PreviewActivity.this.playerStarted = true;

						PreviewActivity.this.vlcSurfaceView
								.setVisibility(View.GONE);
					}
					resumePlayback();
					break;
				// start
				case 16389:
					mp = (VideoPlayer) msg.obj;

					if (isDefaultPlayer(mp)
							|| mp.getClass()
									.getName()
									.compareTo(VlcMediaPlayer.class.getName()) == 0
							|| mp.getClass()
									.getName()
									.compareTo(
											VlcMediaPlayerv6.class.getName()) == 0) {
						PreviewActivity.this.playerStarted = true;
					}
					resumePlayback();
					break;
				// time
				case 16390:
					if (PreviewActivity.this.mediaPlayer != null) {
						// arg2 holds the duration and arg1 the position, both in milliseconds;
						// negative values mean unknown and are skipped.
						if (msg.arg2 >= 0) {
							PreviewActivity.this.durationMs = msg.arg2;
							PreviewActivity.this.durationView
									.setText(TimeFormatter
											.formatTime(durationMs));
							progressBar.setMax(durationMs);
						}
						if (msg.arg1 >= 0) {
							int position = PreviewActivity.this.positionMs = msg.arg1;

							PreviewActivity.this.currentTimeView
									.setText(TimeFormatter.formatTime(position));
							progressBar.setProgress(position);
						}
					}
					break;
				// video size
				case 16391:
					// Resizes whichever surface belongs to the reporting player, using the current
					// scaleMode.
					mp = (VideoPlayer) msg.obj;
					fitSurface(mp,
							isDefaultPlayer(mp) ? PreviewActivity.this.defSurfaceView
									: PreviewActivity.this.vlcSurfaceView,
							PreviewActivity.this.scaleMode);
					break;
				}
			}
		};

		Intent i = this.getIntent();
		String action = i.getAction();
		// A VIEW intent plays its single data URI. Otherwise the playlist, name list and selected
		// index come from extras, with the index defaulting to 0.
		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			String uri = i.getDataString();
			selectedIndex = 0;
			playlist = new ArrayList<String>();
			playlist.add(uri);
		} else {
			this.selectedIndex = i.getIntExtra("selected", 0);
			this.playlist = i.getStringArrayListExtra("playlist");
			this.nameList = i.getStringArrayListExtra("namelist");
		}
		// Leaving before the surfaces are wired means no surface callback ever runs with an empty
		// playlist.
		if (playlist == null || playlist.size() == 0) {
			finish();
			return;
		}

		this.vlcSurfaceView = (SurfaceView) this
				.findViewById(R.id.vde_player_surface_vlc);

		vlcSurfaceHolder = this.vlcSurfaceView.getHolder();
		vlcSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		// Surface callbacks drive the player lifecycle: creation starts a VLC player on the
		// selected entry, and destruction releases it.
		vlcSurfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
					int arg3) {
				PreviewActivity.this.vlcSurfaceView
						.getVisibility();
				PreviewActivity.this.mediaPlayer.setDisplay(arg0);

			}

			@Override
			public void surfaceCreated(SurfaceHolder arg0) {
				// Uses the field holder, which is the same holder the callback receives.
				startPlayer(false, playlist.get(selectedIndex), vlcSurfaceHolder);

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder arg0) {
				Log.v("emmaplayer", "destroyMediaPlayer\n");
				destroyMediaPlayer(false);
			}

		});
		vlcSurfaceView.setOnTouchListener(this);

		this.defSurfaceView = (SurfaceView) this
				.findViewById(R.id.vde_player_surface_def);
    	this.defSurfaceView.setOnTouchListener(this);
		defSurfaceHolder = this.defSurfaceView
				.getHolder();
		defSurfaceHolder
				.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Same lifecycle for the default player, on a push-buffer surface.
		defSurfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceChanged(final SurfaceHolder surfaceholder,
					int i, int j, int k) {
				PreviewActivity.this.mediaPlayer.setDisplay(surfaceholder);
			}

			@Override
			public void surfaceCreated(final SurfaceHolder surfaceholder) {
				startPlayer(true, playlist.get(selectedIndex), defSurfaceHolder);

			}

			@Override
			public void surfaceDestroyed(final SurfaceHolder surfaceholder) {
				destroyMediaPlayer(true);

			}

		});
		String uri = playlist.get(selectedIndex);
		Log.e("VideoEditor", "uri="+uri);

		// Nothing plays until here; showing one surface triggers its surfaceCreated callback,
		// which starts the player.
		selectSurface(uri, false);
		
	}
	@Override
	public void onClick(View v) {
		
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	/**
	 * This and the other player listeners only package their arguments into a Message, leaving all
	 * view work to playerHandler on the main thread.
	 */
	@Override
	public void onStart(VideoPlayer mp) {
		Message msg = new Message();
		msg.obj = mp;
		msg.what = 16389;
		this.playerHandler.sendMessage(msg);
		
	}
	@Override
	public boolean onInfo(VideoPlayer mp, int what, int extra) {
		Message msg = new Message();
		msg.obj = mp;
		msg.what = 16388;
		msg.arg1 = what;
		msg.arg2 = extra;
		this.playerHandler.sendMessage(msg);
		return true;
	}
	/**
	 * Returns true after posting the error code, whose handler case switches surfaces or marks a
	 * VLC player as started.
	 */
	@Override
	public boolean onError(VideoPlayer mp, int what, int extra) {
		Message msg = new Message();
		msg.obj = mp;
		msg.what = 16387;
		msg.arg1 = what;
		msg.arg2 = extra;
		this.playerHandler.sendMessage(msg);
		return true;
	}
	// formats the default player cannot handle are shown on the VLC surface
	protected final void selectSurface(String uri, boolean withDefault) {
		int i = uri.lastIndexOf('.');
		String ext = null;
		boolean useDef = true;
		if (i != -1) {

			ext = uri.substring(i).toLowerCase();
			if (ext.compareTo(".flv") == 0 || ext.compareTo(".hlv") == 0
					|| ext.compareTo(".m3u8") == 0 || ext.compareTo(".mkv") == 0
					|| ext.compareTo(".rm") == 0 || ext.compareTo(".rmvb") == 0) {
				useDef = false;
			}

		}
		if (withDefault) {
			useDef = false;
		}
		this.defSurfaceView.setVisibility(useDef ? View.VISIBLE
				: View.GONE);
		this.vlcSurfaceView.setVisibility(useDef ? View.GONE
				: View.VISIBLE);
	}
	/**
	 * Resumes only after the player has reported start and only while mediaPlayer exists, then
	 * shows the pause icon.
	 */
	protected final void resumePlayback() {
		if (!this.paused && this.playerStarted && mediaPlayer != null) {
			mediaPlayer.resume();
			this.paused = true;

			this.playButton.setBackgroundResource(R.drawable.vde_btn_preview_pause);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();

	}
	@Override
	public void onPosition(VideoPlayer mp, int msec) {
		Message msg = new Message();
		msg.obj = mp;
		msg.what = 16385;
		msg.arg1 = msec;
		this.playerHandler.sendMessage(msg);
		
	}
	@Override
	public void onCompletion(VideoPlayer mp) {
		Message msg = new Message();
		msg.obj = mp;
		msg.what = 16386;
		this.playerHandler.sendMessage(msg);
	}
	@Override
	public void onVideoSize(VideoPlayer mp, int arg1, int arg2) {
		Message msg = new Message();
		msg.obj = mp;
		msg.what = 16391;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		this.playerHandler.sendMessage(msg);
		
	}
	@Override
	public void onTime(VideoPlayer mp, int msec, int dur) {
		Message msg = new Message();
		msg.obj = mp;
		msg.what = 16390;
		msg.arg1 = msec;
		msg.arg2 = dur;
		this.playerHandler.sendMessage(msg);
		
		
	}
	
	/**
	 * Stops rather than releases the player; release happens when the surface is destroyed.
	 */
	@Override
	public void onStop() {

		super.onStop();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}
}
