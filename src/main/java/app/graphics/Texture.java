/*
 * Wraps a bitmap for GPU upload by copying it into a power-of-two canvas and recording how much of
 * that canvas the real image fills. Texture coordinates are scaled by scaleU and scaleV and
 * shifted by the pixel offsets over the padded size. Textures can form a parent/child tree that
 * shares one texture id. setTextureId climbs past ancestors whose id is still 0, then pushes the
 * id down through the children. getBitmap always resolves to the root's bitmap.
 */
package app.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.app.util.log.Logger;

import java.util.HashMap;

public final class Texture {
	public int				textureId;
	public Bitmap			bitmap;

	private int				originalWidth;
	private int				originalHeight;
	private int				storedWidth;
	private int				storedHeight;
	private int				paddedWidth;
	private int				paddedHeight;
	private float			scaleU;
	private float			scaleV;
	private Texture			parent			= null;
	private float			offsetX			= 0.0f;
	private float			offsetY			= 0.0f;
	private HashMap<Integer, Texture>	children		= new HashMap<Integer, Texture>();
	private int				useCount		= 0;

	public Texture(Bitmap b) {
		originalWidth = b.getWidth();
		originalHeight = b.getHeight();
		storedWidth = originalWidth;
		storedHeight = originalHeight;

		paddedWidth = nextPowerOfTwo(originalWidth);
		paddedHeight = nextPowerOfTwo(originalHeight);
		// The fraction of the padded width the image covers, for example 100 pixels in a 128
		// canvas gives 0.78125.
		scaleU = (float) originalWidth / paddedWidth;
		scaleV = (float) originalHeight / paddedHeight;

		if(b.hasAlpha()) {
			Logger.log("LOG", "ARGB_8888");
		} else {
			Logger.log("LOG", "RGB_565");
		}

		// Copy into a power-of-two sized bitmap and release the source
		Bitmap source = b;
		// The image is drawn at the origin, so the padding lies right and below. Recycling the
		// source means the caller's bitmap must not be used after construction.
		b = Bitmap.createBitmap(paddedWidth, paddedHeight, 
				b.hasAlpha() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		new Canvas(b).drawBitmap(source, 0, 0, null);
		source.recycle();

		this.bitmap = b;
	}

	/**
	 * Takes the floor of log2 from natural logs and doubles once if that falls short. For example,
	 * 100 gives 6 and 64 < 100, so the result is 128, while 64 stays 64.
	 */
	private static int nextPowerOfTwo(int value) {
		int logOfTwo = (int)(Math.log(value) / Math.log(2.0));
		if ((1 << logOfTwo) >= value) {
			return 1 << logOfTwo;
		} else {
			return 1 << (logOfTwo + 1);
		}
	}

	private Texture(){}

	public final Bitmap getBitmap() {

		return parent != null ? parent.getBitmap() : bitmap;
	}

	/**
	 * The id is set on the first node whose parent already has a non-zero id, or on the root. From
	 * there it recurses into every child.
	 */
	public final void setTextureId(int id) {

		Texture scan = this;
		while (scan.parent != null) {
			if (scan.parent.textureId == 0) {
				scan = scan.parent;
			} else {
				scan.textureId = id;
				for (Texture child : scan.children.values()) {
					child.setTextureId(id);
				}

				return;
			}
		}

		scan.textureId = id;
		for (Texture child : scan.children.values()) {
			child.setTextureId(id);
		}
	}

	public final int getOriginalHeight() {
		return originalHeight;
	}

	public final float getScaleV() {
		return scaleV;
	}

	public final float getScaleU() {
		return scaleU;
	}

	/**
	 * Converts the pixel offset into a coordinate fraction of the padded canvas.
	 */
	public final float getOffsetU() {
		return offsetX / paddedWidth;
	}

	public final float getOffsetV() {
		return offsetY / paddedHeight;
	}

	/**
	 * Resets useCount to 0 as the id is read.
	 */
	public final int consumeTextureId() {
		this.useCount = 0;
		return textureId;
	}

	public final int getOriginalWidth() {
		return originalWidth;
	}
}
