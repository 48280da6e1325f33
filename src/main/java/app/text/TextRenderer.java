/*
 * Rasterizes strings into ARGB bitmaps, wraps them as Textures and draws them through a
 * GlRenderer, and also measures strings. splitLines breaks the text on newlines and a width cap.
 * renderText sizes the bitmap from the Paint's width of the whole text and from the line count.
 * drawString draws the new texture and then moves its id onto GlRenderer.lastStringTexture.
 */
package app.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.graphics.GlRenderer;
import app.graphics.Texture;

import com.app.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public final class TextRenderer {
	private static ArrayList<String>	cachedKeys		= new ArrayList<String>();
	public static final Typeface	SANS_SERIF_TYPEFACE	= Typeface.SANS_SERIF;
	public static HashMap<String, Texture>texcaches		= new HashMap<String, Texture>();

	private static Bitmap renderText(String text, int textSize, Paint paint) {	
		String[] lines = splitLines(text, textSize);
		countCharKinds(lines);

		// Height adds 20 pixels to one textSize per line, so two lines at size 24 give 68.
		int imgWidth = (int)paint.measureText(text);
		int imgHeight = lines.length * textSize + 20;
		if((imgWidth > 0) && (imgHeight > 0)){//if the width is zero or height is zero,  it should not be created.
			Bitmap imgBmp = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);	
			Canvas canvas = new Canvas(imgBmp);
			paint.setTextSize(textSize);
			for (int i = 0; i < lines.length; i++) {
				// Each baseline sits 3 pixels above the bottom of its line slot, for example 21
				// for the first line at size 24.
				canvas.drawText(lines[i], 0, (i + 1) * textSize - 3, paint);
			}
			return imgBmp;
		}else{
			return null;
		}
		
	}

	public static void drawString(GlRenderer renderer, String text, float x, float y, Paint paint) {

		Logger.log("TAG", "drawString new texture "+text.trim().toLowerCase());
		// The float text size is truncated to int, and that value sets both the line spacing and
		// the paint size in renderText.
		int textSize = (int)paint.getTextSize();
		Texture texBmp;
		Bitmap bitmap = renderText(text, textSize, paint);
		// A null bitmap, for empty text or a zero measured width, skips drawing entirely.
		if(bitmap != null){
			texBmp = new Texture(bitmap);
			if(x <= 0 || y <= 0){
				Logger.log("VIDEOEDIR", "drawString error new x/y");
			}
			renderer.drawTexture(texBmp, x, y);
			// The id is taken from the new texture only after drawing, and it is handed to
			// lastStringTexture.
			GlRenderer.lastStringTexture.setTextureId(texBmp.consumeTextureId());
		}
	}

	public static int[] measureString(String text, int textSize){
		String[] lines = splitLines(text, textSize);
		int[] counts = countCharKinds(lines);
		int[] length = new int[2];
		// The final width comes from Paint.measureText with the sans-serif typeface. Height uses
		// the same rule as renderText.
		length[0] = 5 + (int)(counts[0] * (textSize / 2)) + counts[1] * textSize + 40;
		length[1] = lines.length * textSize + 20;

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(textSize);
		paint.setTypeface(SANS_SERIF_TYPEFACE);
		length[0] = (int)paint.measureText(text);
		return length;
	}

	/**
	 * Picks the line with the most bytes in the default charset, keeping the earliest on ties. It
	 * returns counts of that line's characters at or below 0xFF and above 0xFF.
	 */
	private static int[] countCharKinds(String[] lines) {
		int maxLineLength = 0;
		int c = 0;

		for(int i = 0; i < lines.length; i++)
		{
			if(maxLineLength < lines[i].getBytes().length) {
				maxLineLength = lines[i].getBytes().length;
				c = i;
			}
		}

		// [0]: single-byte range characters, [1]: wider characters
		int[] sum = new int[2];
		for (int i = 0; i < lines[c].length(); i++) {
			char character = lines[c].charAt(i);
			if (character > 0xFF) {
				sum[1]++;
			} else {
				sum[0]++;
			}
		}

		return sum;
	}

	/**
	 * Each character adds lineHeight to the running width. A line ends at a newline or once the
	 * width would pass 10000, so at size 24 a line holds at most 416 characters. A character that
	 * trips the cap starts the next line. Empty text yields one empty line, and a trailing newline
	 * adds no empty last line.
	 */
	private static String[] splitLines(String text, int lineHeight) {
		Vector<String> lineVector = new Vector<String>();
		int length = text.length();
		int cursor = 0;
		int lineWidth = 0;
		int count = 0;
		while (true) {
			lineWidth = 0;
			int startIndex = cursor;

			boolean lineBreak = false;
			while (cursor < length && !(lineBreak = text.charAt(cursor) == '\n')
					&& (lineWidth += lineHeight) <= 10000) {
				cursor++;
			}
			if (lineBreak) {
				// step past the newline
				cursor++;
			}

			count++;
			if (lineBreak) {
				// Drops the newline itself from the stored line.
				lineVector.addElement(text.substring(startIndex, cursor - 1));
			} else {
				lineVector.addElement(text.substring(startIndex, cursor));
			}

			if (cursor >= length) {
				String[] lines = new String[count];
				lineVector.copyInto(lines);
				return lines;
			}
		}
	}
}
