package com.norrerix.videoeditor.activity;

import android.view.View;

/**
 * Back button; onDestroy then notifies the exporter if one exists.
 */
final class ShareActivity$7 implements View.OnClickListener {
    final ShareActivity activity;

    ShareActivity$7(ShareActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.finish();
    }

    }
