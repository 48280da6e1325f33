package app.graphics;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws textures as quads in the current GL10 projection (pixels, origin at the top-left). A
 * texture is uploaded on its first draw.
 */
public final class GlRenderer {
	/**
	 * Holds the id of the last uploaded string texture; that texture is freed when the next one is
	 * uploaded.
	 */
	public static Texture	lastStringTexture	= new Texture(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));

	private final GL10		gl;
	private RgbColor		color			= RgbColor.WHITE;
	private final FloatBuffer	vertices	= ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	private final FloatBuffer	texCoords	= ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();

	public GlRenderer(GL10 gl) {
		this.gl = gl;
	}

	public final void setColor(RgbColor color) {
		this.color = color;
	}

	public final RgbColor getColor() {
		return color;
	}

	/**
	 * The bitmap is drawn as it is (it already holds the text colour), at its original size with its
	 * top-left corner at x,y; the padding to a power of two is left out through the scale.
	 */
	public final void drawTexture(Texture texture, float x, float y) {
		if (texture.textureId == 0) {
			int[] ids = new int[] { lastStringTexture.textureId };
			if (ids[0] != 0) {
				gl.glDeleteTextures(1, ids, 0);
			}
			gl.glGenTextures(1, ids, 0);
			texture.setTextureId(ids[0]);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture.getBitmap(), 0);
		}
		float w = texture.getOriginalWidth();
		float h = texture.getOriginalHeight();
		float u = texture.getOffsetU();
		float v = texture.getOffsetV();
		vertices.put(new float[] { x, y, x, y + h, x + w, y, x + w, y + h }).position(0);
		texCoords.put(new float[] { u, v, u, v + texture.getScaleV(), u + texture.getScaleU(), v,
				u + texture.getScaleU(), v + texture.getScaleV() }).position(0);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureId);
		gl.glColor4f(1f, 1f, 1f, color.alpha);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}
}
