/*
 * Maps a selected index to its ResolveInfo and passes it to ShareActivity.shareTo.
 */
package com.norrerix.videoeditor.tool;

import android.content.Context;
import android.content.pm.ResolveInfo;

import com.norrerix.videoeditor.activity.ShareActivity;

import java.util.ArrayList;
import java.util.List;

//分享选择监听
public final class ShareSelectListener implements ItemSelectListener {
	private Context context;
	private ArrayList<ResolveInfo> resolveInfos;
	public ShareSelectListener(ShareActivity shareActivity,
			List resolveInfos) {
		this.context = shareActivity;
		// The cast needs an actual ArrayList; any other List type throws ClassCastException here.
		this.resolveInfos = (ArrayList<ResolveInfo>) resolveInfos;
	}
	
	// 当前选中应用的索引
	@Override
	public final void select(int index) {
		// The index must lie within the list, or get throws.
		ResolveInfo info = this.resolveInfos.get(index);
		((ShareActivity)this.context).shareTo(info);
	}
}
