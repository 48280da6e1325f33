/*
 * Click handler that asks for confirmation before a video is deleted and leaves the deletion
 * itself to DeleteConfirmListener.
 */
package com.norrerix.videoeditor.activity;

import android.app.AlertDialog;
import android.view.View;

import com.blueapp.appvideoeditor.R;

/**
 * Delete button: nothing is removed until the positive button is pressed; cancel only closes the
 * dialog.
 */
final class DeleteVideoListener implements View.OnClickListener {
    /**
     * DeleteConfirmListener reads the video path, context and finish call through this field.
     */
    final ShareActivity activity;

    DeleteVideoListener(ShareActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
        builder.setTitle(R.string.vde_sure_delete);
        builder.setMessage(R.string.vde_sure_delete_file);
        // The confirm listener gets this object rather than the activity, and reaches the activity
        // through it.
        builder.setPositiveButton(R.string.vde_sure,
                new DeleteConfirmListener(this));
        builder.setNegativeButton(R.string.vde_cancel,
                null);
        builder.create();
        builder.show();
    }

}
