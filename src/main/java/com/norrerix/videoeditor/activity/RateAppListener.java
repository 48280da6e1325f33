/*
 * Rate button of the rating dialog: opens the app's own store page, then commits "evaluate" so
 * ExportFinishedListener stops prompting, and dismisses the dialog.
 */
package com.norrerix.videoeditor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

final class RateAppListener implements View.OnClickListener {
    final ShareActivity activity;
    final SharedPreferences settings;
    final Dialog dialog;

    RateAppListener(ShareActivity activity,
            SharedPreferences settings, Dialog dialog)
    {
        this.activity = activity;
        this.settings = settings;
        this.dialog = dialog;

    }

    @Override
    public final void onClick(View view) {
            String packageName = null;
            try {
                // The package name comes from the package manager; if the lookup throws, it stays
                // null and the URL ends in "id=null".
                packageName = activity.context.getPackageManager()
                .getPackageInfo(activity.context.getPackageName(), 0).packageName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        String url = "https://play.google.com/store/apps/details?id="+packageName;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            activity.context.startActivity(intent);
            // commit writes synchronously, so the flag is stored before the dialog closes.
            settings.edit().putBoolean("evaluate", true)
            .commit();
            dialog.dismiss();
        }
}
