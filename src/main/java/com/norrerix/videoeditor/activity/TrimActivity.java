/*
 * Plays a clip in a SurfaceView and lets the user choose a trim span, then hands that span to
 * VideoUtils.startVideoEdit as an mp3 or mp4 export. onCreate wires the views, reads the playlist
 * from the Intent and makes the surface visible; surfaceCreated starts the player and
 * surfaceDestroyed tears it down. Player callbacks become messages that playerHandler turns into
 * view updates, so durationMs, the timing labels and the seek bar are only changed there.
 * trimStart and trimEnd, in milliseconds, are set by the range bar and read by both export
 * buttons.
 */
package com.norrerix.videoeditor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.norrerix.videoeditor.tool.RangeSeekBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.melvetor.danmaku.player.DefaultPlayer;
import org.melvetor.danmaku.player.VideoPlayer;
import org.melvetor.danmaku.player.VlcMediaPlayer;
import org.melvetor.danmaku.player.VlcMediaPlayerv6;
import org.melvetor.danmaku.time.TimeFormatter;

/**
 * Trim screen: plays one clip from a playlist and picks a start and end with a two-thumb range
 * bar, then exports that span as video or audio. Each player callback only packs its arguments
 * into a Message for playerHandler, so views are touched in handleMessage on the thread that ran
 * onCreate.
 */
