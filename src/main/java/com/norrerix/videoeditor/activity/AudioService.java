/*
 * Plays one audio file and loops the span between a start and an end time in milliseconds. The
 * first start command reads the path and times, creates the player, seeks to the start and
 * schedules a polling task. Bound callers use the instance returned by the binder to pause,
 * resume, set volume or seek. Completion stops the service, and onDestroy then cancels the timer
 * and releases the player.
 */
package com.norrerix.videoeditor.activity;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
	MediaPlayer player;
	private int startTime,endTime;
	private final IBinder binder = new LocalBinder();
	private Timer timer = null;
	// Loops playback back to the start time once the end time is reached
	private TimerTask positionTask = new TimerTask() {
		@Override
        public void run() {
			try {
				// Polled every 250 ms on the timer thread. With start 2000 and end 8000, a reading
				// of 8100 seeks back to 2000, so playback can pass the end by up to about one
				// interval before looping.
				if(player!=null&&player.isPlaying()){
					int time=player.getCurrentPosition();
					Log.e("AudioService", "time:"+time+"duration:"+player.getDuration());
					if(time>=endTime){
						Log.e("AUDIOSERVICE", "reach end_time"+endTime+"seekto start_time"+startTime);
						player.seekTo(startTime);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }		
	};

	final class LocalBinder extends Binder {
		final AudioService getService() {
			return AudioService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent==null){
			Log.e("VIDEOEDIT", "AudioService onStartCommand intent is NULL");
			return START_STICKY_COMPATIBILITY;
		}
		// Extras are read only when no player exists yet, and missing time extras default to 0.
		// Later commands just restart playback if it is paused.
		if (player == null) {
			Bundle extras = intent.getExtras();
			String path = extras.getString("path");
			startTime=extras.getInt("starttime");
			endTime=extras.getInt("endtime");
			player = MediaPlayer.create(this,
					Uri.parse("file://" + path));
			if (player == null)
				return START_STICKY_COMPATIBILITY;
			player.setOnCompletionListener(this);
			player.seekTo(startTime);
		}
		if (!player.isPlaying()) {
			player.start();
			if (timer == null) {
				timer = new Timer();
				timer.schedule(positionTask, 0, 250);
			} else {
				timer.purge();
			}
		}

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.e("AUDIOSERVICE", "AudioService onDestroy entry");
		if (player != null) {
			if(timer!=null){
				timer.purge();
				timer.cancel();
				timer=null;
				positionTask.cancel();
			}
			player.stop();
			player.release();
			player = null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public final void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}
	
	public final void resume(){
		if (player != null && !player.isPlaying()) {
			player.start();
		}		
	}
	
	public final void setVolume(float leftVolume,float rightVolume){
		if (player != null) {
			player.setVolume(leftVolume, rightVolume);
		}				
	}
	
	/**
	 * Offsets count from startTime, not from the current position: with start 5000, a jump of 2000
	 * seeks to 7000.
	 */
	public final void seekBy(int jump){
		if (player != null) {
			player.seekTo(startTime+jump);
		}				
	}
}
