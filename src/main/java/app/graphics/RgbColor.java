/*
 * Holds a color as float red, green, blue and alpha channels in the 0 to 1 range, offers shared
 * preset colors, and packs a color into an Android ARGB int for drawing.
 */
package app.graphics;

import android.graphics.Color;

public final class RgbColor {
	public static final RgbColor	BLACK		= new RgbColor(0.0f, 0.0f, 0.0f);
	public static final RgbColor	WHITE		= new RgbColor(1.0f, 1.0f, 1.0f);
	public static final RgbColor	GRAY		= new RgbColor(0.5f, 0.5f, 0.5f);
	public static final RgbColor	RED			= new RgbColor(1.0f, 0.0f, 0.0f);
	public static final RgbColor	ORANGE		= new RgbColor(1.0f, 0.4f, 0.0f);
	public static final RgbColor	AMBER		= new RgbColor(0.92f, 0.6f, 0.0f);
	public static final RgbColor	YELLOW		= new RgbColor(0.98f, 0.851f, 0.0f);
	public static final RgbColor	LIME		= new RgbColor(0.78f, 0.87f, 0.0f);
	public static final RgbColor	OLIVE		= new RgbColor(131, 192, 31);
	public static final RgbColor	GREEN		= new RgbColor(55, 170, 53);
	public static final RgbColor	EMERALD		= new RgbColor(0, 143, 87);
	public static final RgbColor	TURQUOISE	= new RgbColor(56, 230, 191);
	public static final RgbColor	CERULEAN	= new RgbColor(0, 145, 200);
	public static final RgbColor	BLUE		= new RgbColor(1, 71, 209);
	public static final RgbColor	PURPLE		= new RgbColor(130, 49, 190);
	public static final RgbColor	MAGENTA		= new RgbColor(164, 0, 162);
	public static final RgbColor	PINK		= new RgbColor(214, 92, 132);
	public static final RgbColor	TAN			= new RgbColor(155, 130, 108);
	public static final RgbColor	BROWN		= new RgbColor(105, 78, 44);

	public float					red;
	public float					green;
	public float					blue;
	public float					alpha;

	private RgbColor(float red, float green, float blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = 1.0f;
	}

	/**
	 * Integer channels in 0 to 255 are divided by 255.0, so OLIVE's red of 131 becomes about
	 * 0.514.
	 */
	private RgbColor(int red, int green, int blue) {
		this.red = (float) (red / 255.0);
		this.green = (float) (green / 255.0);
		this.blue = (float) (blue / 255.0);
		this.alpha = 1.0f;
	}

	/**
	 * Each channel is scaled by 255 and truncated, not rounded: GRAY's 0.5 gives 127 and an alpha
	 * of 1.0 gives 255.
	 */
	public final int toArgb() {
		return Color.argb((int)(alpha * 255f), (int)(red * 255f),
				(int)(green * 255f), (int)(blue * 255f));
	}
}
