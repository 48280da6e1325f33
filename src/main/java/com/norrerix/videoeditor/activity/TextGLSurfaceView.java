/*
 * Overlay GL view that sits above the video surface, draws captions through a CaptionRenderer it
 * owns, and lets the user drag the current caption while the player is paused. Frames are drawn
 * only on request. Most methods pass layout, time and size on to the renderer, and the render
 * requests set its update mode first. A touch down on the text starts a drag, each move redraws in
 * mode 2, and lifting the finger redraws in mode 1 so the renderer stores the new position as
 * ratios.
 */
package com.norrerix.videoeditor.activity;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

import org.melvetor.danmaku.player.VideoPlayer;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.TextEntity;

/**
 * The GL Surfaceview that draws text layers on the top of the video frames.
 * Text can be dragged by touch while the player is not playing.
 */
public final class TextGLSurfaceView extends GLSurfaceView{
	private CaptionRenderer renderer = null;
	private VideoPlayer player = null;

	int touchX=0;
	int touchY=0;
	private boolean drag =false;
	
	public TextGLSurfaceView(Context context) {
		super(context);
		setZOrderOnTop(true);

		// 8888 pixel format with a 16-bit depth buffer
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);

		// translucent surface so the video below stays visible
		getHolder().setFormat(PixelFormat.TRANSLUCENT);

		setZOrderMediaOverlay(true);
		setZOrderOnTop(true);
		
		renderer = new CaptionRenderer(context);
		// The EGL config chooser set above must come before setRenderer, as GLSurfaceView
		// requires.
		setRenderer(renderer);
		
		// Frames are drawn only after requestRender, so any change that should show on screen must
		// ask for one.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
	
	public final void setPlayerAndClip(final VideoPlayer player,
			final MediaClip mediaClip) {
		this.player = player;
		renderer.setMediaClip(mediaClip);
	}
	
	public final void setSurfaceLayout(
			final SurfaceView surface,
			final VideoPlayer player, final int clipWidth, final int clipHeight,
			final int width, final int height, 
			final int ox, final int oy,
			final int contentW, final int contentH)
	{
		this.player = player;
		renderer.setSurfaceView(surface,clipWidth, clipHeight,width, height,ox,oy,contentW, contentH);
	}
	
	public final int checkTextInside(TextEntity entity){
		return renderer.isTextInside(entity);
	}
	
	public final int[] getCenterPosition(){
		return renderer.getCenter();
	}
	
	public final int[] getClipRectangle(){
		return renderer.getClipRect();
	}
	
	public final int[] getVideoSize(){
		return renderer.getVideoSize();
	}
	
	public final int getFrameIndex()
	{
		return renderer.frameIndex;
				
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent event) {

		boolean res=true;
		float currentX = event.getX();
		float currentY = event.getY();
		Log.e("VIDEOEIT", "___ onTouchEvent " + currentX + ":" + currentY);
       
		// Touches are ignored while no player is set or while it is playing. Falling through
		// returns false, so the event is not consumed.
		if(player != null && !player.isPlaying())
		{
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				Log.e("TEXTGLSurfaceview", "ACTION_DOWN Event");
				// A drag starts only when the touch down lands inside the current text box.
				res= renderer.isTouchingText((int)currentX,(int)currentY);
				if(res){
					drag=true;
				}
				return res;
	    
			case MotionEvent.ACTION_MOVE:
				Log.e("TEXTGLSurfaceview", "ACTION_MOVE Event");
				if(drag){
					res= renderer.dragText((int)currentX,(int)currentY);
					if(res){
						renderer.setUpdateMode(2);
						requestDefaultRender();
						// Last accepted move point, replayed on ACTION_UP if the final drag fails.
						touchX=(int)currentX;
						touchY=(int)currentY;
						return res;
					}else{
						return false;
					}
				}
				break;
	    	
			case MotionEvent.ACTION_UP:
				Log.e("TEXTGLSurfaceview", "ACTION_UP Event");
				if(drag){
					res= renderer.dragText((int)currentX,(int)currentY);
					if(res){
						// Mode 1 makes the next frame store the dropped position as ratios, after
						// which the renderer returns to mode 0.
						renderer.setUpdateMode(1);
						requestDefaultRender();
						drag=false;
						return res;
					}else{
						// fall back to the last valid drag position
						renderer.dragText(touchX,touchY);
						renderer.setUpdateMode(1);
						requestDefaultRender();
						drag=false;
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_OUTSIDE:
				Log.e("TEXTGLSurfaceview", "ACTION_OUTSIDE Event");
				break;
			}
		}
		
		return false;
	}
	
	public final void releaseBitmaps(){
		
		renderer.releaseBitmaps(); 
		
	}
	
	public final void requestDefaultRender(){
		Log.e("VIDEOEDIT", "requestDefaultRender entry");
		requestRender();
	}
	
	public final void requestForceRender(TextEntity entity){
		Log.e("VIDEOEDIT", "requestForceRender entry");
		
		// A null entity is ignored, and no frame is requested.
		if(entity != null){
			renderer.setForceUpdate(entity);
			requestRender();
		}
		
	}
	
	public final void requestMoveRender(){
		renderer.setUpdateMode(2);
		requestDefaultRender();
               
	}
	
	/**
	 * Only changes the mode; it takes effect at the next requested frame.
	 */
	public final void setIdleMode(){
		renderer.setUpdateMode(0);
		
	}
	
	public final int getRenderState() {
		return renderer.getUpdateMode();
	}
	
	public final void setTimestamp(final int timestamp) {
		renderer.setTimestamp(timestamp);
	}
	
	public final void setVideoSize(final int w, final int h, final int d) {
		renderer.setVideoSize(w,h,d);
	}
	
}
