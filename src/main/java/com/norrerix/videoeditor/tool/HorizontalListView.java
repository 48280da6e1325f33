/*
 * Shows adapter items in a horizontally scrolling strip and lays out only the children that fit on
 * screen, reusing views that scroll off either end. Every touch goes both to normal dispatch and
 * to a GestureDetector; drags and flings change scrollX and request layout, and onLayout turns the
 * change since the last layout into child shifts, removals and additions. A long press puts a
 * bitmap copy of the item in a floating window that onTouchEvent moves with the finger. On release
 * the clip is deleted if the finger is over the trash area, or moved to the slot under the drag.
 * The adapter's clip list is edited directly and the adapter is notified, so the layout is
 * rebuilt.
 */
package com.norrerix.videoeditor.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.adapter.ClipThumbnailAdapter;

import java.util.LinkedList;
import java.util.Queue;

import org.melvetor.danmaku.player.VideoPlayer;
import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;

public class HorizontalListView extends AdapterView {
	
	
	/**
	 * Its clips list is edited in place on delete and move, and its selectedPosition is read and
	 * updated after a move.
	 */
	protected ClipThumbnailAdapter adapter;
	
	MediaDatabase mediaDatabase;
	
	
	VideoPlayer player;
	
	
	public final void setVideoPlayer(VideoPlayer videoPlayer){
		this.player = videoPlayer;
	}
	
	public final void setMediaDatabase(MediaDatabase mediaDatabase){
		this.mediaDatabase = mediaDatabase;
	}
	
	// the app-wide list mode (MainActivity.listMode)
	int mode;
	
	public final void setMode(int mode){
		this.mode = mode;
	}
	
	
	/**
	 * Requested horizontal scroll in pixels; onLayout clamps it to the range 0 to maxScrollX.
	 */
	protected int scrollX;
	
	
	/**
	 * Left coordinate of child 0: it grows by the width of each child dropped on the left, shrinks
	 * for each child added there, and shifts by dx on every layout.
	 */
	private int firstChildLeft = 0;
	
	/**
	 * Set from the dragged item's width at long press; doubled, it is the slot width used to pick
	 * the drop target.
	 */
	int halfItemWidth;
	
	/**
	 * Adapter index just before child 0, so child i shows item firstPosition+1+i; -1 means child 0
	 * is item 0.
	 */
	private int firstPosition = -1;
	
	/**
	 * Stays at MAX_VALUE until the last adapter item has been measured, so scrolling is unbounded
	 * on the right until then.
	 */
	private int maxScrollX = Integer.MAX_VALUE;
	
	private GestureDetector gestureDetector;
	
	/**
	 * Children removed from either end, passed back to adapter.getView as the view to reuse.
	 */
	private Queue<View> recycledViews = new LinkedList<View>();
	
	/**
	 * Adapter index of the next item to add on the right, one past the last child.
	 */
	private int adapterEnd = 0;
	
	protected Scroller scroller;
	
	
	public HorizontalListView(Context context,AttributeSet set){
		super(context,set);
		
		this.reset();
	}
	
	private OnItemClickListener itemClickListener;
	
	private OnItemLongClickListener itemLongClickListener;
	
	private OnItemSelectedListener itemSelectedListener;
	
	private boolean trashEnabled;
	
	
	private Rect trashBounds = new Rect();
	
	/**
	 * Window x of the dragged item, the base for the floating copy's x.
	 */
	int dragParentX = 0;
	
	/**
	 * Subtracted from the item's window y to place the floating copy.
	 */
	int dragOffsetY;
	
	public boolean enabled = true;
	
	public final void setTrashView(FrameLayout container,boolean enabled){
		trashContainer = container;
		trashIcon = (ImageView)trashContainer.findViewById(R.id.vde_img_touch_delete);
		trashEnabled = enabled;
	}
	
	public final void setDragOffsetY(int offsetY){
		dragOffsetY = offsetY;
	}
	
	public interface OnDeleteListener{
		public void onDelete(int index);
	}
	
	OnDeleteListener deleteListener;
	
	private FrameLayout trashContainer;
	
	private ImageView trashIcon;
	
	public final void setDeleteListener(OnDeleteListener listener){
		this.deleteListener = listener;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus){
		super.onWindowFocusChanged(hasWindowFocus);
		// The trash rectangle is taken once, while its left is still 0, in window coordinates.
		if (trashContainer != null && trashBounds.left==0){
			int[] point = new int[2];
			trashContainer.getLocationInWindow(point);
			int x = point[0];
			int y = point[1];
			trashBounds = new Rect(x,y,x + trashContainer.getWidth(),y+trashContainer.getHeight());
		}
	}
	
