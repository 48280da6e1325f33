/*
 * Back button: finishes the share screen, after which ShareActivity.onDestroy calls onForeground
 * on any exporter.
 */
package com.norrerix.videoeditor.activity;

import android.view.View;

final class ShareBackListener implements View.OnClickListener {
    final ShareActivity activity;

    ShareBackListener(ShareActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.finish();
    }

    }
