package org.xvideo.videoeditor.database;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.text.TextRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One video or photo of a project. Times are ms; startTime/endTime is the trim range of the
 * source, endTime 0 meaning untrimmed.
 */
public class MediaClip implements Serializable {
	private static final long serialVersionUID = 1L;

	public int mediaType;
	public String path;
	public int duration;
	public int index;
	public int startTime;
	public int endTime;
	public String outputFilePath;
	public String tempOutPath;
	public int video_rotate;
	public int video_w;
	public int video_h;
	// 0: the music replaces the clip's own sound
	public int isAudioMixing = 1;
	public float local_min;
	public float local_max;
	public boolean rotate_changed;

	private int filterId;
	private int loopMode;
	private int realWidth;
	private int realHeight;
	private int sourceWidth;
	private int sourceHeight;
	private int outputWidth;
	private int outputHeight;
	// where the caption images go
	private String workDir;
	private ArrayList<TextEntity> texts = new ArrayList<TextEntity>();

	MediaClip(String path, int mediaType, int duration, String workDir) {
		this.path = path;
		this.mediaType = mediaType;
		this.duration = duration;
		this.workDir = workDir;
	}

	public int getTrimStart() {
		return startTime;
	}

	public int getTrimEnd() {
		return endTime;
	}

	public void setTrimRange(int start, int end) {
		startTime = start;
		endTime = end;
	}

	public void setClipDuration(int duration) {
		this.duration = duration;
	}

	public int getFilterId() {
		return filterId;
	}

	public void setFilterId(int filterId) {
		this.filterId = filterId;
	}

	public int getLoopMode() {
		return loopMode;
	}

	public int getRotation() {
		return video_rotate;
	}

	public void setRotation(int rotation) {
		video_rotate = rotation;
	}

	public int getRealWidth() {
		return realWidth;
	}

	public int getRealHeight() {
		return realHeight;
	}

	public void setRealSize(int width, int height) {
		realWidth = width;
		realHeight = height;
	}

	public int getSourceWidth() {
		return sourceWidth;
	}

	public int getSourceHeight() {
		return sourceHeight;
	}

	public void setSourceSize(int width, int height) {
		sourceWidth = width;
		sourceHeight = height;
	}

	public void setVideoSize(int width, int height) {
		video_w = width;
		video_h = height;
	}

	public int getOutputWidth() {
		return outputWidth;
	}

	public int getOutputHeight() {
		return outputHeight;
	}

	void setOutputSize(int width, int height) {
		outputWidth = width;
		outputHeight = height;
	}

	public ArrayList<TextEntity> getTexts() {
		return texts;
	}

	/**
	 * The texts for the exporter, null when there are none.
	 */
	public ArrayList<TextEntity> getTextList() {
		return texts.isEmpty() ? null : texts;
	}

	/**
	 * A caption centred at (centerX, centerY) of a preview view showing the content at
	 * contentW x contentH, shown from startMs to endMs. Returns null when its image cannot be
	 * written.
	 */
	public TextEntity createText(String title, int size, int color, int centerX, int centerY,
			int rotation, int contentW, int contentH, int viewW, int viewH, int videoW, int videoH,
			int startMs, int endMs) {
		TextEntity text = new TextEntity();
		text.title = title;
		text.size = size;
		text.color = color;
		text.offset_x = centerX;
		text.offset_y = centerY;
		text.rotate = rotation;
		text.display_width = contentW;
		text.displaye_height = contentH;
		text.screen_height = viewH;
		text.video_width = videoW;
		text.video_height = videoH;
		text.start_time = startMs;
		text.end_time = endMs;
		int[] box = TextRenderer.measureString(title, size);
		text.text_width = box[0];
		text.text_height = box[1];
		text.ratio_x = (float) (centerX - box[0] / 2 - (viewW - contentW) / 2) / contentW;
		text.ratio_y = (float) (centerY - box[1] / 2 - (viewH - contentH) / 2) / contentH;
		try {
			new File(workDir).mkdirs();
			File png = File.createTempFile("text", ".png", new File(workDir));
			text.png_path = png.getPath();
			text.TextId = png.getName();
		} catch (IOException e) {
			return null;
		}
		if (!writeTextImage(text)) {
			return null;
		}
		texts.add(text);
		sortTexts();
		return text;
	}

	/**
	 * Called after the caller changed a text of this clip: keeps the texts ordered by start time
	 * and redraws the text's image.
	 */
	public void updateText(TextEntity text) {
		sortTexts();
		writeTextImage(text);
	}

	public void removeText(TextEntity text) {
		texts.remove(text);
	}

	public TextEntity findTextByStartTime(int ms) {
		for (TextEntity text : texts) {
			if (text.start_time == ms) {
				return text;
			}
		}
		return null;
	}

	/**
	 * The text shown at ms, or null. Reads a copy of the list, as the preview calls it from its
	 * drawing thread while the list is edited.
	 */
	public TextEntity getTextByTime(int ms) {
		for (Object o : texts.toArray()) {
			TextEntity text = (TextEntity) o;
			if (text.start_time <= ms && ms <= text.end_time) {
				return text;
			}
		}
		return null;
	}

	private void sortTexts() {
		Collections.sort(texts, new Comparator<TextEntity>() {
			@Override
			public int compare(TextEntity a, TextEntity b) {
				return a.start_time - b.start_time;
			}
		});
	}

	/**
	 * Draws the title at text_width x text_height, one line per row of the text size, into
	 * png_path.
	 */
	private boolean writeTextImage(TextEntity text) {
		try {
			Bitmap bitmap = Bitmap.createBitmap(text.text_width, text.text_height, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(text.size);
			paint.setTypeface(TextRenderer.SANS_SERIF_TYPEFACE);
			paint.setColor(com.norrerix.videoeditor.activity.CaptionRenderer.colorTable[text.color].toArgb());
			String[] lines = text.title.split("\n");
			Canvas canvas = new Canvas(bitmap);
			for (int i = 0; i < lines.length; i++) {
				canvas.drawText(lines[i], 0, (i + 1) * text.size - 3, paint);
			}
			FileOutputStream out = new FileOutputStream(text.png_path);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			bitmap.recycle();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
