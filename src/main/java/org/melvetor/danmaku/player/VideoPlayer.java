/*
 * Wraps one android.media.MediaPlayer, registering itself for six of its callbacks and passing
 * each event on to the screen-facing listeners. prepared and startWhenPrepared let a start() made
 * before preparation trigger a single prepareAsync and then play from onPrepared. seeking is set
 * by seekTo and cleared by onSeekComplete, and isBusy reads both. run is both the periodic tick
 * and a one-shot report: started, onPrepared, onSeekComplete and onCompletion call it, and it
 * reposts itself only while isPlaying holds. ImagePlayer overrides the playback methods and reuses
 * this dispatch.
 */
package org.melvetor.danmaku.player;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.norrerix.videoeditor.activity.VideoUtils;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 * The player of every screen, over android.media.MediaPlayer. Each screen listens in its own
 * vocabulary and every event goes to each listener set for it. Callbacks run on the thread that
 * created the player; while playing, position and time are reported every TICK ms.
 */
public abstract class VideoPlayer implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener, Runnable {

	/**
	 * Each interface holds one listener slot, and several carry the same event under different
	 * names; onProgress, onPosition, onTimeChanged and onTime, for example, all come from run.
	 */
	public interface OnProgressListener { void onProgress(VideoPlayer player, int cur); }
	public interface OnPreparedListener { void onPrepared(VideoPlayer player); }
	public interface OnErrorListener { boolean onError(VideoPlayer player, int what, int extra); }
	public interface OnInfoListener { boolean onInfo(VideoPlayer player, int what, int extra); }
	public interface OnCompletionListener { void onCompletion(VideoPlayer player); }
	public interface OnSeekCompleteListener { void onSeekComplete(VideoPlayer player, int position, int duration); }
	public interface OnTimerListener { void onTimer(); }
	public interface OnSizeChangedListener { void onSizeChanged(VideoPlayer player, int width, int height); }
	public interface OnVideoSizeListener { void onVideoSize(VideoPlayer player, int width, int height, int rotation); }
	public interface OnBufferingUpdateListener { void onPlayerBufferingUpdate(VideoPlayer player, int percent); }
	public interface OnTimeChangedListener { void onTimeChanged(VideoPlayer player, int position, int duration); }
	public interface OnVideoSizeChangedListener { void onVideoSizeChanged(VideoPlayer player, int width, int height); }
	public interface OnPositionListener { void onPosition(VideoPlayer player, int time); }
	public interface OnStopListener { void onStop(VideoPlayer player); }
	public interface OnPlayListener { void onPlay(VideoPlayer player); }
	public interface StartListener { void onStart(VideoPlayer player); }
	public interface TimeListener { void onTime(VideoPlayer player, int msec, int dur); }
	public interface VideoSizeListener { void onVideoSize(VideoPlayer player, int width, int height); }
	// PreviewActivity's names for the same events
	public interface PositionListener extends OnPositionListener {}
	public interface CompletionListener extends OnCompletionListener {}
	public interface InfoListener extends OnInfoListener {}
	public interface ErrorListener extends OnErrorListener {}

	/**
	 * The value is in ms, so at 100 run reports about ten times a second while playing.
	 */
	static final int TICK = 100;

	/**
	 * true: the platform player; false: the VLC player of the CPU's library variant.
	 */
	public static VideoPlayer create(boolean useDefault) {
		if (useDefault) return new DefaultPlayer();
		// A getCpuArchitecture result of 6 picks VlcMediaPlayerv6, and any other value picks
		// VlcMediaPlayer.
		return VideoUtils.getCpuArchitecture() == 6 ? new VlcMediaPlayerv6() : new VlcMediaPlayer();
	}

	/**
	 * 0: a video clip, any other kind: a still image.
	 */
	public static VideoPlayer create(int kind) {
		return kind == 0 ? new MediaPlayerImpl() : new ImagePlayer();
	}

