/*
 * A horizontal layout holding an inflated on/off button pair; a click on the layout flips a
 * checked flag and leaves only the matching button visible.
 */
package com.norrerix.videoeditor.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.blueapp.appvideoeditor.R;

public class MySwichView extends LinearLayout{

	/**
	 * Starts false; until the first click, the buttons keep whatever visibility the inflated
	 * layout gives them.
	 */
	private boolean checked=false;
	Button onButton;
	Button	offButton;
	private Context context;

	public MySwichView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		setOrientation(HORIZONTAL);
		addView(LayoutInflater.from(this.context).inflate(R.layout.vde_swich_view, null));
		offButton=(Button) findViewById(R.id.vde_bt_setting_1_off);
		onButton=(Button) findViewById(R.id.vde_bt_setting_1_on);
		setOnClickListener(new OnClickListener(){

			@Override
			public final void onClick(View v) {
				checked=!checked;
				if(checked){
					// INVISIBLE keeps the hidden button's space, so the layout width does not
					// change when toggling.
					offButton.setVisibility(INVISIBLE);
					onButton.setVisibility(VISIBLE);
				}else{
					offButton.setVisibility(VISIBLE);
					onButton.setVisibility(INVISIBLE);
				}
			}});
	}
	
	OnSwitchListener switchListener;
	public interface OnSwitchListener{
	}
	

}
