/*
 * A LinearLayout that can be built from XML; it keeps its context and adds no behaviour.
 */
package com.norrerix.videoeditor.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MergeSlidingLayout extends LinearLayout{
	
	private Context context;
	
	public MergeSlidingLayout(Context context,AttributeSet set){
		super(context,set);
		this.context = context;
	}

}
