/*
 * Runs the clip editor screen. It plays the project's clips one after another on a video or image
 * SurfaceView, draws captions through a TextGLSurfaceView laid over the player, and offers
 * trimming, captions, photo durations, background music and export. Most player callbacks only
 * post a Message to playerHandler, which was created on the main thread, so their effects run
 * there. A clip change runs selectClip, which hides the old surface so its surfaceDestroyed hands
 * the player to destroyMediaPlayer; onClipFinished then posts message 0 to restartHandler, whose
 * showClip makes a surface visible again so that surfaceCreated builds a new player. mediaDatabase
 * and currentClip are shared by every step, and music plays in AudioService, which is started and
 * bound on play and unbound on pause or stop.
 */
package com.norrerix.videoeditor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;
import com.example.videoeditordemo.FfmpegApi;
import com.norrerix.videoeditor.VideoEditorApplication;
import com.norrerix.videoeditor.adapter.ClipThumbnailAdapter;
import com.norrerix.videoeditor.guide.GuideElement;
import com.norrerix.videoeditor.tool.HorizontalListView;
import com.norrerix.videoeditor.tool.SlidingLayout;
import com.norrerix.videoeditor.tool.TextEditView;
import com.norrerix.videoeditor.tool.TextRangeSeekBar;
import com.norrerix.videoeditor.tool.TimelineItemView;
import com.norrerix.videoeditor.tool.TrimRangeSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.text.TextRenderer;

import org.melvetor.danmaku.player.ImagePlayer;
import org.melvetor.danmaku.player.MediaPlayerImpl;
import org.melvetor.danmaku.player.VideoPlayer;
import org.melvetor.danmaku.player.VlcMediaPlayer;
import org.melvetor.danmaku.player.VlcMediaPlayerv6;
import org.melvetor.danmaku.time.TimeFormatter;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.MediaLimits;
import org.xvideo.videoeditor.database.SoundEntity;
import org.xvideo.videoeditor.database.TextEntity;

