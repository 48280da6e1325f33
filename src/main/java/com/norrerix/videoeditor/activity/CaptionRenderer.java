/*
 * Draws the current clip's caption with OpenGL on an overlay, and keeps the caption's position in
 * step with touch drags. The host passes in the clip, time stamp, video size and layout through
 * setters. onDrawFrame then picks a text and draws its title at the text box's top-left corner.
 * updateMode chooses how the text is picked: 0 looks it up by time, 1 draws the given text once,
 * stores its position as ratios of the content size and falls back to 0, and 2 keeps the current
 * text while it moves. onSurfaceChanged must run before any text is drawn, since it creates the
 * GlRenderer.
 */
package com.norrerix.videoeditor.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;
import android.view.SurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.graphics.GlRenderer;
import app.graphics.RgbColor;
import app.text.TextRenderer;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.TextEntity;

/**
 * The GL renderer that draws the text of the current clip
 * on the top of the video frame.
 */
public final class CaptionRenderer implements GLSurfaceView.Renderer {

	int[] textureIds = null;
	int[] pixelArrays = null;
	private int textureUnit = 1;
	IntBuffer pixelBuffer = null;
	private int timestamp = 0;
	private MediaClip mediaClip = null;
	private TextEntity currentText = null;
	public int frameIndex=0;
	
	private int surfaceHeight = 0;
	private int surfaceWidth = 0;

	GlRenderer glRenderer;
	Bitmap textBitmap = null;
	Bitmap overlayBitmap = null;
	private int frameCounter = 0;
	// indexed by TextEntity.color
	public static final RgbColor[] colorTable = {
		RgbColor.WHITE, RgbColor.BLACK, RgbColor.GRAY,
		RgbColor.RED, RgbColor.ORANGE, RgbColor.AMBER,
		RgbColor.YELLOW, RgbColor.LIME, RgbColor.OLIVE,
		RgbColor.GREEN, RgbColor.EMERALD, RgbColor.TURQUOISE,
		RgbColor.CERULEAN, RgbColor.BLUE, RgbColor.PURPLE,
		RgbColor.MAGENTA, RgbColor.PINK, RgbColor.TAN,
		RgbColor.BROWN
	};

	private Context context;
    private int videoWidth =0;
    private int videoHeight =0;
    private int rotation=0;
    
    /**
     * Edges of the surface view in its parent, read in setSurfaceView; onDrawFrame only checks
     * that they span a positive width and height.
     */
    private int leftEdge=0;
    private int topEdge=0;
    private int rightEdge=0;
    private int bottomEdge=0;
    
    /**
     * Clip rectangle in view pixels, set by setSurfaceView. While all four are zero, isTextInside
     * reports -1.
     */
    private int clipBottom=0;
    private int clipLeft=0;
    private int clipRight=0;
    private int clipTop=0;
    
    // the actual clip size
    private int contentHeight=0;
    private int contentWidth=0;
    private int viewHeight=0;
    private int viewWidth=0;
    
    /**
     * View offset, subtracted from text positions before they are compared with the clip
     * rectangle.
     */
    private int offsetX=0;
    private int offsetY=0;
    private int lastOffsetY=0;
    
    /**
     * Set on each surface change, so the next frame only resets the color to white and draws no
     * text.
     */
    private boolean needsInit=true;
    private int updateMode=0; // 0-ambient mode/1-force mode/2-moving mode
    
    private SurfaceView surfaceView;
	
    int powerOfTwoWidth;
	int powerOfTwoHeight;
	
	/**
	 * Takes the floor of log2(i) and goes one power higher if that is too small. For 720, log2 is
	 * about 9.49, the exponent is 9, and 512 < 720, so the result is 1024. For 512 the result is
	 * 512 whether the logarithm comes out as 9 or just under it.
	 */
	private static int nextPowerOfTwo (int i) {
		int exponent = (int) (Math.log(i) / Math.log(2.0));
		if ((1 << exponent) >= i) {
			return 1 << exponent;
		}
		return 1 << (exponent + 1);
	}
	
	public CaptionRenderer(Context context) {
		
		this.context = context;
		
	}
	