	/**
	 * onChanged only sets a flag so onLayout rebuilds at the same scroll offset; onInvalidated
	 * resets to the start right away.
	 */
	private DataSetObserver dataObserver = new DataSetObserver(){
		@Override
		public void onChanged(){
			synchronized(HorizontalListView.this){
				dataChanged = true;
				invalidate();
				requestLayout();
			}
		}
		
		@Override
		public void onInvalidated(){
			HorizontalListView.this.resetLayout();
			
			invalidate();
			
			requestLayout();
		}
	};
	
	
	private boolean dataChanged = false;
	
	
	@SuppressLint("NewApi") 
	private void reset(){
		try{
			firstPosition = -1;
			adapterEnd = 0;
			firstChildLeft = 0;
			layoutScrollX = 0;
			scrollX = 0;
			maxScrollX = Integer.MAX_VALUE;
			scroller = new Scroller(this.getContext());
			gestureDetector = new GestureDetector(this.getContext(),gestureListener);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener(){
		@Override
		public boolean onDown(MotionEvent e){
	         // Stops any fling; returning true lets the detector go on tracking this gesture.
	         return stopFling();
		}
		
		@Override
		public boolean onFling(MotionEvent e1,MotionEvent e2,float velocityX, float velocityY){
			return fling(velocityX);
		}
		
		@Override
		public void onLongPress(MotionEvent e){
			for(int i=0;i<HorizontalListView.this.getChildCount();i++){
				View item = HorizontalListView.this.getChildAt(i);
				if(isViewHit(e,item)){
					if(itemLongClickListener!=null){
						// Hit-testing uses screen coordinates, and child i maps to adapter
						// position firstPosition+1+i.
						itemLongClickListener.onItemLongClick(HorizontalListView.this, item, firstPosition+1+i, adapter.getItemId(firstPosition+1+i));
					}
					break;
				}
			}
		}
		
		@Override
		public boolean onScroll(MotionEvent e1,MotionEvent e2,float distanceX,float distanceY){
			synchronized(HorizontalListView.this){
				// distanceX is positive when the finger moves left, which raises scrollX and
				// brings later items into view.
				scrollX+=(int)distanceX;
				requestLayout();
			}
			return true;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e){
			for(int i=0;i<HorizontalListView.this.getChildCount();i++){
				View item = HorizontalListView.this.getChildAt(i);
				if(isViewHit(e,item)){
					if(itemClickListener!=null){
						itemClickListener.onItemClick(HorizontalListView.this, item, firstPosition+1+i, adapter.getItemId(firstPosition+1+i));
					}
					if(itemSelectedListener!=null){
						itemSelectedListener.onItemSelected(HorizontalListView.this, item, firstPosition+1+i, adapter.getItemId(firstPosition+1+i));
					}
					break;
				}
			}
			return true;
		}
		
		private boolean isViewHit(MotionEvent e, View view){
			Rect rect = new Rect();
			int[] listViewCoords = new int[2];
			view.getLocationOnScreen(listViewCoords);
			int x = (int)e.getRawX();
			int y = (int)e.getRawY();
			rect.set(listViewCoords[0], listViewCoords[1], listViewCoords[0] + view.getWidth(), listViewCoords[1]+view.getHeight());
			return rect.contains(x, y);
		}
	};
	
	
	protected int layoutScrollX;
	
	@Override
	protected void onLayout(boolean changed,int l,int t,int r,int b){
		super.onLayout(changed, l, t, r, b);
		
		if(adapter == null)
			return;
		
		int newScrollX;
		// reset() zeroes scrollX, so the last laid-out offset is saved first and restored after
		// all children are dropped.
		if(dataChanged){
			newScrollX = layoutScrollX;
			reset();
			removeAllViewsInLayout();
			scrollX = newScrollX;
			dataChanged = false;
		}
		
		// Advances an ongoing fling to its current position.
		if(scroller.computeScrollOffset()){
			scrollX = scroller.getCurrX();
		}
		
		if(scrollX<=0){
			scrollX = 0;
			scroller.forceFinished(true);
		}
		
		if(scrollX >= maxScrollX){
			scrollX = maxScrollX;
			scroller.forceFinished(true);
		}
		
		// How far children move this pass; for example, layoutScrollX 100 and scrollX 130 give dx
		// -30, shifting every child 30 px left.
		int dx = layoutScrollX - scrollX;
		
		
		View child = this.getChildAt(0);
		
		// Drops children whose right edge would be at or left of 0 after the shift; each one moves
		// firstPosition on and adds its width to firstChildLeft.
		while(child != null && child.getRight() + dx <= 0){
			firstChildLeft += child.getMeasuredWidth();
			recycledViews.offer(child);
			removeViewInLayout(child);
			
			firstPosition++;
			
			child = this.getChildAt(0);
		}
		
		while(true){
			View lastChild = this.getChildAt(this.getChildCount()-1);
			// Drops children from the right end whose left edge would be at or past this view's
			// width, pulling adapterEnd back.
			if(lastChild!=null && lastChild.getLeft() + dx >= this.getWidth()){
				recycledViews.offer(lastChild);
				removeViewInLayout(lastChild);
				adapterEnd--;
			}else{
				break;
			}
		}
		
		View rightChild = this.getChildAt(this.getChildCount()-1);
		
		int rightEdge = rightChild!=null ? rightChild.getRight():0;
		
		// Edges are kept unshifted and dx is added in the test; items are added until the right
		// edge passes the view's width or the adapter runs out.
		while(rightEdge + dx < this.getWidth() && adapterEnd < adapter.getCount()){
			View newRightChild = adapter.getView(adapterEnd, recycledViews.poll(), this);
			this.addAndMeasureChild(newRightChild,-1);
			rightEdge += newRightChild.getMeasuredWidth();
			
			if(adapterEnd == adapter.getCount()-1){
				// Set when the last item is added: with layoutScrollX 0, rightEdge 1500 and width
				// 1080, maxScrollX is 420. It is clamped to 0 when the content is narrower than
				// the view.
				this.maxScrollX = this.layoutScrollX + rightEdge - this.getWidth();
			}
			
			if(maxScrollX<0)
				maxScrollX = 0;
			
			adapterEnd++;
		}
		
		View leftChild = this.getChildAt(0);
		
		int leftEdge = leftChild!=null?leftChild.getLeft():0;
		
		// Fills the left side while the shifted left edge is still right of 0 and earlier items
		// remain.
		while(leftEdge + dx > 0 && firstPosition >= 0){
			View newLeftChild = adapter.getView(firstPosition, recycledViews.poll(), this);
			this.addAndMeasureChild(newLeftChild,0);
			leftEdge -= newLeftChild.getMeasuredWidth();
			firstPosition--;
			firstChildLeft -= newLeftChild.getMeasuredWidth();
		}
		if(this.getChildCount()>0){
			firstChildLeft += dx;
			// Children are placed one after another from firstChildLeft at top 0; each next child
			// starts after the current child's width plus its right padding.
			int lastEdge = firstChildLeft;
			for(int i=0;i<this.getChildCount();i++){
				View child2 = this.getChildAt(i);
				int childWidth = child2.getMeasuredWidth();
				child2.layout(lastEdge, 0, lastEdge + childWidth, child2.getMeasuredHeight());
				lastEdge += childWidth + child2.getPaddingRight();
			}
		}
		
		// Records the offset this layout was built for, the base for the next dx.
		layoutScrollX = scrollX;
		
		// While a fling is running, another layout is posted so the animation keeps moving.
		if(!scroller.isFinished()){
			this.post(new Runnable(){
				@Override
				public void run(){
					requestLayout();
				}
			});
		}
	}
	
	
	protected final boolean stopFling(){
		scroller.forceFinished(true);
		return true;
	}
	
	protected final boolean fling(float velocityX){
		try{
			// The velocity is negated because a leftward fling, with negative velocity, must raise
			// scrollX; the fling is bounded to 0 to maxScrollX.
			scroller.fling(scrollX, 0, (int)-velocityX, 0, 0, maxScrollX, 0, 0);
			requestLayout();
		}catch(Exception e){
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * viewPos -1 appends and 0 prepends; the child gets default fill-parent params if it has none
	 * and is measured at most this view's size.
	 */
	private void addAndMeasureChild(final View child,final int viewPos){
		LayoutParams params = child.getLayoutParams();
		if(params == null){
			params = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		}
		addViewInLayout(child,viewPos,params,true);
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
	}
	
	private void resetLayout(){
		try{
			reset();
			removeAllViewsInLayout();
			requestLayout();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void setAdapter(Adapter adapter){
		bindAdapter((ClipThumbnailAdapter)adapter);
	}
	
	public final void bindAdapter(ClipThumbnailAdapter adapter){
		if(this.adapter!=null){
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		
		this.adapter = adapter;
		// adapter must not be null.
		this.adapter.registerDataSetObserver(dataObserver);
		
		resetLayout();
	}
	
	
	@Override
	public Adapter getAdapter(){
		return this.adapter;
	}
	
	@Override
	public View getSelectedView(){
		return null;
	}
	
	
	@Override
	public void setOnItemClickListener(OnItemClickListener listener){
		this.itemClickListener = listener;
	}
	
	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener){
		this.itemLongClickListener = listener;
	}
	
	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener){
		this.itemSelectedListener = listener;
	}
	
	@Override
	public void setSelection(int position){}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent e){
		// The non-short-circuit | makes the gesture detector see every event even when a child has
		// consumed it.
		return super.dispatchTouchEvent(e) | gestureDetector.onTouchEvent(e);
	}
	
	
	
	public final void scrollToStart() {
		scrollX = 0;
		requestLayout();
	}
	
	int childWidth = -1;
	
	/**
	 * Assumes all items share child 0's width, taken on the first call, so a child must be laid
	 * out by then; position 3 with width 200 gives scrollX 600, which onLayout then clamps.
	 */
	public final void scrollToItem(int position){
		if (childWidth == -1) {
			childWidth = getChildAt(0).getWidth();
		}
		if(scrollX <= maxScrollX){
			scrollX = childWidth * position;
			requestLayout();
		}
	}
	
	
	ImageView dragView = null;
	
	ViewGroup dragParent = null;
	
	int touchStartX;
	
	int touchStartY;
	
	/**
	 * Adapter index of the dragged clip.
	 */
	int dragPosition = -1;
	
	/**
	 * Overlay x at the first move of a drag; -1 means it is not set yet.
	 */
	int dragAnchorX = -1;
	
	/**
	 * Window y position of the dragged item
	 */
	int dragParentY = 0;
	
	/**
	 * Slot the dragged clip would land in, updated on each move.
	 */
	private int targetPosition = -1;
	
	WindowManager windowManager = null;
	
	WindowManager.LayoutParams dragParams = null;
	
	/**
	 * Hides the original item while the trash area is shown.
	 */
	public final void showTrashMode(){
		if (dragParent != null && trashContainer != null){
			dragParent.setVisibility(View.INVISIBLE);
			trashContainer.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideTrashMode(){
		if( dragParent != null && trashContainer != null){
			dragParent.setVisibility(View.VISIBLE);
			trashContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Takes the floating copy out of the window manager.
	 */
	final void removeDragView(){
		if(dragView!=null){
			windowManager.removeView(dragView);
			dragView = null;
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent event){
		
		// A new long-click listener is installed on each down so it holds that event's raw
		// coordinates as the drag start.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			this.setOnItemLongClickListener(new OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(player != null){
						if(player.isBusy()){
							return false;
						}
					}
					touchStartX = (int)event.getRawX();
					touchStartY = (int)event.getRawY();
					
					ViewGroup selectedView = (ViewGroup)view;
					dragPosition = position;
					targetPosition = position;
					halfItemWidth = selectedView.getWidth()/2;
					Log.e("vid", "halfItemWidth="+halfItemWidth);
					dragParent = selectedView;
					// The item's drawing cache is rebuilt, then copied into a bitmap for the
					// floating ImageView.
					selectedView.destroyDrawingCache();
					selectedView.setDrawingCacheEnabled(true);
					selectedView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
					Bitmap bitmap = Bitmap.createBitmap(selectedView.getDrawingCache(true));
					
				    Bitmap b = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight());
					
					// Show a floating copy of the pressed item that follows the finger
					removeDragView();
					dragParams = new WindowManager.LayoutParams();
					dragParams.gravity = Gravity.TOP|Gravity.LEFT;
					
					int[] listViewCoords = new int[2];
					dragParent.getLocationInWindow(listViewCoords);
					dragParentX = listViewCoords[0];
					dragParentY = listViewCoords[1];

					// The floating copy starts 10 px right of the item and dragOffsetY above it.
					dragParams.x = dragParentX + 10;
					dragParams.y = dragParentY - dragOffsetY;
					dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
					dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
					dragParams.alpha = 0.8f;
					ImageView myDragView = new ImageView(getContext());
					myDragView.setImageBitmap(b);

					windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
					windowManager.addView(myDragView, dragParams);
					dragView = myDragView;
					showTrashMode();
					return false;
				}

			});
		}
		return super.onInterceptTouchEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// While the player is busy, this view does not consume touch events.
		if(player != null){
			if(player.isBusy()){
				return false;
			}
		}
		
		if (dragView != null) {
			
			int touchX = (int) event.getRawX();
			int touchY = (int) event.getRawY();
			
			switch (event.getAction()) {
			
			case MotionEvent.ACTION_UP:
				if(trashBounds.contains(touchX,touchY)){
					// With trash enabled the clip is always deleted; otherwise deleting the only
					// remaining clip is refused with a toast.
					if (trashEnabled){
						if(deleteListener != null){
							deleteListener.onDelete(dragPosition);
						}
						adapter.clips.remove(dragPosition);
						mediaDatabase.onClipsChanged();
						adapter.notifyDataSetChanged();
						dragAnchorX = -1;
					}else{
						if (mediaDatabase.getClipList().size() == 1){
							Toast.makeText(getContext(), getResources().getString(R.string.vde_addimg_delete_info), Toast.LENGTH_SHORT).show();
						}else{
							if(deleteListener != null){
								deleteListener.onDelete(dragPosition);
							}
							adapter.clips.remove(dragPosition);
							mediaDatabase.onClipsChanged();
							adapter.notifyDataSetChanged();
						}
						dragAnchorX = -1;
					}
					hideTrashMode();
					removeDragView();
				}else{
					// Dropped on its own slot: only the drag UI is removed.
					if(targetPosition == dragPosition){
						dragAnchorX = -1;
						hideTrashMode();
						removeDragView();
						break;
					}
				
					try{
						// The clip is removed before it is inserted, so targetPosition indexes the
						// final list: moving index 1 to 3 in A,B,C,D,E gives A,C,D,B,E.
						MediaClip clip = adapter.clips.get(dragPosition);
						adapter.clips.remove(dragPosition);
						mediaDatabase.onClipsChanged();
						adapter.clips.add(targetPosition,clip);
						mediaDatabase.onClipsChanged();
						
						// If the dragged clip was selected, the selection goes to the target. A
						// selected clip between the two slots shifts one slot towards dragPosition.
						if (adapter.selectedPosition != dragPosition) {
							// In that move, a selected C at index 2 gets shift signum(1-3) = -1
							// and ends at index 1, where C now is.
							int shift = Integer.signum(dragPosition - targetPosition);
							if (Math.min(dragPosition, targetPosition) <= adapter.selectedPosition
									&& adapter.selectedPosition <= Math.max(dragPosition, targetPosition)) {
								adapter.setSelectedPosition(adapter.selectedPosition + shift);
								mediaDatabase.setCurrentClipIndex(adapter.selectedPosition);
							}
						} else {
							adapter.setSelectedPosition(targetPosition);
							mediaDatabase.setCurrentClipIndex(targetPosition);
						}
						adapter.notifyDataSetChanged();
					}catch(Exception e){
						e.printStackTrace();
					}
					dragAnchorX = -1;
					hideTrashMode();
					removeDragView();
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				
				if(dragView != null){

					this.dragParams.alpha = 0.8f;
					// The floating copy follows the finger's offset from the touch start.
					dragParams.x = touchX-touchStartX + dragParentX + 10;
					dragParams.y = touchY-touchStartY + dragParentY - dragOffsetY;
					windowManager.updateViewLayout(dragView, dragParams);
				}
				
				// Same x as the overlay, compared against the anchor to count slots moved.
				int currX = touchX-touchStartX + dragParentX + 10;
				
				if(dragAnchorX == -1){
					dragAnchorX = currX;
				}
				
				// Target slot follows the horizontal drag distance in whole item widths
				if(currX>dragAnchorX){
					if(targetPosition <= adapter.clips.size()-2){
						// With halfItemWidth 100, a 450 px move right gives dragPosition+2. Moves
						// to the right update the target only while it is below the last index,
						// and the result is clamped to valid indices.
						targetPosition = dragPosition+(currX-dragAnchorX)/(halfItemWidth*2);
					}
				}else{
					targetPosition = dragPosition-(dragAnchorX-currX)/(halfItemWidth*2);
				}
				targetPosition = Math.max(0, Math.min(targetPosition, adapter.clips.size()-1));
				
				if (trashContainer != null) {
					if (trashBounds.contains(touchX, touchY)) {
						// The trash icon shows its hover image while the finger is inside the
						// trash rectangle.
						trashIcon.setBackgroundResource(R.drawable.vde_trashcan_hover);
					} else {
						trashIcon.setBackgroundResource(R.drawable.vde_trashcan);
					}
				}
			}
			
		}
		
		return super.onTouchEvent(event);
	}

}