	/**
	 * Each instance owns its MediaPlayer from construction on. Once release() frees it, the
	 * MediaPlayer cannot be used again, and neither can this object.
	 */
	protected final MediaPlayer player = new MediaPlayer();
	/**
	 * A Handler made this way binds to the looper of the constructing thread, which is where the
	 * ticks of run are posted; building a player on a thread with no looper throws.
	 */
	protected final Handler handler = new Handler();
	protected boolean prepared = false;
	/**
	 * This flag is set by start() before preparation, so a second early start does not call
	 * prepareAsync again.
	 */
	private boolean startWhenPrepared = false;
	private boolean seeking = false;
	/**
	 * 0 means no initial seek, because onPrepared seeks only for values above 0.
	 */
	private int startPosition = 0;
	private String dataSource;
	/**
	 * Only setDuration writes this field, and the base getDuration asks MediaPlayer instead; it
	 * matters to subclasses that read it, such as ImagePlayer.
	 */
	protected int duration = 0;

	OnProgressListener progressListener;
	OnPreparedListener preparedListener;
	OnErrorListener errorListener;
	OnInfoListener infoListener;
	OnCompletionListener completionListener;
	OnSeekCompleteListener seekCompleteListener;
	OnTimerListener timerListener;
	OnSizeChangedListener sizeChangedListener;
	OnVideoSizeListener videoSizeListener;
	OnBufferingUpdateListener bufferingUpdateListener;
	OnTimeChangedListener timeChangedListener;
	OnVideoSizeChangedListener videoSizeChangedListener;
	OnPositionListener positionListener;
	OnStopListener stopListener;
	OnPlayListener playListener;
	StartListener startListener;
	TimeListener timeListener;
	VideoSizeListener sizeListener;

	/**
	 * Each setter replaces the single listener in its slot, and passing null turns that event off.
	 */
	public void setOnProgressListener(OnProgressListener l) { progressListener = l; }
	public void setOnPreparedListener(OnPreparedListener l) { preparedListener = l; }
	public void setOnErrorListener(OnErrorListener l) { errorListener = l; }
	public void setOnInfoListener(OnInfoListener l) { infoListener = l; }
	public void setOnCompletionListener(OnCompletionListener l) { completionListener = l; }
	public void setOnSeekCompleteListener(OnSeekCompleteListener l) { seekCompleteListener = l; }
	public void setOnTimerListener(OnTimerListener l) { timerListener = l; }
	public void setOnSizeChangedListener(OnSizeChangedListener l) { sizeChangedListener = l; }
	public void setOnVideoSizeListener(OnVideoSizeListener l) { videoSizeListener = l; }
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { bufferingUpdateListener = l; }
	public void setOnTimeChangedListener(OnTimeChangedListener l) { timeChangedListener = l; }
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { videoSizeChangedListener = l; }
	public void setOnPositionListener(OnPositionListener l) { positionListener = l; }
	public void setOnStopListener(OnStopListener l) { stopListener = l; }
	public void setOnPlayListener(OnPlayListener l) { playListener = l; }
	public void setOnStartListener(StartListener l) { startListener = l; }
	public void setOnTimeListener(TimeListener l) { timeListener = l; }
	public void setOnVideoSizeListener(VideoSizeListener l) { sizeListener = l; }

	protected VideoPlayer() {
		// Registering this object for the platform callbacks is what routes MediaPlayer's events
		// into the dispatch methods at the end of the class.
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnInfoListener(this);
		player.setOnSeekCompleteListener(this);
		player.setOnBufferingUpdateListener(this);
	}

	public void reset() {
		player.reset();
		// After MediaPlayer.reset the player is idle and must be given a source and prepared
		// again, so both flags are cleared and any pending play request is dropped.
		prepared = startWhenPrepared = false;
	}

	public void initialize() {
		reset();
	}

	public void setDisplay(SurfaceHolder holder) {
		player.setDisplay(holder);
	}

