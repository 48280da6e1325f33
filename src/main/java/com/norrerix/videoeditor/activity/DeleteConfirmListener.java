package com.norrerix.videoeditor.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.loader.SingleFileScanner;

import java.io.File;

/**
 * Confirmed delete: the file is removed if it still exists, the scanner is given the same path,
 * and the screen closes. A file that cannot be deleted is reported and the screen stays.
 */
final class DeleteConfirmListener implements android.content.DialogInterface.OnClickListener {
    final DeleteVideoListener deleteListener;

    DeleteConfirmListener(DeleteVideoListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        File file = new File(deleteListener.activity.videoPath);
        if (file.exists() && !file.delete()) {
            Toast.makeText(deleteListener.activity.context, R.string.vde_no_write, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(deleteListener.activity.context,
                deleteListener.activity.context.getResources().getString(R.string.vde_delete_ok),
                Toast.LENGTH_SHORT).show();
        new SingleFileScanner(deleteListener.activity, new File(deleteListener.activity.videoPath));
        deleteListener.activity.finish();
    }
}