	/**
	 * Treats the text box as centered on offset_x/offset_y and shifts it by the view offset.
	 * Returns 1 when the box lies fully inside the clip rectangle, 0 when any edge falls outside,
	 * and -1 before a clip is set. Example: clip 0..720 x 437..842, zero offsets and a 100x40 box
	 * at (360,500) give top-left (310,480) and bottom-right (410,520), so the result is 1.
	 */
	public final int isTextInside(TextEntity text){
		    if(clipLeft == 0 && clipRight == 0 && clipTop == 0 && clipBottom == 0) return -1;
	        int top_y = text.offset_y-text.text_height/2 - offsetY;
	        int left_x = text.offset_x-text.text_width/2 - offsetX;
	        Log.e("VIDEOEDITOR", "text x:y="+text.offset_x+":"+text.offset_y + ",w:h"+text.text_width+":"+text.text_height);
	        int bottom_y = top_y+text.text_height;
	        int right_x = left_x+text.text_width;
	        return (left_x >=clipLeft && left_x<=clipRight && top_y >=clipTop && top_y<=clipBottom && right_x<=clipRight && bottom_y <=clipBottom)?1:0;
	        
	}
	
	/**
	 * Center of the stored view size; for example, 720x1280 gives {360, 640}.
	 */
	public final int[] getCenter(){
		int res[] = new int[2];
		res[0]=viewWidth/2;
		res[1]=viewHeight/2;
		return res;
	}
	
	/**
	 * Returns sizes rather than clip edges, in the order content width, content height, view
	 * width, view height.
	 */
	public final int[] getClipRect(){
		int res[]=new int[4];
		res[0]=contentWidth;
		res[1]=contentHeight;
		res[2]=viewWidth;
		res[3]=viewHeight;
		return res;
	}
	
	public final int[] getVideoSize(){
		int res[]=new int[2];
		res[0]=videoWidth;
		res[1]=videoHeight;
		return res;
	}
    /**
     * Hit test against the current text box in raw view coordinates, without the view offset that
     * isTextInside subtracts. The comparisons are strict, so a touch exactly on an edge misses.
     * Returns false when there is no current text.
     */
    public final boolean isTouchingText(int x, int y){
		 boolean res=false;
		 if(currentText != null){
			int l= currentText.offset_x - currentText.text_width/2;
			int t= currentText.offset_y - currentText.text_height/2;
			int r= l + currentText.text_width;
			int b= t + currentText.text_height;
			Log.e("VIDEOEDIT", "touchx_y " + x +":" + y + "textarea " + l + ":" + t + ":" + currentText.text_width + ":" + currentText.text_height);
			if (x > l && y > t && x < r && y < b)
				return true;
		 }
  
		 return res;
		}

