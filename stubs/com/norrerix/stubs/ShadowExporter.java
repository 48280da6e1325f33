package com.norrerix.stubs;

import com.example.videoeditordemo.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xvideo.videoeditor.database.ProjectDatabase;
import org.xvideo.videoeditor.database.SerializeEditData;
import org.xvideo.videoeditor.database.TextEntity;

/**
 * Stand-in for the exporter's native library ffmpeg/ffmpegv6 (JNI, not in the tree): each native
 * job is one run of Debian's ffmpeg, its progress read from ffmpeg's -progress output, and an abort
 * ends that process. Registered in robolectric.properties.
 */
@Implements(MainActivity.class)
public class ShadowExporter {
	private Process process;
	private boolean aborted;
	private volatile int totalMs;
	private volatile int doneMs;

	/** Trims, lays the captions over, fits to the output size and adds the music (mixed or instead of the clip's sound). */
	@Implementation
	protected String nativeVideoTranscodingAddBackGroundMusicAddSubtitleAddTrim(ProjectDatabase db) throws Exception {
		ProjectDatabase.ProjectData data = db.mProjdata;
		List<String> args = new ArrayList<String>();
		boolean trimmed = data.videoEndTime > data.videoStartTime;
		if (trimmed) {
			add(args, "-ss", sec(data.videoStartTime), "-t", sec(data.videoEndTime - data.videoStartTime));
		}
		add(args, "-i", db.inputPath);
		String filter = frame(db, args);
		String audio = "0:a?";
		if (db.musicPath != null) {
			int music = inputs(args);
			add(args, "-ss", sec(db.musicStartTime), "-t", sec(db.musicEndTime - db.musicStartTime), "-i", db.musicPath);
			filter += ";[" + music + ":a]volume=" + data.BackgroundMusicVolume
					+ (data.isAudioMixing == 1 ? "[m];[0:a][m]amix=duration=first[a]" : ",apad[a]");
			audio = "[a]";
			args.add("-shortest");
		}
		add(args, "-filter_complex", filter, "-map", "[v]", "-map", audio);
		return String.valueOf(run(trimmed ? data.videoEndTime - data.videoStartTime
				: ShadowFileMediaPlayer.durationMs(ShadowFileMediaPlayer.probe(db.inputPath)), args, db.outputPath));
	}

	/** The still at the temp path, with its captions, as a silent video of OuputDuration ms. */
	@Implementation
	protected String nativePicConvertVideoAddMusicAddSubtitle(ProjectDatabase db) throws Exception {
		String seconds = sec(db.mProjdata.OuputDuration);
		List<String> args = new ArrayList<String>();
		add(args, "-loop", "1", "-framerate", "25", "-t", seconds, "-i", db.tempPath);
		String filter = frame(db, args);
		add(args, "-f", "lavfi", "-t", seconds, "-i", "anullsrc=r=44100:cl=stereo");
		add(args, "-filter_complex", filter, "-map", "[v]", "-map", (inputs(args) - 1) + ":a");
		return String.valueOf(run(db.mProjdata.OuputDuration, args, db.outputPath));
	}

	/** Merges (editType 2) at the merge size, or trims slot 0: to mp3, by stream copy (trimMode 0) or re-encoded. 0 is success. */
	@Implementation
	protected int nativeVideoTrimSplitMerging(SerializeEditData data) throws Exception {
		List<String> args = new ArrayList<String>();
		if (data.editType == 2) {
			String filter = "";
			String concat = "";
			int ms = 0;
			for (String input : data.inputFilePath) {
				int in = inputs(args);
				add(args, "-i", input);
				ms += ShadowFileMediaPlayer.durationMs(ShadowFileMediaPlayer.probe(input));
				filter += "[" + in + ":v]" + fit(data.MergeVideoWidth, data.MergeVideoHeight) + "[v" + in + "];";
				concat += "[v" + in + "][" + in + ":a]";
			}
			add(args, "-filter_complex", filter + concat + "concat=n=" + inputs(args) + ":v=1:a=1[v][a]",
					"-map", "[v]", "-map", "[a]");
			return run(ms, args, data.mergeOutputFilePath.get(0));
		}
		add(args, "-ss", sec(data.trimStartTime[0]), "-t", sec(data.trimDuration[0]), "-i", data.inputFilePath.get(0));
		if (data.trimOnlyAudioOrNot == 1) {
			args.add("-vn");
		} else if (data.trimMode == 0) {
			add(args, "-c", "copy");
		}
		return run(data.trimDuration[0], args, data.trimFilePath.get(0));
	}

	/** Ends the job in progress, and any later one before it starts. */
	@Implementation
	protected synchronized void nativeAbortTranscoding() {
		aborted = true;
		if (process != null) {
			process.destroy();
		}
	}

	/** [0] the running job's length and [1] how much of it is written, in ms. */
	@Implementation
	protected void nativeGetTranscodingRunningInfo(int[] runningInfo) {
		runningInfo[0] = totalMs;
		runningInfo[1] = doneMs;
	}

	/** ffmpeg with args writing output; returns its exit code, -1 after an abort. */
	private int run(int totalMs, List<String> args, String output) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-nostdin", "-y", "-v", "error",
				"-progress", "pipe:1"));
		command.addAll(args);
		command.add(output);
		Process ffmpeg;
		synchronized (this) {
			if (aborted) {
				return -1;
			}
			ffmpeg = process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			this.totalMs = totalMs;
			doneMs = 0;
		}
		BufferedReader progress = new BufferedReader(new InputStreamReader(ffmpeg.getInputStream()));
		for (String line; (line = progress.readLine()) != null;) {
			if (line.matches("out_time_ms=\\d+")) {
				doneMs = (int) (Long.parseLong(line.substring(12)) / 1000);
			}
		}
		return ffmpeg.waitFor();
	}

	/** Adds each caption image as an input; the filter lays them over input 0 in their spans and fits the frame as [v]. */
	private static String frame(ProjectDatabase db, List<String> args) {
		String filter = "[0:v]";
		for (TextEntity text : db.getTextList()) {
			int in = inputs(args);
			add(args, "-i", text.png_path);
			filter += "[" + in + ":v]overlay=" + text.offset_topleft_x + ":" + text.offset_topleft_y + ":enable='between(t,"
					+ sec(text.start_time) + "," + sec(text.end_time) + ")'[t" + in + "];[t" + in + "]";
		}
		return filter + fit(db.getOutputWidth(), db.getOutputHeight()) + "[v]";
	}

	/** Scales into width x height (even; 0 keeps the input's) and pads the rest black, at 25 fps. */
	private static String fit(int width, int height) {
		String size = (width & ~1) + ":" + (height & ~1);
		return "scale=" + size + ":force_original_aspect_ratio=decrease,pad=" + size
				+ ":-1:-1,setsar=1,fps=25,format=yuv420p";
	}

	private static int inputs(List<String> args) {
		return Collections.frequency(args, "-i");
	}

	private static void add(List<String> args, String... more) {
		args.addAll(Arrays.asList(more));
	}

	private static String sec(int ms) {
		return String.valueOf(ms / 1000.0);
	}
}
