/*
 * Sends the current video to the Instagram app as a file Uri, or offers its store page when no
 * matching share activity exists. Unlike the Facebook and YouTube listeners, it makes no
 * MediaStore entry first.
 */
package com.norrerix.videoeditor.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import java.io.File;

final class InstagramShareListener implements View.OnClickListener {
    final ShareActivity activity;

    InstagramShareListener(ShareActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ResolveInfo info = ShareActivity.findShareActivity(activity, activity, "com.instagram.android");

        if (info == null){
            activity.showDownloadDialog(activity.instagramUrl);
        } else if (activity.videoPath != null){
            Uri uri = Uri.fromFile(new File(activity.videoPath));
            ActivityInfo activityInfo = info.activityInfo;

            ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            // NEW_TASK starts the target in its own task, and the explicit component skips the
            // chooser.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            shareIntent.setComponent(name);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "SUBJECT_NAME");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            activity.startActivity(shareIntent);
    }
    }
}