	/**
	 * A path or a URI string; false when it cannot be opened.
	 */
	public boolean setDataSource(String path) {
		try {
			// Any exception, such as an unreadable path or a call in the wrong player state, gives
			// false and leaves dataSource as it was.
			player.setDataSource(path);
			// The path is kept for captureFrame, which opens the same source separately.
			dataSource = path;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void prepare() {
		try {
			player.prepare();
			prepared = true;
		} catch (Exception e) {
			// A failed synchronous prepare is reported like a platform error, as
			// MEDIA_ERROR_UNKNOWN with extra 0.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	public void prepareAsync() {
		try {
			// This returns at once; success arrives later through onPrepared. Only
			// IllegalStateException is caught here.
			player.prepareAsync();
		} catch (IllegalStateException e) {
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * One of MediaPlayer's VIDEO_SCALING_MODE values, e.g. VIDEO_SCALING_MODE_SCALE_TO_FIT.
	 */
	public void setVideoMode(int mode) {
		player.setVideoScalingMode(mode);
	}

	/**
	 * Plays from the current position; before the player is prepared, prepares it and plays once
	 * it is.
	 */
	public void start() {
		if (!prepared) {
			// Before preparation, only the first call starts prepareAsync, and onPrepared calls
			// start again to play. For example, two start() calls before the player is ready give
			// one prepareAsync and one playback.
			if (!startWhenPrepared) prepareAsync();
			startWhenPrepared = true;
			return;
		}
		// When already playing, started() is skipped, so listeners hear onPlay once per real
		// start.
		if (isPlaying()) return;
		player.start();
		started();
	}

	public void play() {
		start();
	}

	public void resume() {
		start();
	}

	public void startAt(int ms) {
		// The seek is issued before playback begins, so playing continues from ms rather than from
		// the old position.
		seekTo(ms);
		start();
	}

	/**
	 * The position playback first starts from.
	 */
	public void setStartPosition(int ms) {
		// This value is read only in onPrepared, so setting it after preparation has no effect
		// until the player is prepared again.
		startPosition = ms;
	}

	public void pause() {
		// The guard means pausing an idle or already paused player makes no MediaPlayer call; the
		// tick chain ends by itself because run reposts only while playing.
		if (isPlaying()) player.pause();
	}

	/**
	 * Stops like pause, so that resume() continues.
	 */
	public void stop() {
		pause();
	}

	public void release() {
		// Pending ticks are removed first, so no queued run queries the released MediaPlayer.
		handler.removeCallbacks(this);
		player.release();
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	/**
	 * True while the media is loading or a seek is under way.
	 */
	public boolean isBusy() {
		return !prepared || seeking;
	}

	public void seekTo(int ms) {
		// SEEK_PREVIOUS_SYNC lands on the sync frame at or before ms, which can show an earlier
		// picture than asked.
		seekTo(ms, MediaPlayer.SEEK_PREVIOUS_SYNC);
	}

	/**
	 * Seeks to the frame at ms exactly, not to the key frame before it.
	 */
	public void seekToFrame(int ms) {
		seekTo(ms, MediaPlayer.SEEK_CLOSEST);
	}

	protected void seekTo(int ms, int mode) {
		// The flag is set before the call, so isBusy stays true until onSeekComplete clears it.
		seeking = true;
		player.seekTo(ms, mode);
	}

	/**
	 * The clip length in ms; the still-image player shows its image this long.
	 */
	public void setDuration(int ms) {
		duration = ms;
	}

	public void setLooping() {
		// In looping mode MediaPlayer restarts at the end by itself and does not report
		// completion.
		player.setLooping(true);
	}

	public void setVolume(float left, float right) {
		player.setVolume(left, right);
	}

	/**
	 * Frame size and rotation (quarter turns) of the drawn picture. The platform player draws the
	 * video at its own size.
	 */
	public void setVideoSize(int width, int height) {
	}

	/**
	 * The base player ignores rotation; ImagePlayer applies it when drawing.
	 */
	public void setRotation(int rotation) {
	}

	public int getVideoWidth() {
		return player.getVideoWidth();
	}

	public int getVideoHeight() {
		return player.getVideoHeight();
	}

	public int getDuration() {
		return player.getDuration();
	}

	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	/**
	 * Writes the current frame to path as raw RGB565, getVideoWidth()*getVideoHeight()*2 bytes.
	 */
	public void captureFrame(String path) {
		// A separate retriever decodes from dataSource, so setDataSource must have succeeded
		// first; otherwise Uri.parse gets null and the exception is only printed.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			Uri uri = Uri.parse(dataSource);
			// A file: URI is turned into its plain path, and any other string, including a bare
			// path, is passed as given.
			retriever.setDataSource("file".equals(uri.getScheme()) ? uri.getPath() : dataSource);
			// getFrameAtTime takes microseconds, so 2500 ms becomes 2500000. OPTION_CLOSEST picks
			// the nearest frame rather than a sync frame, and the copy converts it to two bytes
			// per pixel.
			Bitmap frame = retriever.getFrameAtTime(getCurrentPosition() * 1000L,
					MediaMetadataRetriever.OPTION_CLOSEST)
					.copy(Bitmap.Config.RGB_565, false);
			// The buffer is the bitmap's byte count with no header; a 640x480 frame, for example,
			// gives 614400 bytes.
			ByteBuffer buffer = ByteBuffer.allocate(frame.getByteCount());
			frame.copyPixelsToBuffer(buffer);
			FileOutputStream out = new FileOutputStream(path);
			out.write(buffer.array());
			out.close();
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports position and time, and again every TICK ms while playing.
	 */
	@Override
	public void run() {
		// Removing any queued copy first keeps a single tick chain even when run is also called
		// directly, from started, onPrepared or onSeekComplete.
		handler.removeCallbacks(this);
		int cur = getCurrentPosition();
		int dur = getDuration();
		if (progressListener != null) progressListener.onProgress(this, cur);
		if (positionListener != null) positionListener.onPosition(this, cur);
		if (timeChangedListener != null) timeChangedListener.onTimeChanged(this, cur, dur);
		if (timeListener != null) timeListener.onTime(this, cur, dur);
		// The chain stops on its own once playback ends, so nothing else needs to cancel it.
		if (isPlaying()) handler.postDelayed(this, TICK);
	}

	/**
	 * Each start implementation calls this once playback begins. It notifies the play and start
	 * listeners, then calls run for an immediate report, which also begins the ticks.
	 */
	protected final void started() {
		if (playListener != null) playListener.onPlay(this);
		if (startListener != null) startListener.onStart(this);
		run();
	}

	/**
	 * One size goes to all four kinds of size listener, and only OnVideoSizeListener also receives
	 * the rotation.
	 */
	protected final void sizeKnown(int width, int height, int rotation) {
		if (videoSizeListener != null) videoSizeListener.onVideoSize(this, width, height, rotation);
		if (sizeListener != null) sizeListener.onVideoSize(this, width, height);
		if (videoSizeChangedListener != null) videoSizeChangedListener.onVideoSizeChanged(this, width, height);
		if (sizeChangedListener != null) sizeChangedListener.onSizeChanged(this, width, height);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// prepared is set first so that the deferred start() at the end gets past its unprepared
		// branch. The order is preparedListener, sizes with rotation 0, the startPosition seek,
		// one report, then the pending start.
		prepared = true;
		if (preparedListener != null) preparedListener.onPrepared(this);
		sizeKnown(getVideoWidth(), getVideoHeight(), 0);
		if (startPosition > 0) seekTo(startPosition);
		run();
		if (startWhenPrepared) start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A final report goes out before the completion listeners, so progress shows the end
		// position.
		run();
		if (completionListener != null) completionListener.onCompletion(this);
		if (stopListener != null) stopListener.onStop(this);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (errorListener != null) errorListener.onError(this, what, extra);
		// Returning true tells MediaPlayer the error was handled, so it does not follow up with
		// onCompletion.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (infoListener != null) infoListener.onInfo(this, what, extra);
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// The flag is cleared before the listener runs, so isBusy is already false inside it.
		seeking = false;
		if (seekCompleteListener != null) seekCompleteListener.onSeekComplete(this, getCurrentPosition(), getDuration());
		// The report after a seek updates position displays even while paused, when no tick is
		// running.
		run();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (bufferingUpdateListener != null) bufferingUpdateListener.onPlayerBufferingUpdate(this, percent);
	}
}
