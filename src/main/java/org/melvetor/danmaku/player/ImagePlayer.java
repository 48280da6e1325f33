package org.melvetor.danmaku.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.SurfaceHolder;

/**
 * The editor's still-image player, what VideoPlayer.create(2) returns. It shows the image given
 * to setDataSource on its surface for setDuration ms, reporting progress, size and completion as
 * a video player does. The image is fitted, turned by setRotation, into the frame of setVideoSize.
 */
public class ImagePlayer extends VideoPlayer {
	private Bitmap image;
	private SurfaceHolder holder;
	private int rotation = 0;
	private boolean looping = false;
	private int position = 0;
	/** uptime at which playing started from position, -1 while not playing */
	private long startedAt = -1;

	@Override
	public void setDisplay(SurfaceHolder holder) {
		this.holder = holder;
		draw();
	}

	@Override
	public boolean setDataSource(String path) {
		pause();
		image = BitmapFactory.decodeFile(path);
		prepared = false;
		position = rotation = 0;
		return image != null;
	}

	@Override
	public void prepare() {
		if (image != null) onPrepared(null);
	}

	/**
	 * An image that could not be loaded is reported through the timer listener.
	 */
	@Override
	public void start() {
		if (image == null) {
			if (timerListener != null) timerListener.onTimer();
			return;
		}
		if (!prepared) prepare();
		if (isPlaying()) return;
		if (position >= duration) position = 0;
		startedAt = SystemClock.uptimeMillis();
		draw();
		started();
	}

	@Override
	public void pause() {
		position = getCurrentPosition();
		startedAt = -1;
	}

	@Override
	public boolean isPlaying() {
		return startedAt >= 0;
	}

	@Override
	protected void seekTo(int ms, int mode) {
		position = ms;
		if (isPlaying()) startedAt = SystemClock.uptimeMillis();
		onSeekComplete(null);
	}

	@Override
	public void setLooping() {
		looping = true;
	}

	@Override
	public void setVideoSize(int width, int height) {
		if (holder != null) holder.setFixedSize(width, height);
		draw();
	}

	@Override
	public void setRotation(int rotation) {
		this.rotation = rotation;
		draw();
	}

	@Override
	public int getVideoWidth() {
		return image == null ? 0 : image.getWidth();
	}

	@Override
	public int getVideoHeight() {
		return image == null ? 0 : image.getHeight();
	}

	@Override
	public int getDuration() {
		return duration;
	}

	@Override
	public int getCurrentPosition() {
		if (startedAt < 0) return position;
		return (int) Math.min(duration, position + SystemClock.uptimeMillis() - startedAt);
	}

	/**
	 * Past the duration the image completes, or starts over when looping.
	 */
	@Override
	public void run() {
		if (isPlaying() && getCurrentPosition() >= duration) {
			pause();
			if (looping) start();
			else onCompletion(null);
			return;
		}
		super.run();
	}

	private void draw() {
		Canvas canvas = holder != null && image != null ? holder.lockCanvas() : null;
		if (canvas == null) return;
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		boolean turned = rotation % 2 == 1;
		float scale = Math.min((float) w / (turned ? image.getHeight() : image.getWidth()),
				(float) h / (turned ? image.getWidth() : image.getHeight()));
		canvas.drawColor(Color.BLACK);
		canvas.translate(w / 2f, h / 2f);
		canvas.rotate(90 * rotation);
		canvas.scale(scale, scale);
		canvas.drawBitmap(image, -image.getWidth() / 2f, -image.getHeight() / 2f, null);
		holder.unlockCanvasAndPost(canvas);
	}
}
