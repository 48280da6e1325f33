/*
 * Plays one item of a playlist and saves the frame on screen as a JPEG in the app's video
 * directory. onCreate reads the playlist from the intent and wires the back, shot and play buttons
 * and the seek bar. It also registers callbacks on two surfaces: creating a surface makes a player
 * of the matching kind through startPlayer, and destroying it frees that player through
 * releasePlayer. Player callbacks only pack their arguments into Messages. The Handler built in
 * onCreate then updates readiness, time labels, seek bar and surface size. saveScreenshot asks the
 * player to dump the current frame to a temp file, rebuilds an RGB565 bitmap from it and
 * compresses it to disk.
 */
package com.norrerix.videoeditor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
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
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.melvetor.danmaku.player.DefaultPlayer;
import org.melvetor.danmaku.player.VideoPlayer;
import org.melvetor.danmaku.player.VlcMediaPlayer;
import org.melvetor.danmaku.player.VlcMediaPlayerv6;
import org.melvetor.danmaku.time.TimeFormatter;

public class ScreenshotActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener,
		VideoPlayer.OnBufferingUpdateListener, VideoPlayer.OnCompletionListener,
		VideoPlayer.OnErrorListener, VideoPlayer.OnInfoListener,
		VideoPlayer.OnPreparedListener, VideoPlayer.OnTimeChangedListener,
		VideoPlayer.OnVideoSizeChangedListener {

	private Handler handler;

	private AudioService audioService = null;

	private int frameIndex = 0;
	private int delayMillis = 5000;
	private boolean autoPlay = true;
	private boolean paused = false;

	/**
	 * Layout mode passed to adjustVideoSize on each size change; 0 keeps the video's own aspect
	 * ratio.
	 */
	int scaleMode = 0;
	private boolean shouldRestart = true;

	/**
	 * Total length in milliseconds from the latest time message, also used as the seek bar
	 * maximum; stays -1 until a non-negative total arrives.
	 */
	int durationMs = -1;

	private static String pathExtra = "path";

	VideoPlayer mediaPlayer = null;

	/**
	 * Set when a prepared or error message arrives for a known player kind; resumePlayback starts
	 * nothing until it is true.
	 */
	boolean playerReady = false;
	/**
	 * Tracks whether resumePlayback started playback; the completion handler branches on it, and
	 * startPlayer clears it for each new player.
	 */
	boolean isPlaying = false;

	private ArrayList<String> nameList = null;
	ArrayList<String> playlist = null;
	/**
	 * Index into playlist of the item to play, read by both surface callbacks and by the error
	 * fallback.
	 */
	int selectedIndex = -1;

	/**
	 * Playback position in milliseconds, mirrored into the time label and the seek bar progress.
	 */
	int currentPosition = -1;

	private int retryCount = 0;

	TextView currentTimeView;

	TextView durationView;

	SeekBar seekBar;

	private String filePath;

	SurfaceView vlcSurfaceView;

	SurfaceView defSurfaceView;

	SurfaceHolder vlcSurfaceHolder;

	SurfaceHolder defSurfaceHolder;

	Button previewButton;

	Context context;

	private static final String TAG = "VideoEditor";

	private File cacheDir;
	
	private Button backButton;
	
	private Button shotButton;

	public static String trimTag = "trim";
	
	public static String splitTag = "split";
	
	public static String screenshotTag = "screenshot";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onStartTrackingTouch(SeekBar arg0) {
	}

	public void onProgressChanged(SeekBar arg0, int i, boolean b) {
	}

	public void onStopTrackingTouch(SeekBar arg0) {
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Sizes the surface layout to fit the screen under the given mode, and does nothing until the
	 * player reports a positive width and height. Modes 4 and 5 keep the default width of 16,
	 * giving 16:9 and 16:10; mode 1 and any unlisted mode fill the screen.
	 */
	protected final void adjustVideoSize(VideoPlayer player, SurfaceView surface, int mode) {
		int ratioWidth = 16;
		int vw = player.getVideoWidth();
		int vh = player.getVideoHeight();

		if (vw > 0 && vh > 0) {
			// The surface buffer is fixed at the video's pixel size; the layout params set below
			// decide the size it is shown at.
			surface.getHolder().setFixedSize(vw, vh);

			int sw = this.getWindowManager().getDefaultDisplay().getWidth();
			int sh = this.getWindowManager().getDefaultDisplay().getHeight();

			// 0: video ratio, 2: video size, 3: 4:3, 4: 16:9, 5: 16:10, other: full screen
			int ratioHeight;
			int dh;
			switch (mode) {
			case 0:
				ratioWidth = vw;
				ratioHeight = vh;
				dh = sh;
				break;
			case 2:
				// Negative ratios skip the fitting step, so the layout takes the video's pixel
				// size instead of the screen's.
				ratioWidth = -1;
				sw = vw;
				ratioHeight = -1;
				dh = vh;
				break;
			case 3:
				ratioHeight = 3;
				ratioWidth = 4;
				dh = sh;
				break;
			case 4:
				ratioHeight = 9;
				dh = sh;
				break;
			case 5:
				ratioHeight = 10;
				dh = sh;
				break;
			default:
				ratioHeight = -1;
				ratioWidth = -1;
				dh = sh;
				break;
			}
			// Fits the ratio inside the screen: if the screen is narrower than the target, height
			// is derived from width, otherwise width from height. For example, a 1280x720 screen
			// in mode 3 gives 1280/720 ≈ 1.78 > 4/3, so width becomes 720*4/3 = 960 and the layout
			// is 960x720. Integer division rounds down.
			if (ratioWidth > 0 && ratioHeight > 0) {
				// compare ratios
				if ((double) sw / dh <= (double) ratioWidth / ratioHeight) {
					dh = sw * ratioHeight / ratioWidth;
				} else {
					sw = dh * ratioWidth / ratioHeight;
				}
			}
			ViewGroup.LayoutParams lp = surface.getLayoutParams();

			lp.width = sw;
			lp.height = dh;
			surface.setLayoutParams(lp);
			surface.invalidate();
		}
	}

	protected final void showVideoView(String uri) {
		int s = uri.lastIndexOf('.');
		if (s != -1) {
			String ext = uri.substring(s).toLowerCase();
			if ((ext.compareTo(".flv") == 0)
					|| (ext.compareTo(".hlv") == 0)
					|| (ext.compareTo(".m3u8") == 0)
					|| (ext.compareTo(".mkv") == 0)
					|| (ext.compareTo(".rm") == 0)
					|| (ext.compareTo(".rmvb") == 0)) {

			}
		}

		// Showing the VLC surface lets its surface be created, whose callback starts a VLC player
		// for the selected item.
		defSurfaceView.setVisibility(View.GONE);
		vlcSurfaceView.setVisibility(View.VISIBLE);
	}

	/**
	 * Needs a prepared player that this method has not already started. It then sets isPlaying and
	 * shows the pause icon. Runs after both prepared and error messages.
	 */
	protected final void resumePlayback() {
		if (!isPlaying && playerReady && (mediaPlayer != null)) {
			mediaPlayer.start();
			isPlaying = true;
			previewButton.setBackgroundResource(R.drawable.vde_btn_preview_pause);
		}
	}

	/**
	 * Writes the current frame as a JPEG named by the current time into the video directory and
	 * toasts the saved path; without a player it does nothing.
	 */
	public final void saveScreenshot() {
		String fileName = "";
		if (mediaPlayer != null) {
			// The player writes the raw frame to a shared temp path, which is read back just
			// below.
			mediaPlayer.captureFrame(VideoUtils.rgbTempPath);
			int vw = mediaPlayer.getVideoWidth();
			int vh = mediaPlayer.getVideoHeight();
			Bitmap frameBitmap = null;
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(new File(VideoUtils.rgbTempPath));
				// The file's byte count must equal width*height*2 for a bitmap to be built; a
				// 640x360 frame needs 460800 bytes, and any other length leaves frameBitmap null.
				int byteNumber = fin.available();

				// the captured frame is raw RGB565, two bytes per pixel
				if (byteNumber == vw * vh * 2) {
					byte[] buffer = new byte[byteNumber];
					fin.read(buffer);

					ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
					frameBitmap = Bitmap.createBitmap(vw, vh,
							Bitmap.Config.RGB_565);
					// copyPixelsFromBuffer reads pixels in the bitmap's own RGB565 layout, so the
					// buffer must hold exactly one frame in that format.
					frameBitmap.copyPixelsFromBuffer(byteBuffer);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			FileOutputStream fout = null;
			try {
				// Names resolve only to the second, so two shots within one second share a name
				// and the later one overwrites the earlier file.
				SimpleDateFormat sDateFormat = new SimpleDateFormat(
						"yyyyMMdd_HHmm_ss");
				String currentTime = sDateFormat.format(new Date());
				fileName = currentTime + ".jpg";
				fout = new FileOutputStream(VideoEditorApplication
						.getVideoDirectoryWithSlash()
						+ fileName);
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Quality 100 is the JPEG maximum.
				frameBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
				fout.close();
				Toast.makeText(context,
						"截图成功,保存至"
								+ VideoEditorApplication
										.getVideoDirectoryWithSlash()
								+ fileName, Toast.LENGTH_SHORT).show();
				fin.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares exact class names, so a subclass of DefaultPlayer does not match. A null o throws.
	 */
	static boolean isDefaultPlayer(Object o) {
		return o.getClass().getName()
				.compareTo(DefaultPlayer.class.getName()) == 0;
	}

	/**
	 * Matches either VLC player class by exact class name, so subclasses are not counted.
	 */
	private static boolean isVlcPlayer(Object o) {
		return o.getClass().getName()
				.compareTo(VlcMediaPlayer.class.getName()) == 0
				|| o.getClass().getName()
						.compareTo(VlcMediaPlayerv6.class.getName()) == 0;
	}

	private static void onPlaybackStarted() {
	}

	/**
	 * Distinct what codes tagging each player callback; buffering and info messages reach the
	 * handler but fall to its default branch and are ignored.
	 */
	final static int MSG_BUFFERING_UPDATE = 16385;
	final static int MSG_COMPLETION = 16386;
	final static int MSG_ERROR = 16387;
	final static int MSG_INFO = 16388;
	final static int MSG_PREPARED = 16389;
	final static int MSG_TIME_CHANGED = 16390;
	final static int MSG_VIDEO_SIZE_CHANGED = 16391;

	/**
	 * Each player callback only copies its arguments into a Message. As a result, view updates run
	 * on the handler's thread rather than on whatever thread the player calls from.
	 */
	@Override
	public final void onPlayerBufferingUpdate(final VideoPlayer p, final int percent) {
		Message msg = new Message();
		msg.obj = p;
		msg.what = MSG_BUFFERING_UPDATE;
		msg.arg1 = percent;
		handler.sendMessage(msg);
	}

	@Override
	public final void onCompletion(final VideoPlayer p) {
		Message msg = new Message();
		msg.obj = p;
		msg.what = MSG_COMPLETION;
		handler.sendMessage(msg);
	}

	@Override
	public final boolean onError(final VideoPlayer p, final int i, final int j) {
		Message msg = new Message();
		msg.obj = p;
		msg.what = MSG_ERROR;
		msg.arg1 = i;
		msg.arg2 = j;
		handler.sendMessage(msg);
		return true;
	}

	@Override
	public final boolean onInfo(final VideoPlayer p, final int i, final int j) {
		Message msg = new Message();
		msg.obj = p;
		msg.what = MSG_INFO;
		msg.arg1 = i;
		msg.arg2 = j;
		handler.sendMessage(msg);
		return true;
	}

	@Override
	public final void onPrepared(final VideoPlayer p) {
		Message msg = new Message();
		msg.obj = p;
		msg.what = MSG_PREPARED;
		handler.sendMessage(msg);
	}

	@Override
	public final void onTimeChanged(final VideoPlayer p,
			final int positionMs, final int totalDurationMs) {
		Message msg = new Message();
		msg.obj = p;
		msg.what = MSG_TIME_CHANGED;
		msg.arg1 = positionMs;
		msg.arg2 = totalDurationMs;
		handler.sendMessage(msg);
	}

	@Override
	public final void onVideoSizeChanged(final VideoPlayer p,
			final int width, final int height) {
		Message msg = new Message();
		msg.obj = p;
		msg.what = MSG_VIDEO_SIZE_CHANGED;
		msg.arg1 = width;
		msg.arg2 = height;
		handler.sendMessage(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.vde_screenshot_activity);

		// Kept so toasts in the handler and inner listeners have a Context.
		context = this;

		// Makes sure the video directory exists, since saveScreenshot writes its JPEGs there.
		cacheDir = new File(VideoEditorApplication
				.getVideoDirectoryWithSlash());

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		filePath = getIntent().getStringExtra(pathExtra);

		backButton = (Button) findViewById(R.id.vde_bt_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		shotButton = (Button) findViewById(R.id.vde_btn_shot);

		shotButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveScreenshot();
			}
		});
	

		currentTimeView = (TextView) findViewById(R.id.vde_tx_bar_1);
		durationView = (TextView) findViewById(R.id.vde_tx_bar_2);
		seekBar = (SeekBar) findViewById(R.id.vde_SeekBar01);
		seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags seek; progress is in milliseconds because the time handler sets
				// the maximum to the duration.
				if (fromUser) {
					if (mediaPlayer != null) {
						mediaPlayer.seekTo(progress);

						Log.e(TAG, "progress=" + progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		previewButton = (Button) findViewById(R.id.vde_img_video);

		previewButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mediaPlayer != null) {
					// Toggles on the player's own playing state and swaps the icon to match.
					if (mediaPlayer.isPlaying()) {
						if (mediaPlayer != null) {
							mediaPlayer.pause();
						}

						previewButton
								.setBackgroundResource(R.drawable.vde_btn_preview_play);
					} else {
						if (mediaPlayer != null) {
							mediaPlayer.start();
						}

						previewButton
								.setBackgroundResource(R.drawable.vde_btn_preview_pause);
						onPlaybackStarted();
					}
				}

			}
		});
		// Built on the main thread in onCreate, so handleMessage runs there and may touch views.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				// If resumePlayback never started playback, completion rewinds, resets the
				// controls, toasts and closes the screen. Otherwise it pauses at the start and
				// clears isPlaying, so a later prepared or error message can start playback again.
				case MSG_COMPLETION:
					if (!isPlaying) {
						if (mediaPlayer != null) {
							mediaPlayer.seekTo(0);
							currentPosition = 0;
							currentTimeView
									.setText(TimeFormatter
											.formatTime(currentPosition));
							seekBar.setProgress(currentPosition);
							previewButton
									.setBackgroundResource(R.drawable.vde_btn_preview_play);
							Toast.makeText(context, "Player completion",
									Toast.LENGTH_SHORT).show();
							finish();
						}

					} else {
						if (mediaPlayer != null) {
							mediaPlayer.pause();
							mediaPlayer.seekTo(0);
						}

						currentPosition = 0;
						currentTimeView.setText(TimeFormatter
								.formatTime(currentPosition));
						seekBar.setProgress(currentPosition);
						previewButton
								.setBackgroundResource(R.drawable.vde_btn_preview_play);
						isPlaying = false;
					}
					break;
				case MSG_ERROR:
					// A default player error switches to the VLC surface, whose creation starts a
					// VLC player for the same item.
					if (isDefaultPlayer(msg.obj)) {
						showVideoView(playlist.get(selectedIndex));
						break;
					}
					// A VLC error hides the VLC surface yet still marks the player ready before
					// trying to resume.
					if (isVlcPlayer(msg.obj)) {
						playerReady = true;
						vlcSurfaceView.setVisibility(View.GONE);
					}
					resumePlayback();
					break;
				case MSG_PREPARED:
					if (isDefaultPlayer(msg.obj) || isVlcPlayer(msg.obj)) {
						playerReady = true;
					}
					resumePlayback();
					break;
				case MSG_VIDEO_SIZE_CHANGED:
					VideoPlayer p = (VideoPlayer) msg.obj;

					SurfaceView surface = isDefaultPlayer(p) ? defSurfaceView
							: vlcSurfaceView;

					adjustVideoSize(p, surface, scaleMode);
					break;
				case MSG_TIME_CHANGED:
					if (mediaPlayer != null) {

						// Negative values from the player are skipped, leaving the last shown
						// duration or position.
						if (msg.arg2 >= 0) {
							durationMs = msg.arg2;

							durationView.setText(TimeFormatter
									.formatTime(durationMs));
							seekBar.setMax(durationMs);
						}

						if (msg.arg1 >= 0) {
							currentPosition = msg.arg1;
							currentTimeView.setText(TimeFormatter
									.formatTime(currentPosition));
							seekBar.setProgress(currentPosition);
						}
					}
					break;
				default:
					break;
				}
			}
		};

		// ACTION_VIEW plays the single item in the intent data; otherwise the start index,
		// playlist and names come from extras, with the index defaulting to 0.
		Intent it = this.getIntent();
		String action = it.getAction();

		if ((action != null) && action.equals(Intent.ACTION_VIEW)) {
			String sres = it.getDataString();

			selectedIndex = 0;
			playlist = new ArrayList<String>();

			playlist.add(sres);
		} else {
			selectedIndex = this.getIntent().getIntExtra("selected", 0);

			playlist = this.getIntent().getStringArrayListExtra("playlist");
			nameList = this.getIntent().getStringArrayListExtra("namelist");

		}

		// With no items the screen closes before any surface callback is registered, so no player
		// is made.
		if (playlist == null || playlist.size() == 0) {
			finish();
			return;
		}

		vlcSurfaceView = (SurfaceView) findViewById(R.id.vde_player_surface_vlc);

		vlcSurfaceHolder = vlcSurfaceView.getHolder();
		vlcSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		vlcSurfaceHolder
				.addCallback(new SurfaceHolder.Callback() {
					public void surfaceChanged(SurfaceHolder surfaceholder,
							int i, int j, int k) {
						if (vlcSurfaceView.getVisibility() != View.VISIBLE) {
							mediaPlayer.setDisplay(surfaceholder);
						}

					}

					// Creating this surface starts a VLC player for the selected item.
					public void surfaceCreated(SurfaceHolder surfaceholder) {
						Log.e(TAG, "mSurfaceHolderVlc start");
						startPlayer(false, playlist.get(selectedIndex),
								vlcSurfaceHolder);

					}

					public void surfaceDestroyed(SurfaceHolder surfaceholder) {
						Log.v("emmaplayer", "destroyMediaPlayer\n");

						// Frees the player only if it is a VLC one.
						releasePlayer(false);

					}
				});

		vlcSurfaceView.setOnTouchListener(this);

		defSurfaceView = (SurfaceView) findViewById(R.id.vde_player_surface_def);
		defSurfaceView.setOnTouchListener(this);
		defSurfaceHolder = defSurfaceView.getHolder();
		defSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		defSurfaceHolder
				.addCallback(new SurfaceHolder.Callback() {
					public void surfaceChanged(SurfaceHolder surfaceholder,
							int i, int j, int k) {
						mediaPlayer.setDisplay(surfaceholder);

					}

					// Creating this surface starts a default player for the selected item.
					public void surfaceCreated(SurfaceHolder surfaceholder) {
						Log.e(TAG, "mSurfaceHolderDef start");
						startPlayer(true, playlist.get(selectedIndex),
								defSurfaceHolder);

					}

					public void surfaceDestroyed(SurfaceHolder surfaceholder) {
						releasePlayer(true);
					}
				});

		String uri = playlist.get(selectedIndex);

		Log.e(TAG, "uri=" + uri);

		// Runs last, after both surfaces have callbacks, so the surface changes it causes reach
		// them.
		showVideoView(uri);

	}

	/**
	 * Creates a new player of the chosen kind, registers this activity for every callback and
	 * prepares it asynchronously. MSG_PREPARED later starts it, as the new player is not playing.
	 */
	protected final void startPlayer(boolean isDefault, String path,
			SurfaceHolder holder) {
		mediaPlayer = VideoPlayer.create(isDefault);
		isPlaying = false;

		mediaPlayer.setOnBufferingUpdateListener(this);

		mediaPlayer.setOnCompletionListener(this);

		mediaPlayer.setOnErrorListener(this);

		mediaPlayer.setOnInfoListener(this);

		mediaPlayer.setOnPreparedListener(this);

		mediaPlayer.setOnTimeChangedListener(this);

		mediaPlayer.setOnVideoSizeChangedListener(this);

		// Reset, display and source are all set before prepareAsync, whose completion comes back
		// as MSG_PREPARED.
		mediaPlayer.reset();
		mediaPlayer.setDisplay(holder);
		mediaPlayer.setDataSource(path);
		mediaPlayer.prepareAsync();
		mediaPlayer.setVideoMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);

	}

	/**
	 * Releases only when the player's kind matches the destroyed surface, so tearing down the
	 * other surface leaves the active player alone. The field is then nulled so later null checks
	 * skip it.
	 */
	protected final void releasePlayer(boolean isDefault) {
		Log.e("TEST", "___ destroyMediaPlayer");
		if (isDefault == isDefaultPlayer(mediaPlayer)) {
			mediaPlayer.setDisplay(null);

			mediaPlayer.release();

			mediaPlayer = null;

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Pausing here is the only stop step; the player is freed only when its surface is
		// destroyed.
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}

	}

}