	@Override
	public final void onDrawFrame(final GL10 gl) {

		Log.e("DrawText", "____onDrawFrame mCurrTimestamp " + timestamp);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();

		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_BLEND);
		// The first frame after a surface change draws no text.
		if (needsInit) {
			needsInit = false;
			glRenderer.setColor(RgbColor.WHITE);
		} else {
			Log.e("VIDEOEDIT", "mUpdateMode " + updateMode);
			// Mode 0 looks the text up by time; modes 1 and 2 keep the text set by setForceUpdate
			// or by dragText.
			if(updateMode == 0){
				
				// A negative time is treated as the clip start.
				if(timestamp < 0) timestamp = 0;
				
		        // Needs mediaClip to be set before any frame is drawn in mode 0.
		        currentText = mediaClip.getTextByTime(timestamp);
		        
			}
					
			if (currentText != null) {
				Log.e("onDrawFrame","title:"+currentText.title +"Size:"+ currentText.size+","+currentText.start_time+","+currentText.end_time);
				final int colorValue = currentText.color;
				// color must lie in 0..18, the index range of colorTable.
				RgbColor color = colorTable[colorValue];
				glRenderer.setColor(color);

				// Non-positive sizes get a 50x30 default. These values are written back to the
				// entity, so later hit tests and clamping use them too.
				if(currentText.text_width<=0)currentText.text_width=50;
				if(currentText.text_height<=0)currentText.text_height=30;
				
				// draw the title in the current color, placed at the top-left corner of the text box
				RgbColor paintColor = glRenderer.getColor();
				Paint paint = new Paint();
				paint.setTextSize(currentText.size);
				paint.setColor((paintColor == null ? glRenderer.getColor() : paintColor).toArgb());
				TextRenderer.drawString(glRenderer, currentText.title,
						currentText.offset_x-currentText.text_width/2,
						currentText.offset_y-currentText.text_height/2,
						paint);

				if(updateMode == 1 ){
					Log.e("VIDEOEDIT", "forceUpdate0 text title:"+currentText.title+"time:"+currentText.start_time+"-"+currentText.end_time);
					Log.e("VIDEOEDIT","forceUpdate0 text pngpath:"+currentText.png_path);
					// Ratios are only stored when the video size and the surface view's extent are
					// both positive; otherwise the entity keeps its old ratios.
					if(videoWidth> 0 && videoHeight>0 && (rightEdge-leftEdge) >0 && (bottomEdge-topEdge)>0){
						
						Log.e("VIDEOEDIT", "forceUpdate text title:"+currentText.title+"time:"+currentText.start_time+"-"+currentText.end_time);
					    Log.e("VIDEOEDIT","forceUpdate text pngpath:"+currentText.png_path);
			    		// text position relative to the top-left corner of the clip area
					    int x1 = currentText.offset_x-currentText.text_width/2-offsetX-clipLeft;
					    int y1 = currentText.offset_y-currentText.text_height/2-offsetY-clipTop;
					    // Example: offset_x 360, text_width 100, offsetX 0 and clipLeft 0 give x1
					    // = 310; with contentWidth 720, ratio_x is about 0.43.
					    currentText.ratio_x=(float)x1/contentWidth;
					    currentText.ratio_y=(float)y1/contentHeight;
					}else{
						Log.e("VIDEOEDIT", "abnormal position "+videoWidth+":"+videoHeight+":"+(rightEdge-leftEdge)+":"+(bottomEdge-topEdge));
					}
					Log.e("VIDEOEDIT", "forceUpdate final size:"+currentText.size+"title:"+currentText.title+" pngpath:"+currentText.png_path);
				}
			} else {
				Log.e("onDrawFrame", "No Text found");
				glRenderer.setColor(RgbColor.WHITE);
			}
			
			// Mode 1 lasts for one frame only; mode 2 stays until another mode is set.
			if(updateMode==1){
				updateMode=0;
			}
		}

