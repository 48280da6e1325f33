package org.xvideo.videoeditor.database;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;

import com.norrerix.videoeditor.activity.VideoUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A project: its clips in play order, the current clip, the background music, the volumes, the
 * frame size and the export settings. Times are ms.
 */
public class MediaDatabase implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final int IMAGE_DURATION = 5000;

	// music and clip sound volumes, 0..1
	public float f_music = 0.5f;
	public float f_video = 0.5f;
	public boolean isExecution;
	public String outputFilePath;

	private String workspaceDir;
	private ArrayList<MediaClip> clips = new ArrayList<MediaClip>();
	private int currentIndex;
	private SoundEntity sound;
	private int audioMode;
	private int width;
	private int height;
	private int exportQuality = 1;
	private int exportWidth;
	private int exportHeight;
	private int mergeFlag;
	private int exportStatus;
	private String exportPath;

	public MediaDatabase(String videoDir, String workspaceDir) {
		this.outputFilePath = videoDir;
		this.workspaceDir = workspaceDir;
	}

	public ArrayList<MediaClip> getClipList() {
		return clips;
	}

	public ArrayList<MediaClip> getClips() {
		return clips;
	}

	public MediaClip getFirstClip() {
		return clips.get(0);
	}

	/**
	 * Appends the file as a photo (by its extension) shown for 5 s, with its pixel size and the
	 * turn its EXIF orientation gives, or as a video of its own length (0 when it cannot be read).
	 */
	public void addClip(String path) {
		MediaClip clip;
		if (path.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp)")) {
			clip = new MediaClip(path, MediaLimits.IMAGE, IMAGE_DURATION, workspaceDir);
			readPhoto(clip);
		} else {
			clip = new MediaClip(path, MediaLimits.VIDEO, readDuration(path), workspaceDir);
		}
		clip.setOutputSize(exportWidth, exportHeight);
		clips.add(clip);
		onClipsChanged();
	}

	private static void readPhoto(MediaClip clip) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(clip.path, bounds);
		clip.setRealSize(bounds.outWidth, bounds.outHeight);
		try {
			clip.setRotation(VideoUtils.exifOrientationToType(new ExifInterface(clip.path)
					.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static int readDuration(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			return duration == null ? 0 : Integer.parseInt(duration);
		} catch (RuntimeException e) {
			return 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Numbers the clips by their position after the list was changed.
	 */
	public void onClipsChanged() {
		for (int i = 0; i < clips.size(); i++) {
			clips.get(i).index = i;
		}
	}

	/**
	 * The clip at the current index, null past the last clip.
	 */
	public MediaClip getCurrentClip() {
		onClipsChanged();
		return currentIndex < clips.size() ? clips.get(currentIndex) : null;
	}

	public void setCurrentClipIndex(int index) {
		currentIndex = index;
	}

	public int getCurrentClipIndex() {
		return currentIndex;
	}

	public void moveToNextClip() {
		currentIndex++;
	}

	/**
	 * Where clip index starts on the project's timeline: the kept length of the clips before it,
	 * their trim range where one is set.
	 */
	public int getClipOffset(int index) {
		int offset = 0;
		for (int i = 0; i < index && i < clips.size(); i++) {
			MediaClip clip = clips.get(i);
			offset += (clip.endTime > 0 ? clip.endTime : clip.duration) - clip.startTime;
		}
		return offset;
	}

	public int getTotalDuration() {
		return getClipOffset(clips.size());
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void resetExportSettings() {
		exportQuality = 1;
		setExportSize(0, 0);
	}

	/**
	 * 1 exports at full size, 0 at the reduced size.
	 */
	public void setExportQuality(int quality) {
		exportQuality = quality;
	}

	/**
	 * The output size of a single-video export, kept on every clip.
	 */
	public void setExportSize(int width, int height) {
		exportWidth = width;
		exportHeight = height;
		for (MediaClip clip : clips) {
			clip.setOutputSize(width, height);
		}
	}

	public int getOutputWidth() {
		return exportWidth;
	}

	public int getOutputHeight() {
		return exportHeight;
	}

	/**
	 * The row of MediaLimits.SIZE_PRESETS for the export quality.
	 */
	public int getSizePresetIndex() {
		return exportQuality == 1 ? 0 : 1;
	}

	/**
	 * -1 when the project cannot be exported: it has no clips.
	 */
	public int checkExportable() {
		return clips.isEmpty() ? -1 : clips.size();
	}

	/**
	 * 1: the project is exported clip by clip. (Mode 0, exporting the first clip's trim alone, has
	 * no producer.)
	 */
	public int getEditMode() {
		return 1;
	}

	public void setMergeFlag(int flag) {
		mergeFlag = flag;
	}

	public void setExportStatus(int status) {
		exportStatus = status;
	}

	public void setExportPath(String path) {
		exportPath = path;
	}

	public String getExportPath() {
		return exportPath;
	}

	public float getVideoVolume() {
		return f_video;
	}

	public float getMusicVolume() {
		return f_music;
	}

	public SoundEntity getSoundEntity() {
		return sound;
	}

	public void addSoundEntity(String path, int startMs, int endMs, int durationMs) {
		sound = new SoundEntity();
		sound.path = path;
		sound.start_time = startMs;
		sound.end_time = endMs;
		sound.duration = durationMs;
	}

	public void updateSoundEntity(SoundEntity entity) {
		sound = entity;
	}

	public void removeSoundEntity(SoundEntity entity) {
		if (sound == entity) {
			sound = null;
		}
	}

	/**
	 * 0: the music plays its full length, 1: only its trimmed span.
	 */
	public void setAudioMode(int mode) {
		audioMode = mode;
	}
}
