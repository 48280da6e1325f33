/*
 * Shares the current video with the Facebook app when it is installed, and otherwise offers its
 * store page. The click first registers the file in MediaStore. On API level 18 only, it then
 * checks that MediaStore can find the file by path. Finally it sends a file Uri straight to the
 * matched activity.
 */
package com.norrerix.videoeditor.activity;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import java.io.File;

final class FacebookShareListener implements View.OnClickListener {
    final ShareActivity activity;

    FacebookShareListener(ShareActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
            ContentValues content = new ContentValues(4);
            // DATE_ADDED takes seconds, so milliseconds are divided by 1000; for example, 5,500 ms
            // gives 5.
            content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
                    System.currentTimeMillis() / 1000);
            content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            Log.e("VideoEditor", "share path = " + activity.videoPath);
            content.put(MediaStore.Video.Media.DATA, activity.videoPath);
            ContentResolver resolver = activity.context.getContentResolver();

            resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    content);
            // On API 18, a path with no MediaStore row ends the click without sharing and without
            // any message.
            if (Build.VERSION.SDK_INT == 18) {
                String contentUri = ShareActivity.queryVideoUri(activity, activity.videoPath);

                if (contentUri == null)
                    return;
                Uri.parse(contentUri);
            }
            // A null result means no installed activity matched, so the store page is offered
            // instead.
            ResolveInfo info = ShareActivity.findShareActivity(activity, activity, "com.facebook.katana");

            if (info == null){
                activity.showDownloadDialog(activity.facebookUrl);
            } else {
                ActivityInfo activityInfo = info.activityInfo;
                // Naming the component sends the intent to that one activity instead of showing a
                // chooser.
                ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                // The stream is a file Uri built from videoPath, not the MediaStore row inserted
                // above.
                Uri uris =Uri.fromFile(new File(activity.videoPath));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("video/*");
                shareIntent.setComponent(name);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "");
                shareIntent.putExtra(Intent.EXTRA_STREAM,uris);
                activity.startActivity(shareIntent);
        }
        }
}
