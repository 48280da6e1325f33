/*
 * Opens the output in whichever app handles ACTION_VIEW for its media type.
 */
package com.norrerix.videoeditor.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Preview: getMediaType returning 0 opens videoPath as video, and any other value opens it as
 * audio.
 */
final class SharePreviewListener implements View.OnClickListener {
    final ShareActivity activity;

    SharePreviewListener(ShareActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        String type = VideoUtils.getMediaType(activity.videoPath) == 0 ? "video/*"
                : "audio/*";
        intent.setDataAndType(Uri.parse("file://" + activity.videoPath), type);
        activity.context.startActivity(intent);
    }

    }