public class TrimActivity extends Activity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
		VideoPlayer.OnPositionListener, VideoPlayer.OnStopListener, VideoPlayer.OnErrorListener, VideoPlayer.OnInfoListener,
		VideoPlayer.OnPlayListener, VideoPlayer.OnTimeChangedListener, VideoPlayer.OnVideoSizeChangedListener {
	private static String EXTRA_PATH = "path";
	private RangeSeekBar<Number> seekBar;
	private String videoPath;
	private Context context;
	private Handler mHandler;
	TextView start_text;
	TextView end_text;
	private int videoDuration = 0;
	private Button btn_back;
	private int retryCount = 0;
	private AudioService audioService = null;

	private int savedPosition = 0;
	private int defaultDuration = 5000;
	private int mode = 0;
	private String tempPath = null;
	private String tempName = null;
	ArrayList<String> pathList = new ArrayList<String>();
	private boolean readyToPlay = true;
	private boolean isTrimming = false;
	int aspectMode = 0;
	private boolean isVisible = true;
	int durationMs = -1;
	VideoPlayer mediaPlayer = null;
	boolean playerReady = false;
	private boolean isPlaying = false;
	private ArrayList<String> nameList = null;
	ArrayList<String> playlist = null;
	int selectedIndex = -1;
	int currentPosition = -1;
	private int trimAudioMode = 0;
	private int flag = 0;
	String musicOutputPath = null;
	String videoOutputPath = null;
	private String tempOutput = null;
	SurfaceHolder holder;
	SurfaceView surfaceView;//视频显示控件
	SeekBar playbackSeekBar;//视频播放时间进度条
	Button previewButton;
	String videoName;
	int trimStart;
	int trimEnd;
	TextView currentTimeView;
	TextView totalTimeView;
	File videoDir;
	File musicDir;
	private Button musicExportButton;
	private Button videoExportButton;

	/**
	 * Compares exact class names, so a subclass of DefaultPlayer does not match; a null argument
	 * throws NullPointerException from getClass.
	 */
	static boolean isDefaultPlayer(Object object) {
		return DefaultPlayer.class.getName().compareTo(object.getClass().getName()) == 0;
	}

	/**
	 * Values for Message.what, one per player callback, used by playerHandler's switch.
	 */
	private final int MSG_POSITION = 0x4001;
	private final int MSG_STOP     = 0x4002;
	private final int MSG_ERROR    = 0x4003;
	private final int MSG_INFO     = 0x4004;
	private final int MSG_PLAY     = 0x4005;
	private final int MSG_TIME     = 0x4006;
	private final int MSG_SIZE     = 0x4007;

	private Handler playerHandler;

	/**
	 * Example for mode 4 (16:9) on a 1080x1920 screen: 1080/1920 is at most 16/9, so sh becomes
	 * 1080*9/16 = 607; with a laid-out height of 400, finalHeight is 400 and width is 1080*400/607
	 * = 711.
	 */
	protected final void applyAspectRatio(VideoPlayer player, SurfaceView videoSurface, int ar_mode) {
		int videoWidth = player.getVideoWidth();
		int videoHeight = player.getVideoHeight();

		// A zero or negative size means the video size is not known yet, so the layout is left
		// alone.
		if (videoWidth > 0 && videoHeight > 0) {
			videoSurface.getHolder().setFixedSize(videoWidth, videoHeight);
		} else {
			return;
		}
		// Get the width of the screen
		int sw = this.getWindowManager().getDefaultDisplay().getWidth();
		int sh = this.getWindowManager().getDefaultDisplay().getHeight();

		// Get the width/height for the given aspect ratio mode
		int dar_x;
		int dar_y;
		// Mode 0 keeps the video's own ratio, mode 2 takes the raw video size with no forcing, and
		// any other unlisted mode keeps the full screen size unforced.
		switch (ar_mode) {
		case 0:
			dar_x = videoWidth;
			dar_y = videoHeight;
			break;
		case 2:
			dar_x = -1;  sw = videoWidth;
			dar_y = -1;    sh = videoHeight;
			break;
		case 3:
			dar_x = 4;  // 1.33
			dar_y = 3;
			break;
		case 4:  // 1.77
			dar_x = 16;
			dar_y = 9;
			break;
		case 5:	// 1.6
			dar_x = 16;
			dar_y = 10;
			break;
		default:
			dar_x = -1;
			dar_y = -1;
			break;
		}

		// Force aspect ratio if necessary
		if (dar_x > 0 && dar_y > 0) {
			// Compares the screen's ratio with the wanted one.
			if(((double) sw / sh) <= ((double) dar_x / dar_y)) {
				// The screen width is the limiting factor, set height
				sh = sw * dar_y / dar_x;
			} else {
				// The screen height is the limiting factor so we need to change the width
				sw = sh * dar_x / dar_y;
			}
		}

		// Override the size
		ViewGroup.LayoutParams lp = videoSurface.getLayoutParams();
		int originHeight = videoSurface.getBottom() - videoSurface.getTop();
		// The height never grows past the surface's current laid-out height; the width shrinks
		// with it to keep the ratio.
		int finalHeight = originHeight < sh ? originHeight : sh;

		// Scales the width by the same factor as the height so the ratio chosen above is kept.
		lp.width = sw * finalHeight / sh;
		lp.height = finalHeight;
		videoSurface.setLayoutParams(lp);
		videoSurface.invalidate();
	}



	/*
	 * start to play the video
	 */
	final protected void startPlayback(String uri, SurfaceHolder surfaceHolder) {

		// Listeners are attached before prepare and startAt so callbacks raised while starting
		// already reach playerHandler.
		mediaPlayer = VideoPlayer.create(true);
		mediaPlayer.setOnPositionListener(this);
		mediaPlayer.setOnStopListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnPlayListener(this);
		mediaPlayer.setOnTimeChangedListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);

		mediaPlayer.initialize();

		mediaPlayer.setDisplay(surfaceHolder);
		mediaPlayer.setDataSource(uri);

		mediaPlayer.prepare();

		mediaPlayer.startAt(0);
	}

	/**
	 * destroy the player and release the resources
	 */
	final protected void destroyMediaPlayer() {
		Log.e("TEST", "___ destroyMediaPlayer");

		// Expects mediaPlayer to be set, which surfaceCreated does through startPlayback before
		// surfaceDestroyed can call this.
		mediaPlayer.stop();

		// Only a DefaultPlayer is released and nulled; any other player is just stopped and
		// the field keeps it.
		if (isDefaultPlayer(mediaPlayer)) {
			mediaPlayer.setDisplay(null);
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1 with RESULT_OK is read, and its extras are only logged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1:
					if (data != null) {
						Bundle bundle = data.getExtras();
						if (bundle != null) {
							String musicPath = bundle.getString("path");
							String startTimeString = bundle.getString("starttime");
							String endTimeString = bundle.getString("endtime");

							Log.e("VideoEditor", "musicPath="+musicPath+"---startTimeString="+startTimeString+"---endTimeString="+endTimeString);
						}
					}
					break;
			}
		}
	}

	@Override
	public final void onPosition(VideoPlayer player, int time) {
		Message msg = new Message();
		msg.obj = player;
		msg.what = MSG_POSITION;
		msg.arg1 = time;
		playerHandler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public final void onStop(VideoPlayer player) {
		Message msg = new Message();
		msg.obj = player;
		msg.what = MSG_STOP;

		playerHandler.sendMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vde_trim_activity);
		context = this;
		mHandler = new Handler();
		start_text = (TextView) findViewById(R.id.vde_tx_trim_1);
		end_text = (TextView) findViewById(R.id.vde_tx_trim_2);
		seekBar = (RangeSeekBar<Number>) findViewById(R.id.vde_betweens);

		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeValueChangeListener() {
			@Override
			public final void onRangeChanged(Float minValue, Float maxValue, int whichThumb){
				// The range bar reports percents; e.g. durationMs 60000 and minValue 25 give
				// trimStart 15000. Before the first time update durationMs is -1, so the results
				// are 0 or -1.
				trimStart = (int) (durationMs*(minValue/100));
				start_text.setText(TimeFormatter.formatTime(trimStart));
				trimEnd = (int) (durationMs*(maxValue/100));
				end_text.setText(TimeFormatter.formatTime(trimEnd));
				if(mediaPlayer != null){
					// Thumb 0 previews the start point; any other thumb previews the end point.
					if(whichThumb == 0){
						mediaPlayer.seekTo(trimStart);
					}else if(mediaPlayer != null){
						mediaPlayer.seekTo(trimEnd);
					}else{
						Log.e("TRIM SEEK", "trim_start " + trimStart + ",trim_end " + trimEnd);
					}
				}
			}
		});
		videoName = getIntent().getStringExtra("name");
		videoPath = getIntent().getStringExtra(EXTRA_PATH);
		// pathList holds just this path and is what both exports pass to startVideoEdit.
		pathList.add(videoPath);
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddHHmm");
		simpleDateFormat.format(new Date());
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("Prompt");
		progressDialog.setMessage("Being cut...");
		progressDialog.setIcon(android.R.drawable.ic_menu_upload);
		progressDialog.setIndeterminate(false);
		progressDialog.setProgress(100);
		progressDialog.setCancelable(true);

		// Output folders are created up front so the export paths built below point into existing
		// directories.
		videoDir = new File(VideoEditorApplication.getVideoDirectory());
		if(!videoDir.exists()){
			videoDir.mkdirs();
		}
		musicDir = new File(VideoEditorApplication.getVideoDirectoryWithSlash());
		if(!musicDir.exists()){
			musicDir.mkdirs();
		}
		btn_back = (Button) findViewById(R.id.vde_bt_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		musicExportButton = (Button)findViewById(R.id.vde_btn_music_export);
		musicExportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer != null && mediaPlayer.isPlaying())
				{
					mediaPlayer.pause();
				}
				// Both values zero means the range was never moved, so the whole clip up to
				// durationMs is exported.
				if(trimStart == 0 && trimEnd == 0){
					trimEnd = durationMs;
				}
				// The name holds the span in whole seconds, e.g. 15000 to 45500 ms gives "_30".
				musicOutputPath = musicDir + "/" +VideoUtils.stripExtension(videoName) + "_" +
						String.valueOf((trimEnd - trimStart)/1000) + ".mp3";
				VideoUtils.startVideoEdit(TrimActivity.this, 0, pathList, musicOutputPath, "", trimStart, trimEnd);
			}
		});
		videoExportButton = (Button)findViewById(R.id.vde_btn_video_export);
		videoExportButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mediaPlayer != null && mediaPlayer.isPlaying())
				{
					mediaPlayer.pause();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(TrimActivity.this);
				
				// Item 0 exports with mode 0 and any other item with mode 3; trimStart and trimEnd
				// are read when the item is clicked, not when the dialog opens.
				builder.setSingleChoiceItems(R.array.vde_trim_option_dialog_message, 0, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// As for audio, an untouched range exports the whole clip.
						if(trimStart == 0 && trimEnd == 0){
							trimEnd = durationMs;
						}
						videoOutputPath = videoDir + "/" + VideoUtils.stripExtension(videoName) + "_" + String.valueOf((trimEnd - trimStart)/1000) + ".mp4";
						dialog.dismiss();
						if(which == 0){
							VideoUtils.startVideoEdit(TrimActivity.this,0, pathList, videoOutputPath, "", trimStart, trimEnd);
						}else{
							VideoUtils.startVideoEdit(TrimActivity.this, 3, pathList, videoOutputPath, "", trimStart, trimEnd);
						}
						
					}
				});
				
				AlertDialog trimDialog = builder.create();
				trimDialog.show();
			}
		});
		
		currentTimeView = (TextView)findViewById(R.id.vde_tx_bar_1);
		totalTimeView = (TextView)findViewById(R.id.vde_tx_bar_2);
		playbackSeekBar = (SeekBar)findViewById(R.id.vde_SeekBar01);
		//play进度条初始化0
	      playbackSeekBar.setProgress(0);
	      //seekbar拖动事件
	      playbackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	         @Override
	         public void onStopTrackingTouch(SeekBar seekBar) {
	            //这里需要知道进度条拖动最后停止的位置，来控制视频播放的位置
	            int progress = seekBar.getProgress();
	            // setMax is given durationMs in MSG_TIME, so progress is already a position in
	            // milliseconds.
	            mediaPlayer.seekTo(progress);
	            Log.e("VideoEditor", "progress="+progress);
	         }
	         
	         @Override
			public void onStartTrackingTouch(SeekBar arg0) {
			}
			
			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
			}
	         
	      });
		previewButton = (Button)findViewById(R.id.vde_img_video);
		previewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles play and pause and swaps the button image to match.
				if (mediaPlayer == null) {
					return;
				}

				if (mediaPlayer.isPlaying())
				{
					if (mediaPlayer != null) mediaPlayer.pause();
					previewButton.setBackgroundResource(R.drawable.vde_btn_preview_play);
				}
				else
				{
					if(mediaPlayer != null){
						mediaPlayer.start();
					}
					previewButton.setBackgroundResource(R.drawable.vde_btn_preview_pause);
				}
			}
		});

		// Created on the thread running onCreate, so every handled message runs there and may
		// touch views.
		playerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// On stop the player is rewound to 0 and the play icon restored, so the next tap
				// plays from the start.
				case MSG_STOP:
					if(mediaPlayer != null){
						mediaPlayer.seekTo(0);
						previewButton.setBackgroundResource(R.drawable.vde_btn_preview_play);
					}
					break;
				case MSG_ERROR:
					// An error from a DefaultPlayer re-shows the surface for the current playlist
					// entry; any other player is asked to resume.
					if (isDefaultPlayer(msg.obj)) {
						checkFormatAndShow(playlist.get(selectedIndex));
					}
					else {
						resumePlayback();
					}
					break;

				case MSG_PLAY:
					// Only these three exact player classes mark the player ready; resumePlayback
					// does nothing until playerReady is true.
					if (isDefaultPlayer(msg.obj) ||
							msg.obj.getClass().getName().compareTo(VlcMediaPlayer.class.getName()) == 0 ||
							msg.obj.getClass().getName().compareTo(VlcMediaPlayerv6.class.getName()) == 0) {
						playerReady = true;
					}

					resumePlayback();

					break;

				case MSG_TIME:
					if(mediaPlayer != null){
						// onTimeChanged packs position in arg1 and duration in arg2; negative
						// values are skipped so earlier ones stay.
						int newduration = msg.arg2;
						if(newduration >= 0){
							durationMs = newduration;
							totalTimeView.setText(TimeFormatter.formatTime(durationMs));
							playbackSeekBar.setMax(durationMs);
							end_text.setText(TimeFormatter.formatTime(durationMs));
						}
						int newcurrentPosition = msg.arg1;
						if(newcurrentPosition >= 0){
							currentPosition = newcurrentPosition;
							currentTimeView.setText(TimeFormatter.formatTime(currentPosition));
							playbackSeekBar.setProgress(currentPosition);
						}
					}
					break;

				case MSG_SIZE:
					// The size is re-read from the player inside applyAspectRatio; arg1 and arg2
					// are not used here.
					VideoPlayer player = (VideoPlayer) msg.obj;
					applyAspectRatio(player, surfaceView,aspectMode);
					return;
				}
			}
		};

		Intent intent = getIntent();
		String action = intent.getAction();
		// trimaudio 1 keeps only the audio export button; any other value, including the default
		// 0, keeps only the video one.
		trimAudioMode = intent.getIntExtra("trimaudio", 0);
		// A VIEW intent plays its data URI as a one-item playlist; otherwise the playlist and the
		// selected index come from extras.
		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			String uri = intent.getDataString();
			selectedIndex = 0;
			playlist = new ArrayList<String>();
			playlist.add(uri);
		}
		else {
			selectedIndex = intent.getIntExtra("selected", 0);//接收哪个播放
			playlist = intent.getStringArrayListExtra("playlist");//对应播放的地址
			nameList = intent.getStringArrayListExtra("namelist");
		}

		// Leaves before the surface callback is added, so startPlayback never sees a null or empty
		// playlist.
		if (playlist == null || playlist.size() == 0) {
			finish();
			return;
		}

		if(trimAudioMode == 1){
			videoExportButton.setVisibility(View.GONE);
		}else{
			musicExportButton.setVisibility(View.GONE);
		}

		surfaceView = (SurfaceView) this.findViewById(R.id.vde_player_surface_def);
		surfaceView.setOnTouchListener(this);
		holder = surfaceView.getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// Playback starts only once the surface exists; surfaceChanged re-attaches the display and
		// relies on surfaceCreated having made the player.
		holder.addCallback(new SurfaceHolder.Callback() {
			//回调函数，监听和视频相关的变化属性
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				mediaPlayer.setDisplay(holder);
			}
			
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// Plays the playlist entry, which can differ from the path extra that pathList
				// uses for export.
				String uri = playlist.get(selectedIndex);
				startPlayback(uri, TrimActivity.this.holder);
			}
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				destroyMediaPlayer();
			}
		});
		String uri = playlist.get(selectedIndex);
		Log.e("VideoEditor", "uri="+uri);
		checkFormatAndShow(uri);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public final boolean onError(VideoPlayer player, int what, int extra) {
		Message msg = new Message();
		msg.obj = player;
		msg.what = MSG_ERROR;
		msg.arg1 = what;
		msg.arg2 = extra;

		playerHandler.sendMessage(msg);
		// Returning true tells the player the error was handled here.
		return true;
	}

	@Override
	public final boolean onInfo(VideoPlayer player, int what, int extra) {
		Message msg = new Message();
		msg.obj = player;
		msg.what = MSG_INFO;
		msg.arg1 = what;
		msg.arg2 = extra;

		playerHandler.sendMessage(msg);

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public final void onPlay(VideoPlayer player) {
		Message msg = new Message();
		msg.obj = player;
		msg.what = MSG_PLAY;

		playerHandler.sendMessage(msg);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public final void onTimeChanged(VideoPlayer player, int position, int duration) {
		Message msg = new Message();
		msg.obj = player;
		msg.what = MSG_TIME;
		msg.arg1 = position;
		msg.arg2 = duration;
		playerHandler.sendMessage(msg);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStop() {
		super.onStop();

		// Only pauses; releasing the player is left to surfaceDestroyed.
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public final void onVideoSizeChanged(VideoPlayer player, int width, int height) {
		Message msg = new Message();
		msg.obj = player;
		msg.what = MSG_SIZE;
		msg.arg1 = width;
		msg.arg2 = height;

		playerHandler.sendMessage(msg);
	}

	/**
	 * Makes the surface view visible whatever the URI's extension is.
	 */
	protected final void checkFormatAndShow(String uri) {
		String format = null;
		int startidx = uri.lastIndexOf('.');
		if (startidx != -1)
			format = uri.substring(startidx).toLowerCase();


		surfaceView.setVisibility(View.VISIBLE);
	}

	protected final void resumePlayback() {
		// play status
		if (!isPlaying && playerReady && mediaPlayer != null) {
			mediaPlayer.start();

			isPlaying = true;
			previewButton.setBackgroundResource(R.drawable.vde_btn_preview_pause);
		}
	}
}