		gl.glDisable(GL10.GL_BLEND);
	  // The counter runs from 1 up to 401, then restarts at 1.
	  if(frameCounter > 400) frameCounter = 0;
	  frameCounter++;
	}

	@Override
	public final void onSurfaceChanged(final GL10 gl, final int width,
			final int height) {
		
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Y runs downward from the top edge, so drawing coordinates match the view pixels that the
		// touch hit tests use.
		GLU.gluOrtho2D(gl, 0, width, height, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		// A new GlRenderer is made on each surface change, bound to this gl; before the first
		// change it is null.
		glRenderer = new GlRenderer(gl);
		frameCounter = 0;
		surfaceWidth = width;
		surfaceHeight = height;
	
		// surface size rounded up to powers of two
		powerOfTwoWidth = nextPowerOfTwo (surfaceWidth);
		powerOfTwoHeight = nextPowerOfTwo (surfaceHeight);
		
		textureUnit = 1;
		needsInit = true;
	}

	@Override
	public final void onSurfaceCreated(final GL10 gl, final EGLConfig config) {

		gl.glClearColor(0, 0, 0, 1);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glClearDepthf(1.0f);
		// With LEQUAL and a depth clear of 1.0 on each frame, later draws at equal depth still
		// pass.
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
	}
	
	/**
	 * Recycles and nulls both bitmaps, so repeated calls do nothing further.
	 */
	public final void releaseBitmaps(){
		
		Log.e("VIDEOEDIT", "releaseBitmap entry");
		if(overlayBitmap != null){
			overlayBitmap.recycle();
			overlayBitmap = null;
		}
		
		if(textBitmap != null){
			textBitmap.recycle();
			textBitmap = null;
		}
	}
	
	/**
	 * Sets the current time stamp
	 * 
	 * @param timestamp the current time
	 */
	public final void setTimestamp(final int timestamp) {
		this.timestamp = timestamp;
	}
	
	/*
	 * Makes the next frame draw the given text instead of the one found by timestamp.
	 */
	public final void setForceUpdate(final TextEntity text) {
		// text must not be null, because its start_time is read below.
		this.currentText = text;
		this.updateMode = 1;
		// A later mode-0 frame then looks text up at this text's start time.
		this.timestamp = currentText.start_time;
		Log.e("VIDEOEDIT", "setForceUpdate text:"+"title:"+text.title+", timestamp:"+timestamp);
	}
	
	
	/**
	 * @param mediaClip the mediaClip to set
	 */
	public final void setMediaClip(final MediaClip mediaClip) {
		this.mediaClip = mediaClip;
	}
	
	/**
	 * The clipWidth and clipHeight arguments are the clip size and are used only to center the
	 * content; width and height become the stored view size. Example: 720x1280 with content
	 * 720x405 gives clip 0..720 x 437..842.
	 */
	public final void setSurfaceView(SurfaceView view, 
			                                       int clipWidth, int clipHeight ,
			                                       int width, int height, 
			                                        int ox, int oy,
			                                       int contentW, int contentH){
		this.surfaceView = view;
		  leftEdge = surfaceView.getLeft();
		  topEdge = surfaceView.getTop();
		  rightEdge = surfaceView.getRight();
		  bottomEdge = surfaceView.getBottom();
		  // Integer division centers the content, and an odd leftover pixel goes to the right or
		  // bottom; for example, (721-720)/2 is 0, giving clip 0..720 inside 721.
		  clipLeft =(clipWidth-contentW)/2;
		  clipTop =(clipHeight-contentH)/2;
		  clipRight=clipLeft+contentW;
		  clipBottom=clipTop+contentH;
		  contentWidth=contentW;
		  contentHeight=contentH;
		  this.viewWidth=width;
		  this.viewHeight=height;
		  offsetX=ox;
		  offsetY=oy;
		  lastOffsetY=oy;
		  Log.e("TextRender", "setSufaceView l:" +surfaceView.getLeft() + "t:"+surfaceView.getTop()+"r:"+surfaceView.getRight() + "b:" + surfaceView.getBottom());
	}
	
	public final int getUpdateMode() {
		return updateMode;
	}
	
	public final void setUpdateMode(final int updateMode){
		this.updateMode=updateMode;
		Log.e("VIDEOEDIT", "setUpdateMode new mode:"+this.updateMode);
		
	}
	
	/**
	 * Needs mediaClip to be set first, since both the size and the rotation d are passed on to it.
	 */
	public final void setVideoSize(int w, int h, int d){
		Log.e("VIDEOEDIT", "setVideoWidthHeight "+w+":"+h);
		this.videoWidth =w;
		this.videoHeight =h;
		mediaClip.setVideoSize(videoWidth,videoHeight);
		mediaClip.setRotation(d);
		this.rotation = d;
		
	} 
	/**
	 * Moves the current text so its center is at (x, y), first pulling the point back if the box
	 * would leave the clip rectangle. Returns false only when there is no current text. The checks
	 * run in order, so a later one overrides an earlier one on the same axis. Example: with clip
	 * top 437, zero offset and a 40-high box, y 450 gives a top of 430 < 437, so y becomes 20 +
	 * 437 = 457.
	 */
	public final boolean dragText(int x, int y){
    	boolean res = true;
    	if(currentText !=null){
    		int x1 = x - currentText.text_width/2;
	        int y1 = y -currentText.text_height/2;
	  		x1=x1- offsetX;
	  		y1=y1- offsetY;
	  		int x2=x1+ currentText.text_width;
	  		int y2=y1+ currentText.text_height;
	      
	        if( x1<clipLeft || x1 > clipRight ||
		            y1<clipTop  || y1 > clipBottom||
		            x2>clipRight || y2 > clipBottom){
	        	// move the text back into the clip area
	        	if(x1<clipLeft) x= currentText.text_width/2 + offsetX + clipLeft;
	        	if(x1>clipRight) x= clipRight+ currentText.text_width/2 + offsetX;
	        	if(y1<clipTop) y = currentText.text_height/2 + offsetY +clipTop;
	        	if(y1>clipBottom) y=clipBottom+currentText.text_height/2 + offsetY;
	        	if(x2>clipRight) x=clipRight-currentText.text_width/2 + offsetX;
	        	if(y2>clipBottom) y=clipBottom-currentText.text_height/2 + offsetY;
	        }
    		currentText.offset_x=x;
    		currentText.offset_y=y;
    	}else{
    		res=false;
    	}
    	return res;	
	}
	
}
