/*
 * A horizontal row that builds one child per adapter item and marks a single selected item by
 * showing that item's vde_itemImageBack image and hiding the others. setAdapter must run before
 * selectPosition, since both read the adapter and the image array it fills. A page listener must
 * be set before any click or selectPosition call, as both call it without a null check. The
 * listener hears of the selection before the images change.
 */
package com.norrerix.videoeditor.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.blueapp.appvideoeditor.R;

public class SlidingLayout extends LinearLayout {
	private Context context;
	/**
	 * Horizontal padding on each side of every item view, applied only when setAdapter builds the
	 * views; resetPadding affects later setAdapter calls, not views already added.
	 */
	private int padding = 5;
	

	public SlidingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
	}

	public final void resetPadding(){
		padding=2;
	}
	
	public final void selectPosition(int position) {
		View currentSelectView = adapter.getView(position, null, null);
		listener.onPageSelected(position);
		for(int j=0;j<adapter.getCount();j++){
			if(position==j){
				itemImages[j].setVisibility(View.VISIBLE);
				Log.e("VideoEditor", "Selected="+j);
			}else{
				itemImages[j].setVisibility(View.GONE);
				Log.e("VideoEditor", "Not selected="+j);
			}
		}
		invalidate();
	}

	private BaseAdapter adapter;
	ImageView[] itemImages;

	public final void setAdapter(BaseAdapter adapter) {

		this.adapter = adapter;
		// One image per item, indexed by adapter position; each call adds new child views without
		// removing earlier ones.
		this.itemImages = new ImageView[this.adapter.getCount()];
		for (int i = 0; i < this.adapter.getCount(); i++) {
			// The click handler captures this copy, since the loop counter itself changes.
			final int j = i;
			View view = this.adapter.getView(i, null, null);
			view.setPadding(padding, 0, padding, 0);
			itemImages[j] = ((ImageView) view.findViewById(R.id.vde_itemImageBack));
			view.setOnClickListener(new OnClickListener() {
				@Override
				public final void onClick(View v) {
					listener.onPageSelected(j);
					for(int i=0;i<adapter.getCount();i++){
						if(j==i){
							itemImages[j].setVisibility(View.VISIBLE);
						}else{
							itemImages[i].setVisibility(View.GONE);
						}
					}
					
				}
			});
			setOrientation(HORIZONTAL);
			addView(view,new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		}
	}

	OnPageSelectedListener listener;

	public final void setOnPageSelectedListener(OnPageSelectedListener listener){
		this.listener=listener;
	}
	
	public interface OnPageSelectedListener {
		void onPageSelected(int position);
	}
}
