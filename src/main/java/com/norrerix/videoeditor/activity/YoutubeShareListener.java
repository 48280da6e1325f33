/*
 * Shares the current video with the YouTube app, or offers its store page when no matching share
 * activity exists. The click first inserts a MediaStore row for videoPath and keeps its Uri. On
 * API level 18 that Uri is replaced by one looked up by path, and a failed lookup ends the click.
 * The chosen Uri then goes directly to the matched activity.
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

final class YoutubeShareListener implements View.OnClickListener {
    final ShareActivity activity;

    YoutubeShareListener(ShareActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ContentValues content = new ContentValues(4);
        // DATE_ADDED is in seconds; for example, 2,300 ms becomes 2.
        content.put(MediaStore.Video.VideoColumns.DATE_ADDED,
                System.currentTimeMillis() / 1000);
        content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        Log.e("VideoEditor", "share path = " + activity.videoPath);
        content.put(MediaStore.Video.Media.DATA, activity.videoPath);
        ContentResolver resolver = activity.context.getContentResolver();

        Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                content);
        if (Build.VERSION.SDK_INT == 18) {
            String contentUri = ShareActivity.queryVideoUri(activity, activity.videoPath);

            if (contentUri == null)
                return;
            // The looked-up Uri is the content Uri plus "/" and the row id, as built by
            // queryVideoUri.
            uri = Uri.parse(contentUri);
        }
        // Matching is by substring of the package or activity name; null means no such app is
        // installed.
        ResolveInfo info = ShareActivity.findShareActivity(activity, activity, "com.google.android.youtube");

        if (info == null){
            activity.showDownloadDialog(activity.youtubeUrl);
        } else {
            ActivityInfo activityInfo = info.activityInfo;
            ComponentName name = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            // NEW_TASK runs the target in its own task, and the explicit component bypasses the
            // chooser.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            shareIntent.setComponent(name);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "SUBJECT_NAME");
            // Unlike FacebookShareListener and InstagramShareListener, this passes the MediaStore
            // content Uri rather than a file Uri.
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            activity.startActivity(shareIntent);
    }
    }
}
