/*
 * Opens a grid dialog of the apps returned by listMoreShareTargets, each shown with its icon and
 * label, and leaves handling of the pick to ShareSelectListener.
 */
package com.norrerix.videoeditor.activity;

import android.content.pm.ResolveInfo;
import android.view.View;

import com.norrerix.videoeditor.tool.GridDialog;
import com.norrerix.videoeditor.tool.GridItem;
import com.norrerix.videoeditor.tool.ShareSelectListener;

import java.util.ArrayList;
import java.util.List;

final class MoreShareListener implements View.OnClickListener {
    final ShareActivity activity;

    MoreShareListener(ShareActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
    List<ResolveInfo> resInfo = ShareActivity.listMoreShareTargets(activity);
    ArrayList<GridItem> gridItemList = null;
    gridItemList = new ArrayList<GridItem>();
    // Items are added in resInfo order, so grid position i and resInfo entry i describe the same
    // app; ShareSelectListener receives that same list.
    for (ResolveInfo ri : resInfo) {
        GridItem gi = new GridItem();
        gi.imageResId = -1;
        // Icons and labels load through ShareActivity.instance, the most recently created screen,
        // not through the activity field.
        gi.icon = ri.loadIcon(ShareActivity.instance.packageManager);
        gi.label = ri.loadLabel(ShareActivity.instance.packageManager);
        gridItemList.add(gi);
    }

        GridDialog gd = new GridDialog(ShareActivity.instance, gridItemList,
                new ShareSelectListener(ShareActivity.instance, resInfo));
        gd.show();
    }
}
