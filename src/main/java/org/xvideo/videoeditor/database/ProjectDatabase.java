package org.xvideo.videoeditor.database;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One transcoding job for the native library: the input, the sizes, the captions and the music of
 * one export step. The native code reads the public fields by name.
 */
public class ProjectDatabase {
	private static int projectCount = 0;

	/**
	 * Settings the exporter writes directly before the native call.
	 */
	public static class ProjectData {
		public float BackgroundMusicVolume;
		public int isAudioMixing = 1;
		public int OuputDuration;
		public int videoStartTime;
		public int videoEndTime;
		public String emptyAudioPath;
		public int VideoRotateToZero;
		public int MaintainAspectRatio;
		public int Fx_mode;
	}

	public final ProjectData mProjdata = new ProjectData();
	private final int id;
	public String inputPath;
	public String exportDir;
	public String workDir;
	public int inputWidth;
	public int inputHeight;
	public int rotation;
	public int outputWidth;
	public int outputHeight;
	public int filterId;
	public ArrayList<TextEntity> textList = new ArrayList<TextEntity>();
	public String backgroundImagePath;
	public String textImagePath;
	// set by prepare()
	public String tempPath;
	public String outputPath;
	// music, set by setBackgroundMusic() and setVolumes()
	public String musicPath;
	public int musicStartTime;
	public int musicEndTime;
	public int musicDuration;
	public boolean musicLoop;
	public float videoVolume = 1.0f;
	public float musicVolume = 1.0f;

	public ProjectDatabase(String inputPath, String exportDir, String workDir) {
		this.id = ++projectCount;
		this.inputPath = inputPath;
		this.exportDir = exportDir;
		this.workDir = workDir;
		this.backgroundImagePath = workDir + "background" + id + ".png";
		this.textImagePath = workDir + "textbox" + id + ".png";
	}

	public void setInputSize(int width, int height) {
		inputWidth = width;
		inputHeight = height;
	}

	public void setOutputSize(int width, int height) {
		outputWidth = width;
		outputHeight = height;
	}

	public int getOutputWidth() {
		return outputWidth;
	}

	public int getOutputHeight() {
		return outputHeight;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setFilterId(int filterId) {
		this.filterId = filterId;
	}

	public void addText(TextEntity text) {
		textList.add(text);
	}

	public ArrayList<TextEntity> getTextList() {
		return textList;
	}

	public String getBackgroundImagePath() {
		return backgroundImagePath;
	}

	public String getTextImagePath() {
		return textImagePath;
	}

	/**
	 * Names this job's files: the still image to encode (image clips) in the workspace and the
	 * output video in the export directory, distinct for every job.
	 */
	public void prepare() {
		tempPath = workDir + "image" + id + ".jpg";
		outputPath = exportDir + "vid_" + new SimpleDateFormat("MMddHHmmss").format(new Date())
				+ "_" + id + ".mp4";
	}

	public String getTempPath() {
		return tempPath;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public void setBackgroundMusic(String path, int startTime, int endTime, int duration, boolean loop) {
		musicPath = path;
		musicStartTime = startTime;
		musicEndTime = endTime;
		musicDuration = duration;
		musicLoop = loop;
	}

	public void setVolumes(float video, float music) {
		videoVolume = video;
		musicVolume = music;
	}

	/**
	 * The music settings are kept as they are set, so there is nothing left to apply.
	 */
	public void applyMusicSettings() {
	}
}
