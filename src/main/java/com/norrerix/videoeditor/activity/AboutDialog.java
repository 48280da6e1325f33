/*
 * Shows the about dialog in the Transparent style and fills its description text according to the
 * editor's current display mode. The close button cancels the dialog. The version line is built
 * from the package info and then hidden. If the package lookup fails, only the stack trace is
 * printed, so the description text stays unset, but the close button is still wired.
 */
package com.norrerix.videoeditor.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;

public final class AboutDialog extends Dialog
{
	private Context context;
	public AboutDialog(Context context) {
		super(context, R.style.Transparent);
		setContentView(R.layout.vde_about_activity);
		
		this.context=context;
		try {
			// Only versionName is read from this info, and only for the hidden version line.
			PackageInfo info = this.context.getApplicationContext().getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			TextView version = (TextView)findViewById(R.id.vde_about_tx1);
			TextView vinfo = (TextView)findViewById(R.id.vde_about_tx3);
			version.setText(this.context.getResources().getString(R.string.vde_about_info1) + " " +info.versionName);
			// The version line keeps its text while hidden, so it only needs to be made visible to
			// show it.
			version.setVisibility(View.GONE);
			// playerMode and trimMode each get their own text; any other mode gets the general
			// editor text.
			if(VideoUtils.displayMode==VideoUtils.playerMode){
				vinfo.setText(this.context.getResources().getString(R.string.vde_about_infoklips));
			}else if(VideoUtils.displayMode==VideoUtils.trimMode){
				vinfo.setText(this.context.getResources().getString(R.string.vde_about_info33));
			}else{
				vinfo.setText(this.context.getResources().getString(R.string.vde_about_infovideoeditor));
			}
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		((Button)findViewById(R.id.vde_button1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v ) {
				// cancel dismisses the dialog and also calls any cancel listener set on it.
				cancel();
			}
		});
		
	}
}
