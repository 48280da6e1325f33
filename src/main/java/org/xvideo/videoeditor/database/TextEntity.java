package org.xvideo.videoeditor.database;

import java.io.Serializable;

/**
 * One caption of a clip. Times are ms from the clip's start; sizes and offsets are preview pixels
 * unless named video_*. png_path holds the caption drawn at text_width x text_height.
 */
public class TextEntity implements Serializable {
	private static final long serialVersionUID = 1L;
	public String TextId;
	public String title;
	public int size;
	public int color;
	public int start_time;
	public int end_time;
	public int text_width;
	public int text_height;
	// centre of the text box in the preview view
	public int offset_x;
	public int offset_y;
	// top-left of the text box as a fraction of the content area
	public float ratio_x;
	public float ratio_y;
	public int display_width;
	public int displaye_height;
	public int screen_height;
	public int video_width;
	public int video_height;
	public int rotate;
	public int offset_topleft_x;
	public int offset_topleft_y;
	public String png_path;
}