public class EditorActivity extends Activity implements View.OnClickListener,
		View.OnTouchListener, SeekBar.OnSeekBarChangeListener, VideoPlayer.OnProgressListener,
		VideoPlayer.OnPreparedListener, VideoPlayer.OnErrorListener, VideoPlayer.OnSeekCompleteListener,
		VideoPlayer.OnTimerListener, VideoPlayer.OnSizeChangedListener, VideoPlayer.OnVideoSizeListener,
		VideoPlayer.OnInfoListener, VideoPlayer.OnCompletionListener {

	/**
	 * Assigned this activity in onCreate and used as the Context for toasts and dialogs; being
	 * static, it keeps pointing at this activity until the next onCreate replaces it.
	 */
	public static Context appContext;
	public static EditorActivity instance;
	/**
	 * Screen size in pixels from DisplayMetrics, assigned only in onCreate.
	 */
	public static int screenHeight;
	public static int screenWidth;
	private ColorAdapter colorAdapter;
	private Button backButton;
	private Button colorButton;
	private Button exportButton;
	private Button fontButton;
	Button playButton;
	private Button addTextButton;
	private Button deleteTextButton;
	private Button textOkButton;
	private Button trimOkButton;
	/**
	 * Music level returned by the music screen under "f_music"; it is sent back unchanged the next
	 * time that screen opens.
	 */
	private float musicVolume;
	private FrameLayout deleteDropArea;
	private FrameLayout editorFrame;
	/**
	 * Created in onCreate on the main thread, so the player callbacks that post to it are handled
	 * on that thread.
	 */
	private Handler playerHandler;
	int videoHeight;
	int videoWidth;
	/**
	 * Handles 0 to show the current clip after a change, 1 to report a clip that cannot be opened
	 * and finish, and 3 to report lack of memory and finish.
	 */
	Handler restartHandler;
	SurfaceHolder defaultSurfaceHolder;
	SurfaceHolder imageSurfaceHolder;
	SurfaceHolder vlcSurfaceHolder;
	private FrameLayout textEditFrame;
	FrameLayout titleEditorFrame;
	private FrameLayout titleTextFrame;
	FrameLayout titleTrimFrame;
	int textColor;
	private ImageView filterOverlay;
	boolean isAuxiliaryShown;
	boolean isTextPanelShown;
	boolean isTrimPanelShown;
	/**
	 * Time in ms of the last tap accepted by isRapidTapOne, which the clip list uses; the next
	 * field serves isRapidTapTwo for the text range bar.
	 */
	private long lastRapidTapTimeOne;
	private long lastRapidTapTimeTwo;
	private LinearLayout textBottomPanel;
	LinearLayout trimBottomPanel;
	private LinearLayout colorPanel;
	LinearLayout colorHScroll;
	LinearLayout fontHScroll;
	LinearLayout seekBarPanel;
	LinearLayout topPanel;
	private LinearLayout topMusicPanel;
	private LinearLayout topRotatePanel;
	private LinearLayout topTrimPanel;
	SurfaceView defaultSurfaceView;
	SurfaceView imageSurfaceView;
	SurfaceView vlcSurfaceView;
	private String initialPath;
	private TrimRangeSeekBar<Number> trimSeekBar;
	TextRangeSeekBar<Number> textRangeSeekBar;
	/**
	 * Index last picked in the export size dialog, so the dialog opens with that choice already
	 * checked.
	 */
	int exportSizeIndex;
	SlidingLayout colorSlidingLayout;
	/**
	 * End in ms of a new caption, passed with textBaseOffset to createText as its time range; the
	 * first caption of a clip sets it from mediaLength.
	 */
	int textEndOffset;
	int textBaseOffset;
	TextEditView textEditView;
	private String inputText;
	int pendingWidth;
	int pendingHeight;
	TextView textEndLabel;
	TextView textStartLabel;
	TextView trimEndLabel;
	TextView trimStartLabel;
	Button addImageButton;
	TextEntity currentText;
	SeekBar fontSizeSeekBar;
	HorizontalListView clipListView;
	/**
	 * True for two seconds after a first back press; the thread started in onBackPressed sets and
	 * clears it.
	 */
	boolean backPressedOnce;
	List<HashMap<String, String>> colorItems;
	LinearLayout bannerLayout;
	ClipThumbnailAdapter clipAdapter;
	HashMap<String, TextEditView> textEditViews;
	int playbackPosition;
	int clipPosition;
	SeekBar progressSeekBar;
	TimelineItemView timelineItem;
	TextView timeLabelStart;
	TextView timeLabelEnd;
	private LinearLayout optionalPanel = null;
	/**
	 * Bound music service. While it is null, startAudioService starts and binds a new one and
	 * stopAudioService does nothing.
	 */
	AudioService audioService = null;
	private int durationIn = 0;
	private int defaultDurationMs = 5000;
	/**
	 * Once connected, the service gets the project's f_music level for both channels; on
	 * disconnect the reference is cleared, so the next play binds again.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = ((AudioService.LocalBinder) service).getService();
			if (audioService != null) {
				Log.e("vid", "mMediaDB.f_music=" + mediaDatabase.f_music);
				float leftMusic = mediaDatabase.f_music;
				audioService.setVolume(leftMusic, leftMusic);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioService = null;
		}
	};
	/**
	 * displayWidth and displayHeight hold the size being fitted. fixedWidth and fixedHeight keep
	 * the size from the first surface fit, which later fits reuse, so every clip plays at that
	 * size and the database keeps it as the project size.
	 */
	private int displayHeight = 0;
	int fullHeight = 0;
	int fixedHeight = 0;
	private int displayWidth = 0;
	int fullWidth = 0;
	int fixedWidth = 0;
	// 0: apply the duration to all photos, 1: only to the current photo
	int durationTarget = 0;
	// 1: full size export, 2: reduced size export
	int exportQuality = 0;
	// 1: square export size
	int exportSizeType = 0;
	/**
	 * Video level from the music screen's "f_video" extra, 1.0 until that screen returns.
	 */
	private float videoVolume = 1.0F;
	private FrameLayout playerContainer = null;
	/**
	 * Caption font size. It starts at 50, like fontSizeSeekBar, and changes when that bar is
	 * released.
	 */
	int textSize = 50;
	float touchDownX = 0.0F;
	/**
	 * Caption overlay. It is created in onCreate, removed from playerContainer in onPause and
	 * added back in onResume.
	 */
	TextGLSurfaceView preview = null;
	boolean isWindowFocused = false;
	private boolean isActive = true;
	int textEditMode = 0;
	private boolean isPlayerBusy = false;
	boolean isAutoScroll = true;
	/**
	 * Sets the surface shape in both fit methods. 0 keeps the media's own aspect, 2 uses the
	 * media's pixel size, 3, 4 and 5 force 4:3, 16:9 and 16:10, and any other value fills the
	 * space. Nothing in this class changes it from 0.
	 */
	private int aspectRatioMode = 0;
	private boolean isFirstLayout = true;
	boolean isClipChanging = false;
	MediaClip currentClip = null;
	boolean isSeeking = false;
	private int playerState = 0;
	private int surfaceState = 0;
	int playbackState = 0;
	int imageHeight = 0;
	int imageWidth = 0;
	/**
	 * Clip length in ms, set from the clip when the player reports prepared. It is -1 before the
	 * first prepare and turns caption range fractions into ms.
	 */
	int mediaLength = -1;
	int mediaDuration = 0;
	MediaDatabase mediaDatabase = null;
	VideoPlayer mediaPlayer = null;
	boolean isPlayerPrepared = false;
	boolean isLoopPending = false;
	private boolean isPaused = false;
	private SurfaceHolder currentSurfaceHolder = null;
	private boolean isSurfaceReady = false;
	private boolean isPreviewAttached = true;
	int currentTime = -1;
	/**
	 * Set to 6 in onCreate, which turns on the image surface and caption preview setup there.
	 */
	int editorType = 0;
	private int seekOffset = 0;
	/**
	 * Rotation used when fitting surfaces. It is set by probing in fitVideoSurface, or by
	 * onVideoSize from the player or from the clip's own rotation after the user has rotated it.
	 */
	private int videoRotation = 0;
	List<GuideElement> guideItems = new ArrayList<GuideElement>();
	/**
	 * Percent levels for the music screen's sliders. They stay 50 until that screen returns
	 * "musicset_video" and "musicset_voice".
	 */
	int musicVideoVolume = 50;
	int musicVoiceVolume = 50;
	boolean isFreshPlayer = true;
	// trim range in ms while the trim bar is dragged; OK stores it on the clip
	int pendingSeekOffset;
	/**
	 * Trim end in ms, paired with pendingSeekOffset. switchMode(2) fills both from the clip, and
	 * the trim OK button stores them with setTrimRange.
	 */
	int pendingSeekPosition;
	// ms of the clips before the current one
	int earlierClipsDuration;
	TimelineItemView selectedSegment;
	private int defaultVideoVolume = 50;
	private int defaultVoiceVolume = 50;

	/**
	 * Sets how long photo clips play, in ms. With durationTarget 0 every IMAGE clip gets the
	 * value; otherwise only the current clip gets it, and only if it is an image, so a video clip
	 * is left alone. The player is told the new duration at once, whatever clip it holds. Example:
	 * a 2.5 option gives 2500 on every photo of the project.
	 */
	void applyImageDuration(int duration) {
		if (durationTarget == 0) {
			for (MediaClip clip : mediaDatabase.getClips()) {
				if (clip.mediaType == MediaLimits.IMAGE) {
					clip.duration = duration;
				}
			}
		} else if (currentClip != null && currentClip.mediaType == MediaLimits.IMAGE) {
			currentClip.duration = duration;
		}
		if (mediaPlayer != null) {
			mediaPlayer.setDuration(duration);
		}
	}

	/**
	 * Compares class names exactly against both Vlc player classes, so a subclass of either does
	 * not count.
	 */
	static boolean isVlcPlayer(Object player) {
		return player.getClass().getName().compareTo(VlcMediaPlayer.class.getName()) == 0
				|| player.getClass().getName().compareTo(VlcMediaPlayerv6.class.getName()) == 0;
	}

	/**
	 * Fills eight rows from vde_duration_option_message2, so that array needs at least eight
	 * entries. options[1] labels the row with id suffix 11, which opens the text tools. mode 0
	 * applies the choice to all photos and any other mode to the current photo only, through
	 * durationTarget.
	 */
	private void showClipDurationDialog(int mode) {
		durationTarget = 0;
		final String[] options = appContext.getResources().getStringArray(R.array.vde_duration_option_message2);
		View view = ((LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.vde_dialog_set_clip_time, null);
		final Dialog dialog = new Dialog(appContext, R.style.Transparent);
		dialog.setContentView(view);
		TextView title = (TextView) dialog.findViewById(R.id.vde_tv_set_time_title);
		// The one call in this class passes 1, for the photo tapped in the clip list, so that
		// title and durationTarget 1 apply.
		if (mode == 0) {
			durationTarget = 0;
			title.setText(R.string.vde_duration_all_photo);
		} else {
			title.setText(R.string.vde_duration_this_photo);
			durationTarget = 1;
		}
		TextView option1 = (TextView) dialog.findViewById(R.id.vde_tv_set_time_1);
		TextView option11 = (TextView) dialog.findViewById(R.id.vde_tv_set_time_11);
		TextView option2 = (TextView) dialog.findViewById(R.id.vde_tv_set_time_2);
		TextView option3 = (TextView) dialog.findViewById(R.id.vde_tv_set_time_3);
		TextView option4 = (TextView) dialog.findViewById(R.id.vde_tv_set_time_4);
		TextView option5 = (TextView) dialog.findViewById(R.id.vde_tv_set_time_5);
		TextView option6 = (TextView) dialog.findViewById(R.id.vde_tv_set_time_6);
		TextView option7 = (TextView) dialog.findViewById(R.id.vde_tv_set_time_7);
		option1.setText(options[0]);
		option11.setText(options[1]);
		option2.setText(options[2]);
		option3.setText(options[3]);
		option4.setText(options[4]);
		option5.setText(options[5]);
		option6.setText(options[6]);
		option7.setText(options[7]);
		RelativeLayout row1 = (RelativeLayout) dialog.findViewById(R.id.vde_rl_set_time_1);
		RelativeLayout row11 = (RelativeLayout) dialog.findViewById(R.id.vde_rl_set_time_11);
		RelativeLayout row2 = (RelativeLayout) dialog.findViewById(R.id.vde_rl_set_time_2);
		RelativeLayout row3 = (RelativeLayout) dialog.findViewById(R.id.vde_rl_set_time_3);
		RelativeLayout row4 = (RelativeLayout) dialog.findViewById(R.id.vde_rl_set_time_4);
		RelativeLayout row5 = (RelativeLayout) dialog.findViewById(R.id.vde_rl_set_time_5);
		RelativeLayout row6 = (RelativeLayout) dialog.findViewById(R.id.vde_rl_set_time_6);
		RelativeLayout row7 = (RelativeLayout) dialog.findViewById(R.id.vde_rl_set_time_7);
		dialog.findViewById(R.id.vde_iv_set_time_1);
		dialog.findViewById(R.id.vde_iv_set_time_2);
		dialog.findViewById(R.id.vde_iv_set_time_3);
		dialog.findViewById(R.id.vde_iv_set_time_4);
		dialog.findViewById(R.id.vde_iv_set_time_5);
		dialog.findViewById(R.id.vde_iv_set_time_6);
		dialog.findViewById(R.id.vde_iv_set_time_7);
		// Each duration row carries its own label, which durationOptionListener turns into a
		// duration when the row is tapped.
		row1.setOnClickListener(durationOptionListener(dialog, options[0]));
		// This row opens the text tools through TextToolsDialogListener instead of setting a
		// duration.
		row11.setOnClickListener(new TextToolsDialogListener(this, dialog));
		row2.setOnClickListener(durationOptionListener(dialog, options[2]));
		row3.setOnClickListener(durationOptionListener(dialog, options[3]));
		row4.setOnClickListener(durationOptionListener(dialog, options[4]));
		row5.setOnClickListener(durationOptionListener(dialog, options[5]));
		row6.setOnClickListener(durationOptionListener(dialog, options[6]));
		row7.setOnClickListener(durationOptionListener(dialog, options[7]));
		dialog.show();
	}

	/**
	 * Builds a row listener that closes the dialog and reads the duration from the label. Every
	 * character except digits and dots is dropped, so "2.5 s" becomes 2.5 and then 2500 ms. A
	 * label with no digits leaves nothing parseFloat accepts, and the custom duration dialog opens
	 * instead.
	 */
	private View.OnClickListener durationOptionListener(final Dialog dialog, final String option) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				try {
					float seconds = Float.parseFloat(option.replaceAll("[^0-9.]", ""));
					applyImageDuration((int) (seconds * 1000));
				} catch (NumberFormatException e) {
					// an option without a number asks for a custom duration
					showDurationInputDialog();
				}
			}
		};
	}

	/**
	 * Asks for whole seconds in a number-only field. OK applies seconds * 1000 when the value is
	 * positive, so 4 becomes 4000 ms. Zero, empty or non-numeric input leaves durations unchanged,
	 * and either button closes the dialog.
	 */
	private void showDurationInputDialog() {
		View view = ((LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.vde_dialog_common_input, null);
		final Dialog dialog = new Dialog(appContext, R.style.Transparent);
		dialog.setContentView(view);
		TextView title = (TextView) dialog.findViewById(R.id.vde_tv_title);
		TextView content = (TextView) dialog.findViewById(R.id.vde_tv_content);
		title.setText(R.string.vde_input_duration);
		content.setVisibility(View.GONE);
		final EditText input = (EditText) dialog.findViewById(R.id.vde_et_input);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		Button okButton = (Button) dialog.findViewById(R.id.vde_bt_dialog_ok);
		okButton.setText(R.string.vde_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					int seconds = Integer.parseInt(input.getText().toString());
					if (seconds > 0) {
						applyImageDuration(seconds * 1000);
					}
				} catch (NumberFormatException e) {
					// no valid number entered, keep the current duration
				}
				dialog.dismiss();
			}
		});
		Button cancelButton = (Button) dialog.findViewById(R.id.vde_bt_dialog_cancel);
		cancelButton.setText(R.string.vde_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Writes the export settings into mediaDatabase and hands it to ShareActivity. Quality 1
	 * exports at videoWidth x videoHeight with quality flag 1. Quality 2 halves sizes up to 172800
	 * pixels, so 480x360 becomes 240x180, and sets larger video such as 1280x720 to 480x360, with
	 * quality flag 0. Any other value keeps the reset settings.
	 */
	void exportVideo() {
		mediaDatabase.resetExportSettings();
		if (exportQuality == 1) {
			mediaDatabase.setExportQuality(1);
			mediaDatabase.setExportSize(videoWidth, videoHeight);
		} else if (exportQuality == 2) {
			if (videoWidth * videoHeight <= 172800) {
				mediaDatabase.setExportSize(videoWidth / 2, videoHeight / 2);
			} else {
				mediaDatabase.setExportSize(480, 360);
			}
			mediaDatabase.setExportQuality(0);
		}
		// estimated space needed in KB
		int requiredKb = 0;
		// Space estimate: 1024 KB for each photo plus each video file's size in KB. A missing file
		// has length 0 and adds nothing. Example: two photos and a 10240 KB video give 12288 KB.
		for (MediaClip clip : mediaDatabase.getClips()) {
			if (clip.mediaType == MediaLimits.IMAGE) {
				requiredKb += 1024;
				continue;
			}
			long length = new File(clip.path).length();
			requiredKb = length > 0L ? (int) (requiredKb + length / 1024L) : requiredKb;
		}
		// Export needs twice the estimate free, so 12288 KB needs at least 24576 KB available or
		// the toast shows and nothing is exported.
		if (requiredKb * 2 > VideoUtils.getAvailableStorageKb()) {
			Toast.makeText(appContext, getResources().getString(R.string.vde_noenough_space), Toast.LENGTH_LONG).show();
		} else {
			// The square choice from the size dialog sets the project size to 480x480, replacing
			// the size the surface fit stored.
			if (exportSizeType == 1) {
				mediaDatabase.setSize(480, 480);
			}
			// A result of -1 means the project cannot be exported; then a toast shows and the
			// editor stays open. Otherwise the database goes under the "date" extra and this
			// activity finishes.
			if (mediaDatabase.checkExportable() != -1) {
				Intent intent = new Intent();
				intent.setClass(this, ShareActivity.class);
				intent.putExtra("path", "");
				intent.putExtra("exporttype", "0");
				intent.putExtra("date", mediaDatabase);
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(appContext, getResources().getString(R.string.vde_export_info), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Re-enters caption mode, which also pauses playback, and turns the text range bar's values,
	 * read as percent, into ms of mediaLength. With mediaLength 8000 and a 25 to 75 range, the
	 * caption runs from 2000 to 6000. The clip's copy is updated and the preview redrawn; with no
	 * current caption only the mode changes.
	 */
	private void applyTextRange() {
		switchMode(1);
		if (currentText != null) {
			int startTime = (int) (mediaLength * (textRangeSeekBar.getMinValue() / 100.0F));
			int endTime = (int) (mediaLength * (textRangeSeekBar.getMaxValue() / 100.0F));
			currentText.start_time = startTime;
			currentText.end_time = endTime;
			currentClip.updateText(currentText);
			preview.requestForceRender(currentText);
		}
	}

	/**
	 * First export step. It pauses video and music if they are playing, then offers two quality
	 * rows from vde_duration_setting_dialog_message, which needs at least two entries. A row
	 * stores exportQuality 1 or 2 and opens the size dialog. Cancelling resumes playback even if
	 * it was paused before.
	 */
	private void showExportQualityDialog() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
			}
			if (audioService != null) {
				audioService.pause();
			}
		}
		String[] options = appContext.getResources().getStringArray(R.array.vde_duration_setting_dialog_message);
		View view = ((LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.vde_dialog_export_quality, null);
		final Dialog dialog = new Dialog(appContext, R.style.Transparent);
		dialog.setContentView(view);
		TextView option1 = (TextView) dialog.findViewById(R.id.vde_tv_export_quality_1);
		TextView option2 = (TextView) dialog.findViewById(R.id.vde_tv_export_quality_2);
		option1.setText(options[0]);
		option2.setText(options[1]);
		RelativeLayout row1 = (RelativeLayout) dialog.findViewById(R.id.vde_rl_export_quality_1);
		RelativeLayout row2 = (RelativeLayout) dialog.findViewById(R.id.vde_rl_export_quality_2);
		dialog.findViewById(R.id.vde_iv_export_quality_1);
		dialog.findViewById(R.id.vde_iv_export_quality_2);
		row1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exportQuality = 1;
				dialog.dismiss();
				showExportSizeDialog();
			}
		});
		row2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exportQuality = 2;
				dialog.dismiss();
				showExportSizeDialog();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface di) {
				resumePlayback();
			}
		});
		dialog.show();
	}

	/**
	 * Second export step: a single-choice list of default or square size. The picked index becomes
	 * exportSizeIndex, preselected next time, and exportSizeType, which exportVideo reads as 1 for
	 * the 480x480 square. Picking starts the export at once.
	 */
	private void showExportSizeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setSingleChoiceItems(new String[] { getResources().getString(R.string.vde_export_default_size),
				getResources().getString(R.string.vde_export_instagram_size) }, exportSizeIndex,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						exportSizeIndex = which;
						exportSizeType = which;
						di.dismiss();
						exportVideo();
					}
				});
		builder.create().show();
	}

	/**
	 * Shows one editor panel: 1 for captions, 2 for trim, 4 for the main timeline. Every mode
	 * except 4 first pauses video and music, and nothing happens without a current clip. Mode 4
	 * also hides topPanel, so the callers that return to the main view show it again themselves.
	 */
	void switchMode(int mode) {
		if (currentClip == null)
			return;

		if ((mode != 4) && (mediaPlayer != null) && mediaPlayer.isPlaying()) {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
			}
			if (audioService != null) {
				audioService.pause();
			}
			playButton.setBackgroundResource(R.drawable.vde_btn_preview_play);
		}

		switch (mode) {
		case 1:
			isTextPanelShown = true;
			titleTextFrame.setVisibility(View.VISIBLE);
			textBottomPanel.setVisibility(View.VISIBLE);
			addTextButton.setVisibility(View.VISIBLE);
			deleteTextButton.setVisibility(View.VISIBLE);
			colorPanel.setVisibility(View.VISIBLE);
			titleEditorFrame.setVisibility(View.GONE);
			topPanel.setVisibility(View.GONE);
			seekBarPanel.setVisibility(View.GONE);
			clipListView.setVisibility(View.GONE);
			addImageButton.setVisibility(View.GONE);
			if (MainActivity.isCompactMode && (bannerLayout != null)) {
				bannerLayout.setVisibility(View.GONE);
			}
			break;
		case 2:
			// An untrimmed clip stores trim end 0, which this label shows as the clip's full
			// mediaDuration.
			trimStartLabel.setText(TimeFormatter.formatTime(currentClip.getTrimStart()));
			if (currentClip.getTrimEnd() == 0)
				trimEndLabel.setText(TimeFormatter.formatTime(mediaDuration));
			else
				trimEndLabel.setText(TimeFormatter.formatTime(currentClip.getTrimEnd()));

			trimSeekBar.setMinFraction(0.0);
			trimSeekBar.setMaxFraction(1.0);
			Float minVal = 0.0f;
			// Bar values are percent of mediaDuration, so a trim start of 2000 in a 10000 ms clip
			// gives 20. When mediaDuration is 0 the start stays at 0.
			if (mediaDuration != 0)
				minVal = Float.valueOf(currentClip.getTrimStart() * 100f / mediaDuration);

			trimSeekBar.setMinValue(minVal);

			if (currentClip.getTrimEnd() == 0) {
				if (mediaDuration != 0)
					trimSeekBar.setMaxValue(100f);
			} else {
				Float maxVal = currentClip.getTrimEnd() * 100f / mediaDuration;
				trimSeekBar.setMaxValue(maxVal);
			}
			pendingSeekOffset = currentClip.getTrimStart();
			// An untrimmed clip ends at its full length, kept when only the start thumb moves.
			pendingSeekPosition = currentClip.getTrimEnd() == 0 ? mediaDuration : currentClip.getTrimEnd();
			isTrimPanelShown = true;
			titleEditorFrame.setVisibility(View.GONE);
			titleTrimFrame.setVisibility(View.VISIBLE);
			topPanel.setVisibility(View.GONE);
			seekBarPanel.setVisibility(View.GONE);
			clipListView.setVisibility(View.GONE);
			addImageButton.setVisibility(View.GONE);
			trimBottomPanel.setVisibility(View.VISIBLE);
			if (MainActivity.isCompactMode && (bannerLayout != null)) {
				bannerLayout.setVisibility(View.GONE);
			}
			break;

		case 4:
			seekBarPanel.setVisibility(View.VISIBLE);
			clipListView.setVisibility(View.VISIBLE);
			addImageButton.setVisibility(View.VISIBLE);
			titleEditorFrame.setVisibility(View.VISIBLE);
			trimBottomPanel.setVisibility(View.GONE);
			topPanel.setVisibility(View.GONE);
			titleTrimFrame.setVisibility(View.GONE);
			titleTextFrame.setVisibility(View.GONE);
			addTextButton.setVisibility(View.GONE);
			deleteTextButton.setVisibility(View.GONE);
			textBottomPanel.setVisibility(View.GONE);
			colorPanel.setVisibility(View.GONE);
			if (MainActivity.isCompactMode && (bannerLayout != null)) {
				bannerLayout.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Exact class-name comparison, so subclasses never match. Type 0 checks MediaPlayerImpl, and
	 * any other type checks ImagePlayer.
	 */
	static boolean isPlayerOfType(Object player, int mediaType) {
		if (mediaType == 0)
			return player.getClass().getName().compareTo(MediaPlayerImpl.class.getName()) == 0;
		else
			return player.getClass().getName().compareTo(ImagePlayer.class.getName()) == 0;
	}

	/**
	 * Shows the surface for the current clip: mode 1 uses the image surface, any other value the
	 * video surface. A hidden surface is made visible, and its surfaceCreated then builds the
	 * player. An image surface that is already visible gets no new surface, so the existing player
	 * is pointed at the new path and duration and started here.
	 */
	private void showClip(int mode) {
		playbackState = 0;

		if (mode == 1) {
			if (imageSurfaceView.getVisibility() == View.GONE)
				imageSurfaceView.setVisibility(View.VISIBLE);
			else {
				Log.e("vid", "Resume = " + currentClip.path + ".." + "=" + currentClip.duration);
				if (preview != null)
					preview.setPlayerAndClip(mediaPlayer, currentClip);
				if (mediaPlayer != null) {
					mediaPlayer.setDataSource(currentClip.path);
					mediaPlayer.setDuration(currentClip.duration);
					mediaPlayer.play();
				}
			}
		} else {
			defaultSurfaceView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts music for the project's SoundEntity; with no sound entity, any bound service is
	 * stopped. When no service is bound, it is started with path, starttime and endtime extras and
	 * then bound, and audioConnection sets its volume on connect. When one is already bound, it is
	 * only resumed.
	 */
	final void startAudioService() {
		SoundEntity music = mediaDatabase.getSoundEntity();
		if (music == null)
			stopAudioService();
		else if (audioService == null) {
			if ((mediaDatabase != null) && (music != null)) {
				String path = music.path;
				int starttime = music.start_time;
				int endtime = music.end_time;
				Intent intent = new Intent(this, AudioService.class);
				Bundle bundle = new Bundle();
				bundle.putString("path", path);
				bundle.putInt("starttime", starttime);
				bundle.putInt("endtime", endtime);
				intent.putExtras(bundle);
				// startService returns null when the service cannot be found; binding is still
				// attempted after the log line.
				ComponentName component = startService(intent);
				if (component == null)
					Log.e("Audio_Service", "startService() failed!");
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				Log.e("VIDEOEDIT", "startAudioService no background music!");
			}
		} else {
			audioService.resume();
		}
	}

	/**
	 * Acts only while bound. audioService is cleared here because onServiceDisconnected does not
	 * run after one's own unbind; without this, the next play would resume a stopped service.
	 */
	private void stopAudioService() {
		if (audioService != null) {
			Intent intent = new Intent(this, AudioService.class);
			unbindService(audioConnection);
			stopService(intent);
			audioService = null;
		}
	}

	/**
	 * Second half of a clip change. It frees the preview's bitmaps and, if selectClip flagged a
	 * change, posts message 0 so that restartHandler shows the new clip. The flag is cleared
	 * first, so repeated calls post only once.
	 */
	public final void onClipFinished() {
		if (preview != null)
			preview.releaseBitmaps();

		if (isClipChanging) {
			isClipChanging = false;
			restartHandler.sendEmptyMessageDelayed(0, 0L);
		}
	}

	/**
	 * First half of a clip change. currentClip still holds the clip being left, and hiding its
	 * surface destroys the surface and, through destroyMediaPlayer, the player. The database index
	 * moves to the new clip, but currentClip is re-read only when restartHandler handles message
	 * 0. Music jumps to the new clip's offset within the project.
	 */
	public final void selectClip(int index) {
		currentClip = mediaDatabase.getCurrentClip();
		if (currentClip == null) {
			mediaDatabase.setCurrentClipIndex(0);
			currentClip = mediaDatabase.getCurrentClip();
		}
		mediaDatabase.setCurrentClipIndex(index);
		isClipChanging = true;
		// A type 0 clip sits on the video surface, which is hidden unless compact mode is on and
		// the type equals MediaLimits.VIDEO; other types sit on the image surface.
		if (currentClip.mediaType == 0) {
			if (!MainActivity.isCompactMode || currentClip.mediaType != MediaLimits.VIDEO)
				defaultSurfaceView.setVisibility(View.GONE);
		} else {
			imageSurfaceView.setVisibility(View.GONE);
		}
		isLoopPending = false;
		if (audioService != null) {
			int currentOffset = mediaDatabase.getClipOffset(index);
			audioService.seekBy(currentOffset);
		}
		if (preview != null)
			preview.setIdleMode();
		mediaDatabase.isExecution = true;
	}

	/**
	 * Walks adjacent caption pairs in list order. When the next caption starts less than 20 ms
	 * after the previous one ends, or before that end, its start moves to that end. Example: one
	 * ends at 3000 and the next starts at 2990, so the next now starts at 3000. End times are
	 * never changed.
	 */
	public final void fixTextOverlaps() {
		ArrayList<TextEntity> textArr = currentClip.getTexts();
		if (textArr != null) {
			Log.e("VideoEditor", "list.size()=" + (textArr.size() - 1));
			for (int n = 0; n < textArr.size() - 1; n++) {
				TextEntity text1 = textArr.get(n);
				TextEntity text2 = textArr.get(n + 1);
				if (text2.start_time - text1.end_time < 20) {
					text2.start_time = text1.end_time;
					currentClip.updateText(text2);
				}
			}
		}
	}

	/**
	 * Sizes the video surface and records the project size. The source size is probed once with
	 * FfmpegApi, which gives width, height and rotation, and is cached on the clip; a rotated
	 * video swaps width and height for fitting. The space is fixedWidth x fixedHeight once set,
	 * otherwise the display size, cut to the view's laid-out height before the first fit.
	 */
	protected final void fitVideoSurface(SurfaceView surfaceView) {
		int vw, vh, rotation;
		if (currentClip.getSourceWidth() == 0) {
			int[] res = FfmpegApi.getVideoRealWidthHeight(currentClip.path);
			videoWidth = res[0];
			videoHeight = res[1];
			videoRotation = res[2];
			currentClip.setSourceSize(videoWidth, videoHeight);
			if (videoRotation == 0) {
				vw = videoWidth;
				vh = videoHeight;
			} else {
				vw = videoHeight;
				vh = videoWidth;
			}
			rotation = videoRotation;
		} else {
			vw = currentClip.getSourceWidth();
			vh = currentClip.getSourceHeight();
			rotation = currentClip.getRotation();
		}
		if ((preview != null) && (mediaPlayer != null))
			preview.setVideoSize(vw, vh, rotation);

		surfaceView.getHolder();

		if (fixedWidth > 0) {
			displayWidth = fixedWidth;
			displayHeight = fixedHeight;
		} else {
			displayWidth = this.getWindowManager().getDefaultDisplay()
					.getWidth();
			displayHeight = this.getWindowManager().getDefaultDisplay()
					.getHeight();
		}

		ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
		int layoutHeight = surfaceView.getBottom() - surfaceView.getTop();

		if ((fullWidth == 0) && (layoutHeight > 0)
				&& (layoutHeight < displayHeight))
			displayHeight = layoutHeight;

		switch (aspectRatioMode) {
		case 0:
			break;
		case 2:
			displayWidth = vw;
			displayHeight = vh;
			vw = -1;
			vh = -1;
			break;
		case 3:
			vw = 4;
			vh = 3;
			break;
		case 4:
			vw = 16;
			vh = 9;
			break;
		case 5:
			vw = 16;
			vh = 10;
			break;
		default:
			vw = -1;
			vh = -1;
			break;
		}

		// Fits inside the space while keeping vw:vh. With a 1080x1500 space and 1920x1080 video,
		// 0.72 is below 1.78, so the height becomes 1080*1080/1920 = 607 and the width stays 1080.
		if ((vw > 0) && (vh > 0)) {
			if ((double) displayWidth / displayHeight > (double) vw / vh)
				displayWidth = vw * displayHeight / vh;
			else
				displayHeight = vh * displayWidth / vw;
		}

		layoutParams.width = displayWidth;
		layoutParams.height = displayHeight;

		Log.e("VideoEditor", "change w h =" + layoutParams.width + ":"	+ layoutParams.height);

		surfaceView.setLayoutParams(layoutParams);

		surfaceView.invalidate();

		// The first fit fixes the size, and nothing in this class resets it; later clips are
		// fitted into it, and the database gets it on every call.
		if (fixedWidth == 0) {
			fixedWidth = displayWidth;
			fixedHeight = displayHeight;
			fullWidth = displayWidth;
			fullHeight = displayHeight;
		}
		mediaDatabase.setSize(fixedWidth, fixedHeight);
	}

	/**
	 * Image counterpart of fitVideoSurface. It uses imageWidth and imageHeight from the size
	 * message and swaps them when videoRotation is not 0. Only the first fit measures, by locking
	 * the image surface's canvas to read its size; if the surface has no canvas yet, it returns
	 * without storing a size.
	 */
	protected final void fitImageSurface(SurfaceView surfaceView) {
		Log.e("VIDEOEDIT", "changeSurfaceSizeImage entry");
		int vw, vh;

		if (videoRotation == 0) {
			vw = imageWidth;
			vh = imageHeight;
		} else {
			vw = imageHeight;
			vh = imageWidth;
		}

		if ((preview != null) && (mediaPlayer != null))
			preview.setVideoSize(vw, vh, videoRotation);

		if (fixedWidth == 0) {
			Canvas canvas = imageSurfaceHolder.lockCanvas();
			if (canvas == null) return;
			displayWidth = canvas.getWidth();
			displayHeight = canvas.getHeight();
			fullWidth = displayWidth;
			fullHeight = displayHeight;
			imageSurfaceHolder.unlockCanvasAndPost(canvas);

			switch (aspectRatioMode) {
			case 0:
				break;
			case 2:
				displayWidth = vw;
				displayHeight = vh;
				vw = -1;
				vh = -1;
				break;
			case 3:
				vw = 4;
				vh = 3;
				break;
			case 4:
				vw = 16;
				vh = 9;
				break;
			case 5:
				vw = 16;
				vh = 10;
				break;
			default:
				vw = -1;
				vh = -1;
				break;
			}

			if ((vw > 0) && (vh > 0)) {
				if ((double) displayWidth / displayHeight > (double) vw / vh)
					displayWidth = vw * displayHeight / vh;
				else
					displayHeight = vh * displayWidth / vw;
			}

			ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
			int layoutHeight = surfaceView.getBottom() - surfaceView.getTop();

			if ((layoutHeight > 0)	&& (layoutHeight < displayHeight))	displayHeight = layoutHeight;

			layoutParams.width = displayWidth;
			layoutParams.height = displayHeight;

			surfaceView.setLayoutParams(layoutParams);
			surfaceView.invalidate();
		} else {
			displayWidth = fixedWidth;
			displayHeight = fixedHeight;
		}

		// After the first fit the size is fixed, and the player also gets it to render into.
		if (fixedWidth == 0) {
			fixedWidth = displayWidth;
			fixedHeight = displayHeight;
		}
		mediaDatabase.setSize(fixedWidth, fixedHeight);
		if (mediaPlayer != null)
			mediaPlayer.setVideoSize(fixedWidth, fixedHeight);
	}

	/**
	 * Builds a player for a clip: VideoPlayer.create(0) for type 0 and create(2) for other types.
	 * Listeners are set before reset and setDisplay. If setDataSource fails, restartHandler gets 1
	 * for a video or 3 for other types, and both messages finish the editor; otherwise prepare
	 * runs, and its callback leads to message 16386.
	 */
	protected final void createMediaPlayer(int mediaType, String path, SurfaceHolder holder) {
		Log.d("VIDEOEDIT", "createMediaPlayer() " + path);
		isFreshPlayer = true;
		if (mediaType == 0) mediaPlayer = VideoPlayer.create(0);
		else mediaPlayer = VideoPlayer.create(2);

		if (clipListView != null) {
			Log.e("vid", "mMediaPlayer=" + mediaPlayer);
			clipListView.setVideoPlayer(mediaPlayer);
		}

		mediaPlayer.setOnProgressListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnTimerListener(this);
		mediaPlayer.setOnVideoSizeListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.reset();
		mediaPlayer.setDisplay(holder);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setDuration(currentClip.duration);
		mediaPlayer.setOnSizeChangedListener(this);

		if (!mediaPlayer.setDataSource(path)) {
			if (mediaType == MediaLimits.VIDEO) restartHandler.sendEmptyMessageDelayed(1, 0L);
			else restartHandler.sendEmptyMessageDelayed(3, 0L);
		} else {
			mediaPlayer.prepare();
			preview.setPlayerAndClip(mediaPlayer, currentClip);
			// The clip's last caption becomes the current one for the text tools; a clip with no
			// captions leaves none selected.
			if (currentClip.getTexts().size() == 0) {
				currentText = null;
			} else {
				currentText = (TextEntity) currentClip.getTexts().get(currentClip.getTexts().size() - 1);
				Log.e("vid", "Data=" + currentClip.local_min + "---" + currentClip.local_max);
			}

			// Loop mode 1 makes the player repeat the clip.
			if (currentClip.getLoopMode() == 1) {
				mediaPlayer.setLooping();
			}

			// The project's f_video level goes to both channels of the new player.
			mediaPlayer.setVolume(mediaDatabase.f_video, mediaDatabase.f_video);
		}
	}

	/**
	 * Always stops the player. It is released and cleared only when the pause argument equals
	 * isPlayerOfType for the current clip's type; the calls in this class pass true, so only a
	 * player whose exact class matches the clip is released.
	 */
	protected final void destroyMediaPlayer(boolean pause) {
		Log.e("TEST", "___ destroyMediaPlayer");
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			if (pause == isPlayerOfType(mediaPlayer, currentClip.mediaType)) {
				mediaPlayer.setDisplay((SurfaceHolder) null);
				mediaPlayer.release();
				mediaPlayer = null;
				Log.e("TEST", "___ destroyMediaPlayer ok");
			}
		}
	}

	/**
	 * Returns true when called within 1000 ms after the last accepted tap; otherwise it records
	 * the time and returns false. A rapid tap is not recorded, so taps at 0, 500 and 1200 ms give
	 * false, true, false. Used by the clip list.
	 */
	public final boolean isRapidTapOne() {
		long now = System.currentTimeMillis();
		if ((now - lastRapidTapTimeOne) > 0 && (now - lastRapidTapTimeOne) < 1000) {
			return true;
		} else {
			lastRapidTapTimeOne = now;
		}
		return false;
	}

	/**
	 * Same rule with its own clock, used by the text range bar, so taps on one never block the
	 * other.
	 */
	public final boolean isRapidTapTwo() {
		long now = System.currentTimeMillis();
		if ((now - lastRapidTapTimeTwo) > 0 && (now - lastRapidTapTimeTwo) < 1000) {
			return true;
		} else {
			lastRapidTapTimeTwo = now;
		}
		return false;
	}

	/**
	 * Collects captions that lie strictly inside leftTime and rightTime, with both ends exclusive,
	 * and returns the one that starts last, or null. Example: with captions at 1000-2000 and
	 * 3000-4000 and a window of 0-5000, the second is returned.
	 */
	public final TextEntity findTextInRangeByStart(int leftTime, int rightTime) {
		ArrayList<TextEntity> list = currentClip.getTexts();
		List<TextEntity> result = new ArrayList<TextEntity>();

		if (list != null) {
			Iterator<TextEntity> iterator = list.iterator();
			while (iterator.hasNext()) {
				TextEntity text = iterator.next();
				if ((leftTime < text.start_time)
						&& (rightTime > text.end_time)) {
					result.add(text);
				}

			}
		}
		if (result.size() != 0) {
			// latest start time first
			Collections.sort(result, new Comparator() {
				@Override
				public final int compare(Object o1, Object o2) {
					Integer value = Integer.valueOf(((TextEntity) o2).start_time);
					return value.compareTo(Integer.valueOf(((TextEntity) o1).start_time));
				}
			});
		}

		return result.size() > 0 ? (TextEntity) result.get(0) : null;
	}

	/**
	 * Same window test, but returns the caption that ends first; in the same example that is
	 * 1000-2000.
	 */
	public final TextEntity findTextInRangeByEnd(int leftTime, int rightTime) {
		ArrayList<TextEntity> list = currentClip.getTexts();
		List<TextEntity> result = new ArrayList<TextEntity>();

		if (list != null) {
			Iterator<TextEntity> iterator = list.iterator();
			while (iterator.hasNext()) {
				TextEntity text = iterator.next();
				if ((leftTime < text.start_time) && (rightTime > text.end_time)) {
					result.add(text);
				}
			}
		}

		if (result.size() != 0) {
			// earliest end time first
			Collections.sort(result, new Comparator() {
				@Override
				public final int compare(Object o1, Object o2) {
					Integer i1 = Integer.valueOf(((TextEntity) o1).end_time);
					Integer i2 = Integer.valueOf(((TextEntity) o2).end_time);
					return i1.compareTo(i2);
				}
			});
		}

		Iterator iterator = result.iterator();
		while (iterator.hasNext()) {
			Log.e("VideoEditor", " ssss ="
					+ ((TextEntity) iterator.next()).end_time);
		}

		return result.size() > 0 ? (TextEntity) result.get(0) : null;
	}

	/**
	 * Results come back by request code: 1 from the music screen, 3 from the filter screen and 4
	 * from clip selection. resultCode is not read, so any returned data is applied.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (1 == requestCode) { // background music
			if ((data == null) || (data.getExtras() == null))
				return;
				// A bound service still plays the old track, so it is stopped, and the next play
				// starts one for the new sound.
				if (audioService != null) {
					stopAudioService();
				}

				// The returned database replaces the current one, and playback points at clip 0.
				mediaDatabase = (MediaDatabase) data.getSerializableExtra("serializableData");
				SoundEntity sound = mediaDatabase.getSoundEntity();
				mediaDatabase.setCurrentClipIndex(0);
				currentClip = mediaDatabase.getCurrentClip();
				mediaDatabase.isExecution = true;
				if (clipAdapter != null)
					clipAdapter.setSelectedPosition(0);

				if (sound != null) {
					Log.e("VideoEditor", "item.path=" + sound.path);
					Log.e("VideoEditor", "start_time=" + sound.start_time);
					Log.e("VideoEditor", "end_time=" + sound.end_time);
					// Audio mode 0 when the whole track is used, from 0 to its duration; 1 when
					// the track is cut.
					if ((sound.start_time == 0) && (sound.end_time == sound.duration))
						mediaDatabase.setAudioMode(0);
					else
						mediaDatabase.setAudioMode(1);

					videoVolume = data.getExtras().getFloat("f_video");
					musicVolume = data.getExtras().getFloat("f_music");

					Log.e("vid", "mMediaPlayer=" + mediaPlayer);

					musicVideoVolume = data.getIntExtra("musicset_video", 50);
					musicVoiceVolume = data.getIntExtra("musicset_voice", 50);
				} else {
					Log.e("vid", "No music");
				}
		} else if (3 == requestCode) { // filter
			if (data == null)
				return;

			Bundle bundle = data.getExtras();
			if (bundle != null) {
				int filterMode = bundle.getInt("filtermode");
				currentClip.setFilterId(filterMode);
				if (filterMode == 0)
					filterOverlay.setVisibility(View.GONE);
				else {
					filterOverlay.setVisibility(View.VISIBLE);
					// ImageView alpha runs from 0 to 255, so 128 lays the filter overlay at about
					// half opacity.
					filterOverlay.setAlpha(128);
				}
				Toast.makeText(appContext, getResources().getString(R.string.vde_editor_fx_info), Toast.LENGTH_LONG).show();
			}
		} else if (4 == requestCode) { // Select the picture returns
			Log.e("VideoEditor", "Select the picture returns");
			if (data == null)
				return;
			// The returned clip list replaces the project; an empty list hides the clip strip
			// instead of selecting a clip.
			mediaDatabase = (MediaDatabase) data.getSerializableExtra("serializableImgData");
			Log.e("VideoEditor", "list size = "	+ mediaDatabase.getClips().size());
			if (mediaDatabase.getClips().size() > 0) {
				clipAdapter.setClips(mediaDatabase.getClips());
				mediaDatabase.setCurrentClipIndex(0);
				currentClip = mediaDatabase.getCurrentClip();
				clipListView.setVisibility(View.VISIBLE);
				clipListView.setMediaDatabase(mediaDatabase);
				clipAdapter.setSelectedPosition(0);
			} else {
				clipListView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A first press shows a toast and starts a thread that sets backPressedOnce, sleeps 2000 ms
	 * and clears it; a second press in that window finishes the editor.
	 */
	@Override
	public void onBackPressed() {
		if (backPressedOnce) {
			finish();
		} else {
			Toast.makeText(appContext, getResources().getString(R.string.vde_pressagain_tip), Toast.LENGTH_LONG)
					.show();
			// a second back press within two seconds closes the editor
			new Thread() {
				@Override
				public final void run() {
					backPressedOnce = true;
					try {
						Thread.sleep(2000L);
						backPressedOnce = false;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	/**
	 * Each player callback becomes a Message for playerHandler, which handles it on the main
	 * thread; here code 16385 carries the playback position in arg1.
	 */
	@Override
	public final void onProgress(VideoPlayer player, int cur) {
		Message msg = new Message();
		msg.obj = player;
		msg.what = 16385;
		msg.arg1 = cur;
		playerHandler.sendMessage(msg);
	}

	/**
	 * Clicks are handled by the listeners set on each view in onCreate, so this one does nothing.
	 */
	@Override
	public void onClick(View view) {
	}

	/**
	 * Code 16386 makes playerHandler take the clip's duration and seek to its trim start.
	 */
	@Override
	public final void onPrepared(VideoPlayer player) {
		Message msg = new Message();
		msg.obj = player;
		msg.what = 16386;
		playerHandler.sendMessage(msg);
	}

	/**
	 * Builds the views and listeners and takes the project from the "serializableImgData" extra,
	 * which must be present because its clips are read right away. It sets up the three surfaces
	 * and the caption preview, shows the current clip and creates restartHandler. The player
	 * itself is built later, in a surface's surfaceCreated.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int sdkVersion = Build.VERSION.SDK_INT;
		MainActivity.isCompactMode = false;
		this.setContentView(R.layout.vde_editor_activity);
		appContext = this;
		instance = this;

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		initialPath = getIntent().getStringExtra("path");

		titleEditorFrame = (FrameLayout) findViewById(R.id.vde_fm_title_editor);
		topPanel = (LinearLayout) findViewById(R.id.vde_ln_editor_top);
		topTrimPanel = (LinearLayout) findViewById(R.id.vde_ln_top_trim);
		topMusicPanel = (LinearLayout) findViewById(R.id.vde_ln_top_music);
		topRotatePanel = (LinearLayout) findViewById(R.id.vde_ln_top_rotate);
		trimBottomPanel = (LinearLayout) findViewById(R.id.vde_ln_bottom_trim);
		seekBarPanel = (LinearLayout) findViewById(R.id.vde_ln_seekbar);
		editorFrame = (FrameLayout) findViewById(R.id.vde_fm_editor);
		// A tap on the editor area toggles play and pause the same way the play button does.
		editorFrame.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						playButton.setBackgroundResource(R.drawable.vde_btn_preview_play);
						if (audioService != null)
							audioService.pause();
					} else {
						resumePlayback();
					}
				}
			}
		});

		timeLabelStart = (TextView) findViewById(R.id.vde_tx_bar_1);
		timeLabelEnd = (TextView) findViewById(R.id.vde_tx_bar_2);
		progressSeekBar = (SeekBar) findViewById(R.id.vde_SeekBar01);
		progressSeekBar.setProgress(0);
		progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekbar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekbar) {
				// Seeks to the bar's progress as a share of its max, times mediaDuration, plus the
				// trim start. With max 100, progress 50, mediaDuration 8000 and a trim start of
				// 1000, the seek goes to 5000.
				if (mediaPlayer != null && seekbar.getMax() > 0) {
					int seekTime = seekbar.getProgress() * mediaDuration / seekbar.getMax() + currentClip.getTrimStart();
					mediaPlayer.seekTo(seekTime);
				}
			}
		});

		backButton = (Button) findViewById(R.id.vde_bt_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// The back button leaves at once, without the second press the back key needs.
				if (mediaPlayer != null) {
					mediaPlayer.pause();
				}
				if (audioService != null) {
					audioService.pause();
				}
				EditorActivity.this.finish();
			}
		});
		playButton = (Button) findViewById(R.id.vde_img_video);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
						playButton.setBackgroundResource(R.drawable.vde_btn_preview_play);
						if (audioService != null)
							audioService.pause();
					} else {
						resumePlayback();
					}
				}
			}
		});

		// Opens the trim panel and keeps the clip's surface visible, so the picture stays while
		// the range is dragged.
		topTrimPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				if (currentClip == null)
					return;
				switchMode(2);
				if (currentClip.mediaType == MediaLimits.IMAGE)
					imageSurfaceView.setVisibility(View.VISIBLE);
				else
					defaultSurfaceView.setVisibility(View.VISIBLE);
			}
		});

		topMusicPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				if (currentClip == null)
					return;
				// Sends the database and the four volume values to MusicActivityTo; request code 1
				// leads back into the music branch of onActivityResult.
				Intent intent = new Intent();
				intent.putExtra("serializableData", mediaDatabase);
				intent.putExtra("f_video", videoVolume);
				intent.putExtra("f_music", musicVolume);
				intent.putExtra("musicset_video", musicVideoVolume);
				intent.putExtra("musicset_voice", musicVoiceVolume);
				intent.setClass(EditorActivity.this, MusicActivityTo.class);
				EditorActivity.this.startActivityForResult(intent, 1);
			}
		});

		topRotatePanel.setOnClickListener(new ImageRotateListener(this));

		exportButton = (Button) findViewById(R.id.vde_btn_export);
		exportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				showExportQualityDialog();
			}
		});
		titleTrimFrame = (FrameLayout) findViewById(R.id.vde_fm_title_trim);
		trimOkButton = (Button) findViewById(R.id.vde_btn_trim_ok);
		// Stores the dragged range on the clip, seeks to the new start and returns to the main
		// view; topPanel is shown again because mode 4 hides it.
		trimOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				isTrimPanelShown = false;
				currentClip.setTrimRange(pendingSeekOffset, pendingSeekPosition);
				if (mediaPlayer != null)
					mediaPlayer.seekTo(currentClip.getTrimStart());
				switchMode(4);
				topPanel.setVisibility(View.VISIBLE);
			}
		});

		trimStartLabel = (TextView) findViewById(R.id.vde_tx_trim_1);
		trimEndLabel = (TextView) findViewById(R.id.vde_tx_trim_2);
		trimSeekBar = (TrimRangeSeekBar<Number>) findViewById(R.id.vde_betweens);
		trimSeekBar.setListener(new TrimRangeChangeListener(this));

		// Handles player events on the main thread. Codes 16388, 16390 and 16391 have no case here
		// and are dropped.
		playerHandler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				switch (msg.what) {
				case 16385: // playback progress, arg1 is the current position
					if (mediaDuration > 0) {
						// Progress is measured from the trim start. At 6000 ms, with a start of
						// 2000 and mediaDuration 8000, the position is 4000 and the bar shows 50.
						int position = msg.arg1 - currentClip.getTrimStart();
						progressSeekBar.setProgress(position * 100 / mediaDuration);
						timeLabelStart.setText(TimeFormatter.formatTime(position));
						// captions are picked by the time within the clip
						preview.setTimestamp(position);
						if (preview.getRenderState() == 0)
							preview.requestDefaultRender();
					}
					// a trimmed clip ends at its trim end
					if ((currentClip.getTrimEnd() > 0) && (msg.arg1 >= currentClip.getTrimEnd())
							&& (mediaPlayer != null) && mediaPlayer.isPlaying()) {
						// onCompletion posts 16389, so a clip stopped at its trim end moves to the
						// next clip just as one that played to its natural end.
						mediaPlayer.pause();
						onCompletion(mediaPlayer);
					}
					break;
				case 16386: // player prepared
					// Both lengths come from the clip's stored duration, and the player jumps to
					// the trim start, so a trimmed clip plays from there.
					isPlayerPrepared = true;
					isFreshPlayer = false;
					mediaDuration = currentClip.duration;
					mediaLength = currentClip.duration;
					timeLabelEnd.setText(TimeFormatter.formatTime(mediaDuration));
					if (mediaPlayer != null)
						mediaPlayer.seekTo(currentClip.getTrimStart());
					break;
				case 16387: // player error
					// A player error ends in message 1: a toast, then the editor finishes.
					restartHandler.sendEmptyMessageDelayed(1, 0L);
					break;
				case 16389: // clip finished, continue with the next one
					// An index past the last clip is handled by restartHandler, which starts again
					// from clip 0.
					selectClip(currentClip.index + 1);
					onClipFinished();
					break;
				case 16392: // size of the played media is known
					// For an image, the media size arrives in arg1 and arg2; a video is measured
					// in fitVideoSurface.
					if (currentClip.mediaType == MediaLimits.IMAGE) {
						imageWidth = msg.arg1;
						imageHeight = msg.arg2;
						fitImageSurface(imageSurfaceView);
					} else {
						fitVideoSurface(defaultSurfaceView);
					}
					// The picture, fixedWidth x fixedHeight, sits centred in the player frame that
					// the text preview covers.
					if (fixedWidth > 0)
						preview.setSurfaceLayout(currentClip.mediaType == MediaLimits.IMAGE ? imageSurfaceView : defaultSurfaceView,
								mediaPlayer, preview.getWidth(), preview.getHeight(), preview.getWidth(), preview.getHeight(),
								0, 0, fixedWidth, fixedHeight);
					break;
				default:
					break;
				}
			}
		};
		getIntent().getAction();
		// The video directory is created if it is missing.
		String sdcardpath = VideoEditorApplication.getVideoDirectory();
		VideoEditorApplication.getWorkspaceDirectory();
		File videodir = new File(sdcardpath);
		if (!videodir.exists()) videodir.mkdirs();
		mediaDatabase = (MediaDatabase) getIntent().getSerializableExtra("serializableImgData");

		// Set just before the check further down, so the image surface and preview setup runs.
		editorType = 6;
		// The same view serves as both textEditFrame and textEditView.
		textEditFrame = textEditView = (TextEditView) findViewById(R.id.vde_fm_text_edit);
		textEditViews = new HashMap<String, TextEditView>();
		titleTextFrame = (FrameLayout) findViewById(R.id.vde_fm_title_text);
		textRangeSeekBar = (TextRangeSeekBar<Number>) findViewById(R.id.vde_rsb_text);
		textRangeSeekBar.setMaxValue(Float.valueOf(Float.parseFloat("0")));
		textRangeSeekBar.suppress();

		textBottomPanel = (LinearLayout) findViewById(R.id.vde_ln_bottom_text);
		textStartLabel = (TextView) findViewById(R.id.vde_tx_text_1);
		textEndLabel = (TextView) findViewById(R.id.vde_tx_text_2);

		colorPanel = (LinearLayout) findViewById(R.id.vde_ln_editor_color);
		colorHScroll = (LinearLayout) findViewById(R.id.vde_ln_editor_color_hsview);
		colorButton = (Button) findViewById(R.id.vde_bt_editor_color);
		fontHScroll = (LinearLayout) findViewById(R.id.vde_ln_editor_font_hsview);
		fontButton = (Button) findViewById(R.id.vde_bt_editor_font);
		colorSlidingLayout = (SlidingLayout) findViewById(R.id.vde_ln_color_sliding);

		fontSizeSeekBar = (SeekBar) findViewById(R.id.vde_font_seekBar);
		// 50 matches textSize's default; a new size applies only when the bar is released.
		fontSizeSeekBar.setProgress(50);
		fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
				textSize = seekBar.getProgress();
			}
		});

		textOkButton = (Button) findViewById(R.id.vde_btn_text_ok);
		textOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				isTextPanelShown = false;
				switchMode(4);
				topPanel.setVisibility(View.VISIBLE);
			}
		});

		addTextButton = (Button) findViewById(R.id.vde_bt_text_add);
		addTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				showTextInputDialog();
			}
		});

		deleteTextButton = (Button) findViewById(R.id.vde_bt_text_delete);
		deleteTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				if (currentText != null) {
					currentClip.getTexts().remove(currentText);
					currentText = null;
				}
			}
		});

		textRangeSeekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public final boolean onTouch(View v, MotionEvent event) {
				// a double tap on the range bar opens the text input
				if (event.getAction() == MotionEvent.ACTION_UP && isRapidTapTwo()) {
					showTextInputDialog();
				}
				// Returning false lets the range bar still handle the touch itself.
				return false;
			}
		});

		textRangeSeekBar.setListener(new TextRangeChangeListener(this));

		colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				fontSizeSeekBar.setVisibility(View.GONE);
				colorSlidingLayout.setVisibility(View.VISIBLE);
				colorButton.setSelected(true);
				fontButton.setSelected(false);
			}
		});

		colorSlidingLayout.setOnPageSelectedListener(new ColorSelectedListener(this));

		fontButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				fontSizeSeekBar.setVisibility(View.VISIBLE);
				colorSlidingLayout.setVisibility(View.GONE);
				colorButton.setSelected(false);
				fontButton.setSelected(true);
			}
		});

		colorItems = new ArrayList<HashMap<String, String>>();
		// one swatch per colour of the text renderer's table, in the same order
		TypedArray swatches = getResources().obtainTypedArray(R.array.vde_text_colors);
		// Each colour entry stores its resource id as a string under "drawable", which
		// ColorAdapter.getView parses back.
		for (int i = 0; i < swatches.length(); i++) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("drawable", String.valueOf(swatches.getResourceId(i, 0)));
			colorItems.add(item);
		}
		swatches.recycle();
		colorAdapter = new ColorAdapter(appContext);
		colorAdapter.setItems(colorItems);
		colorSlidingLayout.removeAllViews();
		colorSlidingLayout.resetPadding();
		colorSlidingLayout.setAdapter(colorAdapter);

		addImageButton = ((Button) findViewById(R.id.vde_bt_add_img));
		addImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("serializableImgData", mediaDatabase);
				intent.putExtra("type", "output");
				intent.setClass(EditorActivity.this, EditorChooseActivity.class);
				startActivityForResult(intent, 4);
			}
		});

		clipListView = (HorizontalListView) findViewById(R.id.vde_hs_listview);
		clipAdapter = new ClipThumbnailAdapter(this);
		clipAdapter.setClips(mediaDatabase.getClips());
		clipListView.bindAdapter(clipAdapter);
		clipListView.setMediaDatabase(mediaDatabase);
		clipListView.setMode(MainActivity.listMode);
		// Taps within a second of the last accepted one are ignored. Tapping the current clip
		// opens the duration dialog for that one photo, if it is an image; any other clip starts a
		// change through selectClip and onClipFinished.
		clipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (isRapidTapOne())
					return;
				if (position == currentClip.index) {
					if (currentClip.mediaType == MediaLimits.IMAGE)
						showClipDurationDialog(1);
					return;
				}
				selectClip(position);
				onClipFinished();
			}
		});

		clipListView.setDeleteListener(new ClipDeleteListener(this));
		deleteDropArea = (FrameLayout) findViewById(R.id.vde_ed_fm_delete); // bottom delete area
		// Clips dragged to this bottom area go to ClipDeleteListener.
		clipListView.setTrashView(deleteDropArea, false);

		if (mediaDatabase.getClips().size() > 0) {
			clipListView.setVisibility(View.VISIBLE);
			clipAdapter.setSelectedPosition(0);
		} else {
			clipListView.setVisibility(View.GONE);
		}

		currentClip = mediaDatabase.getCurrentClip();

		// The Vlc surface only records its holder and readiness; no player is built for it here.
		vlcSurfaceView = (SurfaceView) findViewById(R.id.vde_player_surface_vlc);
		vlcSurfaceHolder = vlcSurfaceView.getHolder();
		vlcSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		vlcSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public final void surfaceDestroyed(SurfaceHolder holder) {
				currentSurfaceHolder = null;
				isSurfaceReady = false;
			}

			@Override
			public final void surfaceCreated(SurfaceHolder holder) {
				currentSurfaceHolder = holder;
				isSurfaceReady = true;
			}

			@Override
			public final void surfaceChanged(SurfaceHolder holder, int format,
					int w, int h) {
			}
		});
		vlcSurfaceView.setOnTouchListener(this);

		defaultSurfaceView = (SurfaceView) findViewById(R.id.vde_player_surface_def);
		defaultSurfaceView.setOnTouchListener(this);
		defaultSurfaceHolder = defaultSurfaceView.getHolder();
		defaultSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// This surface controls the player's lifetime for video clips. On create it fits, builds
		// and plays; on destroy it releases the player. Hiding and showing this view is how
		// selectClip, showClip, onPause and onResume replace the player.
		defaultSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public final void surfaceDestroyed(SurfaceHolder holder) {
				currentSurfaceHolder = null;
				isSurfaceReady = false;
				if (mediaPlayer != null)
					destroyMediaPlayer(true);
			}

			@Override
			public final void surfaceCreated(SurfaceHolder holder) {
				currentSurfaceHolder = holder;
				isSurfaceReady = true;
				if (currentClip != null && currentClip.mediaType == MediaLimits.VIDEO) {
					fitVideoSurface(defaultSurfaceView);
					createMediaPlayer(currentClip.mediaType, currentClip.path, holder);
					resumePlayback();
				}
			}

			@Override
			public final void surfaceChanged(SurfaceHolder holder, int format,
					int w, int h) {
			}
		});

		if (editorType == 6) {
			imageSurfaceView = (SurfaceView) findViewById(R.id.vde_player_surface_img);
			imageSurfaceView.setOnTouchListener(this);
			imageSurfaceHolder = imageSurfaceView.getHolder();
			imageSurfaceView.setZOrderOnTop(false);
			imageSurfaceView.setZOrderMediaOverlay(false);
			imageSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
			// Same lifetime rule for image clips, without a fit here, because the image size
			// arrives later through message 16392.
			imageSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
				@Override
				public final void surfaceDestroyed(SurfaceHolder holder) {
					currentSurfaceHolder = null;
					isSurfaceReady = false;
					if (mediaPlayer != null)
						destroyMediaPlayer(true);
				}

				@Override
				public final void surfaceCreated(SurfaceHolder holder) {
					currentSurfaceHolder = holder;
					isSurfaceReady = true;
					if (currentClip != null && currentClip.mediaType == MediaLimits.IMAGE) {
						createMediaPlayer(currentClip.mediaType, currentClip.path, holder);
						resumePlayback();
					}
				}

				@Override
				public final void surfaceChanged(SurfaceHolder holder,
						int format, int w, int h) {
				}
			});
			// The caption overlay goes on top of the player frame; createMediaPlayer binds it to
			// each new player and clip.
			preview = new TextGLSurfaceView(this);

			this.getWindowManager().getDefaultDisplay().getWidth();
			this.getWindowManager().getDefaultDisplay().getHeight();

			playerContainer = (FrameLayout) findViewById(R.id.vde_editor_fm_player);
			playerContainer.addView(preview);
			isPreviewAttached = true;
			preview.setPlayerAndClip(mediaPlayer, currentClip);
		}

		// Showing the clip's surface starts the chain that creates the first player.
		if (currentClip != null) this.showClip(currentClip.mediaType);

		isClipChanging = false;
		restartHandler = new Handler() {
			@Override
			public final void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					Log.v("emmaplayer", "receive restart another video msg\n");
					Log.e("vid", "getClips().size=" + mediaDatabase.getClips().size());
					currentClip = mediaDatabase.getCurrentClip();
					if (currentClip != null) {
						EditorActivity.this.showClip(currentClip.mediaType);
						Log.e("VideoEditor", "mCurClip.index=" + currentClip.index);
						if (clipAdapter != null) {
							clipAdapter.setSelectedPosition(currentClip.index);
							// Posted, so the scroll runs after the current message, once the
							// selection has been set.
							restartHandler.post(new Runnable() {
								@Override
								public final void run() {
									clipListView.scrollToItem(currentClip.index);
								}
							});
						}
					} else {
						// past the last clip: start again from the first one
						mediaDatabase.setCurrentClipIndex(0);
						// Music goes back to its start to match clip 0.
						if (audioService != null)
							audioService.seekBy(0);

						if (clipAdapter != null) {
							clipAdapter.setSelectedPosition(0);
							restartHandler.post(new Runnable() {
								@Override
								public final void run() {
									clipListView.scrollToStart();
								}
							});
						}

						currentClip = mediaDatabase.getCurrentClip();
						EditorActivity.this.showClip(currentClip.mediaType);
					}
					break;

				// Messages 1 and 3 both show a toast and finish the editor.
				case 1:
					Toast.makeText(appContext, getResources().getString(R.string.vde_opencliperror),
							Toast.LENGTH_LONG).show();
					EditorActivity.this.finish();
					break;

				case 3:
					Toast.makeText(appContext, getResources().getString(R.string.vde_export_outofmemory),
							Toast.LENGTH_LONG).show();
					EditorActivity.this.finish();
					break;

				default:
					break;
				}
			}
		};

		playerState = 0;
		isPaused = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returning true tells the player the error is handled; message 16387 then finishes the
	 * editor.
	 */
	@Override
	public final boolean onError(VideoPlayer player, int arg1, int arg2) {
		Message msg = new Message();
		msg.obj = player;
		msg.what = 16387;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		this.playerHandler.sendMessage(msg);

		return true;
	}

	/**
	 * The rotation is chosen before the message is sent, so the fit in 16392 sees it. It is the
	 * player's value, or, once the user has rotated the clip, the clip's own rotation, which is
	 * applied to the player too.
	 */
	@Override
	public final void onVideoSize(VideoPlayer player, int width, int height, int rotation) {
		Message msg = new Message();
		msg.obj = player;
		msg.what = 16392;
		msg.arg1 = width;
		msg.arg2 = height;

		if (!currentClip.rotate_changed)
			videoRotation = rotation;
		else {
			mediaPlayer.setRotation(currentClip.getRotation());
			videoRotation = currentClip.getRotation();
		}
		playerHandler.sendMessage(msg);
	}

	/**
	 * Code 16388 has no case in playerHandler, so info events have no effect.
	 */
	@Override
	public final boolean onInfo(VideoPlayer player, int arg1, int arg2) {
		Message msg = new Message();
		msg.obj = player;
		msg.what = 16388;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		playerHandler.sendMessage(msg);
		return true;
	}

	/**
	 * The back key closes an open trim panel without storing the dragged range and resets the
	 * progress display, or closes the caption panel; otherwise it goes to onBackPressed. It
	 * returns false for the back key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (isTrimPanelShown) {// trim
				timeLabelStart.setText(TimeFormatter.formatTime(0));
				progressSeekBar.setProgress(0);
				isTrimPanelShown = false;
				topPanel.setVisibility(View.VISIBLE);
				seekBarPanel.setVisibility(View.VISIBLE);
				clipListView.setVisibility(View.VISIBLE);
				addImageButton.setVisibility(View.VISIBLE);
				trimBottomPanel.setVisibility(View.GONE);
				titleTrimFrame.setVisibility(View.GONE);
				titleEditorFrame.setVisibility(View.VISIBLE);
			} else if (isTextPanelShown) {// text
				isTextPanelShown = false;
				topPanel.setVisibility(View.VISIBLE);
				seekBarPanel.setVisibility(View.VISIBLE);
				titleEditorFrame.setVisibility(View.VISIBLE);
				clipListView.setVisibility(View.VISIBLE);
				addImageButton.setVisibility(View.VISIBLE);
				titleTextFrame.setVisibility(View.GONE);
				textBottomPanel.setVisibility(View.GONE);
				addTextButton.setVisibility(View.GONE);
				deleteTextButton.setVisibility(View.GONE);
				colorPanel.setVisibility(View.GONE);

			} else {
				onBackPressed();
			}
			break;
		default:
			res = super.onKeyDown(keyCode, event);
			break;
		}
		return res;
	}

	/**
	 * A timer callback ends like an out-of-memory failure: message 3 shows a toast and finishes
	 * the editor.
	 */
	@Override
	public final void onTimer() {
		restartHandler.sendEmptyMessageDelayed(3, 0L);
	}

	/**
	 * Tears down what onResume rebuilds. The preview leaves the player frame, the clip's surface
	 * is hidden and so destroyed, the player is destroyed, and the music service is unbound and
	 * stopped.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		playerContainer.removeView(preview);
		isPreviewAttached = false;
		if ((currentClip != null) && (currentClip.mediaType == MediaLimits.IMAGE)) imageSurfaceView.setVisibility(View.GONE);
		else defaultSurfaceView.setVisibility(View.GONE);

		if (mediaPlayer != null)
			destroyMediaPlayer(true);
		stopAudioService();
		Log.e("VIDEOEDIT", "EditorActivity onPause");
	}

	/**
	 * Code 16389 advances playback to the next clip.
	 */
	@Override
	public final void onCompletion(VideoPlayer player) {
		Message msg = new Message();
		msg.obj = player;
		msg.what = 16389;
		playerHandler.sendMessage(msg);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	/**
	 * Code 16390 has no case in playerHandler, so size changes have no effect.
	 */
	@Override
	public final void onSizeChanged(VideoPlayer player, int width, int height) {
		Message msg = new Message();
		msg.obj = player;
		msg.what = 16390;
		msg.arg1 = width;
		msg.arg2 = height;
		playerHandler.sendMessage(msg);
	}

	/**
	 * Acts only after onPause has removed the preview; the first resume after onCreate skips it.
	 * Showing the surface again makes surfaceCreated rebuild the player and resume playback. In
	 * compact mode a video surface stays hidden.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!isPreviewAttached && (playerContainer != null)) {
			if ((currentClip != null)
					&& (currentClip.mediaType == MediaLimits.IMAGE))
				imageSurfaceView.setVisibility(View.VISIBLE);
			else if ((currentClip != null)
					&& (currentClip.mediaType == MediaLimits.VIDEO) && !MainActivity.isCompactMode)
				(EditorActivity.this).defaultSurfaceView.setVisibility(View.VISIBLE);
			playerContainer.addView(preview);
			isPreviewAttached = true;
		}
		isPaused = false;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * onPause runs before onStop, so this acts only on a player or service still present after it.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Log.e("VIDEOEDIT", "EditorActivity onStop");
		if (this.mediaPlayer != null) this.mediaPlayer.pause();
		if (audioService != null) stopAudioService();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Returning false leaves touches on the three surfaces unconsumed.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}

	/**
	 * Code 16391 has no case in playerHandler, so seek completion has no effect.
	 */
	@Override
	public final void onSeekComplete(VideoPlayer player, int arg1, int arg2) {
		Message msg = new Message();
		msg.obj = player;
		msg.what = 16391;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		playerHandler.sendMessage(msg);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		isWindowFocused = true;
	}

	/**
	 * Does nothing without a player; otherwise it plays, shows the pause icon, and starts or
	 * resumes the music.
	 */
	protected final void resumePlayback() {
		if (mediaPlayer != null) {
			mediaPlayer.play();
			playButton.setBackgroundResource(R.drawable.vde_btn_preview_pause);
			startAudioService();
		}
	}

	/**
	 * Opens the caption entry dialog. OK with non-empty text creates a caption on the current clip
	 * and shrinks it until it fits the frame. Cancel reopens the last timeline segment for
	 * editing. The soft keyboard is toggled once the dialog is up.
	 */
	public final void showTextInputDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LinearLayout layout = (LinearLayout) ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vde_text_dialog, null);

		builder.setView(layout);
		final EditText input = (EditText) layout.findViewById(R.id.vde_ed_text);
		input.setFocusable(true);

		builder.setPositiveButton(getResources().getString(R.string.vde_sure), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface arg0, int arg1) {
				inputText = input.getText().toString();

				if ((inputText != null) && (!inputText.equals(""))) {

					// The first caption on a clip gets a default range from the start: half the
					// clip if it is under 10000 ms, a tenth otherwise. So 8000 gives 4000 ms and 0
					// to 0.5, and 30000 gives 3000 and 0 to 0.1.
					if ((currentClip.getTexts().size() == 0) && (mediaPlayer != null)) {
						Log.e("VideoEditor", "mleng=" + mediaLength);
						if (mediaLength < 10000) {
							textEndOffset = (mediaLength / 2);
							textEndLabel.setText(TimeFormatter.formatTime(textEndOffset));
							textRangeSeekBar.setRange(0.0D, 0.5D);
						} else {
							textEndOffset = (mediaLength / 10);
							textEndLabel.setText(TimeFormatter.formatTime(textEndOffset));
							textRangeSeekBar.setRange(0.0D, 0.1D);
						}
					}

					// The new caption sits at the preview's centre, with the preview's clip
					// rectangle and video size, and spans textBaseOffset to textEndOffset.
					int[] centers = preview.getCenterPosition();
					int[] clip = preview.getClipRectangle();
					int[] sizes = preview.getVideoSize();
					int rotation = currentClip.getRotation();

					currentText = currentClip.createText(inputText,
							textSize, textColor, centers[0], centers[1], rotation,
							clip[0], clip[1], clip[2], clip[3], sizes[0], sizes[1],
							textBaseOffset, textEndOffset);

					if (currentText != null) {
						// Player time includes the trim start, so it is added to show the frame
						// where the caption begins.
						if (mediaPlayer != null)
							mediaPlayer.seekToFrame(textBaseOffset + currentClip.getTrimStart());

						// A result of 0 shrinks the caption by 5 per step, re-measured with
						// TextRenderer, until the check returns 1; for example 50, then 45, then
						// 40. A result of -1 removes the caption and rejects it. Any other result
						// keeps the caption as created.
						int rs = preview.checkTextInside(currentText);
						if (rs == 0) {
							// shrink the text until it fits inside the frame
							do {
								currentText.size -= 5;
								int[] ret = TextRenderer.measureString(currentText.title, currentText.size);
								currentText.text_width = ret[0];
								currentText.text_height = ret[1];
							} while (preview.checkTextInside(currentText) != 1);

							Log.e("VIDEOEDIT", "addText checkTextParamValid true now");

							currentClip.updateText(currentText);
						} else if (rs == -1) {
							currentClip.removeText(currentText);
							Toast.makeText(appContext, getResources().getString(R.string.vde_editor_text_info2), Toast.LENGTH_SHORT).show();
							return;
						}

						preview.requestForceRender(currentText);
						textRangeSeekBar.setVisibility(View.VISIBLE);

						return;
					}
				}
				// Empty text, or createText returning null, ends with this same toast.
				Toast.makeText(appContext, getResources().getString(R.string.vde_editor_text_info2), Toast.LENGTH_SHORT).show();
			}
		});

		// Cancel reopens the last timeline segment's caption. Its size, colour and range fill the
		// controls, the segment leaves the timeline, and the player seeks to the caption's start.
		// With no segments, the range bar is hidden.
		builder.setNegativeButton(getResources().getString(R.string.vde_cancel), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				if (textEditView.getSegments().size() != 0) {
					List<TimelineItemView> segments = textEditView.getSegments();
					TimelineItemView item = segments.get(segments.size() - 1);

					float left = item.left;
					float right = item.left + item.width;
					currentText = currentClip.findTextByStartTime(item.startTime);
					if (currentText != null) {
						textSize = currentText.size;
						fontSizeSeekBar.setProgress(textSize);
						textColor = currentText.color;
						colorSlidingLayout.selectPosition(textColor);
						textRangeSeekBar.setRange(textRangeSeekBar.xToFraction(left), textRangeSeekBar.xToFraction(right));
						textEditView.removeSegment(item);

						if (currentText != null) {
							if (mediaPlayer != null)
								mediaPlayer.seekTo(currentText.start_time + currentClip.getTrimStart());
							preview.requestForceRender(currentText);
						}
					}
				} else {
					textRangeSeekBar.setVisibility(View.GONE);
				}
			}
		});
		builder.show();

		// Posted, so the keyboard toggle runs after the dialog has been shown.
		playerHandler.post(new Runnable() {
			@Override
			public final void run() {
				((InputMethodManager) EditorActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE))
						.toggleSoftInput(0, 2);
			}
		});
	}

	/**
	 * Back to the start of the current clip, with the music at its start.
	 */
	final void resetPreview() {
		if (mediaPlayer != null)
			mediaPlayer.seekTo(currentClip.getTrimStart());
		if (audioService != null)
			audioService.seekBy(0);
	}

	// The first progress of a clip has been handled: playbackState leaves 0 until showClip.
	final void calcAudioDuration() {
		playbackState = 1;
	}

	/**
	 * Removes the clip at index and refreshes the strip. Removing the last clip finishes the
	 * editor; otherwise selection moves to clip 0. currentClip changes, but no player is rebuilt
	 * here.
	 */
	final void runDeleteClip(int index) {
		mediaDatabase.getClips().remove(index);
		clipAdapter.setClips(mediaDatabase.getClips());
		if (mediaDatabase.getClips().size() == 0) {
			EditorActivity.this.finish();
			return;
		}
		mediaDatabase.setCurrentClipIndex(0);
		currentClip = mediaDatabase.getCurrentClip();
		clipListView.setMediaDatabase(mediaDatabase);
		clipAdapter.setSelectedPosition(0);
	}

	// Back to the first clip, as past the end of the project.
	final void runResetEditor() {
		selectClip(0);
		onClipFinished();
	}

	/**
	 * Supplies the colour swatch strip. setItems must be called before the strip asks for
	 * getCount, because items starts null. getView inflates a new view on each call, ignoring the
	 * recycled one, and sets the swatch as its background from the id string under "drawable".
	 */
	public final class ColorAdapter extends BaseAdapter {
		private List<HashMap<String, String>> items;
		private final Context context;

		@Override
		public final Object getItem(int paramInt) {
			return getItemMap(paramInt);
		}

		public ColorAdapter(Context context) {
			this.context = context;
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		private Map<String, String> getItemMap(int paramInt) {
			return items.get(paramInt);
		}

		@Override
		public final long getItemId(int paramInt) {
			return paramInt;
		}

		@Override
		public final View getView(int position, View paramView, ViewGroup paramViewGroup) {
			View view = LayoutInflater.from(this.context).inflate(R.layout.vde_editor_color_slidingview_item, null);
			ImageView image = (ImageView) view.findViewById(R.id.vde_itemImage);
			image.setBackgroundResource(Integer.valueOf((String) getItemMap(position).get("drawable")));
			return view;
		}

		public final void setItems(List<HashMap<String, String>> items) {
			this.items = items;
			notifyDataSetChanged();
		}
	}
}
