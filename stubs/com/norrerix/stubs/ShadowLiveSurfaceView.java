package com.norrerix.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the platform's surfaces (Robolectric's SurfaceView never gets one): the surface
 * exists while the view is attached, visible and in a visible window, as on a device, so the
 * holder's callbacks hear surfaceCreated/surfaceChanged/surfaceDestroyed. lockCanvas draws into a
 * bitmap of the fixed size (or the view's). Registered in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class ShadowLiveSurfaceView extends ShadowSurfaceView {
	@RealObject private SurfaceView view;
	private final Holder holder = new Holder();
	private boolean attached;
	private boolean created;

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	protected void onAttachedToWindow() {
		attached = true;
		updateSurface();
	}

	@Implementation
	protected void onDetachedFromWindow() {
		attached = false;
		updateSurface();
		reflector(SurfaceViewReflector.class, view).onDetachedFromWindow();
	}

	@Implementation
	protected void updateSurface() {
		boolean visible = attached && view.getVisibility() == View.VISIBLE
				&& view.getRootView().getVisibility() == View.VISIBLE; // Robolectric reports every window GONE
		if (visible == created) return;
		created = visible;
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			if (!visible) {
				callback.surfaceDestroyed(holder);
				continue;
			}
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, holder.width(), holder.height());
		}
	}

	/** What was last drawn through lockCanvas. */
	public Bitmap getFrame() {
		return holder.frame;
	}

	private class Holder extends FakeSurfaceHolder {
		private int fixedWidth, fixedHeight;
		private Bitmap frame;

		int width() {
			return fixedWidth > 0 ? fixedWidth : view.getWidth();
		}

		int height() {
			return fixedHeight > 0 ? fixedHeight : view.getHeight();
		}

		@Override
		public void setFixedSize(int width, int height) {
			fixedWidth = width;
			fixedHeight = height;
		}

		@Override
		public Canvas lockCanvas() {
			if (!created || width() <= 0 || height() <= 0) return null;
			if (frame == null || frame.getWidth() != width() || frame.getHeight() != height()) {
				frame = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
			}
			return new Canvas(frame);
		}
	}

	/**
	 * Robolectric's ShadowGLSurfaceView, redone on this class (a GLSurfaceView is a SurfaceView, so
	 * it needs a shadow of this kind): no surface, so no GL thread draws; the threads end after each
	 * test.
	 */
	@Implements(GLSurfaceView.class)
	public static class GL extends ShadowLiveSurfaceView {
		private static final ConcurrentLinkedQueue<GLSurfaceView> views = new ConcurrentLinkedQueue<GLSurfaceView>();
		@RealObject
		private GLSurfaceView glView;

		@Implementation
		protected void __constructor__(Context context) {
			views.add(glView);
		}

		@Implementation
		protected void __constructor__(Context context, android.util.AttributeSet attrs) {
			views.add(glView);
		}

		@Implementation
		protected void onPause() {
		}

		@Implementation
		protected void onResume() {
		}

		@Override
		@Implementation
		protected void updateSurface() {
		}

		@Resetter
		public static void reset() {
			for (GLSurfaceView view; (view = views.poll()) != null;) {
				Object thread = org.robolectric.util.ReflectionHelpers.getField(view, "mGLThread");
				if (thread != null) {
					org.robolectric.util.ReflectionHelpers.callInstanceMethod(thread, "requestExitAndWait");
				}
			}
		}
	}

	@ForType(SurfaceView.class)
	interface SurfaceViewReflector {
		@Direct
		void onDetachedFromWindow();
	}
}
