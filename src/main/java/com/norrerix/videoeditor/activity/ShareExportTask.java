/*
 * Builds the exporter for a ShareActivity from the intent's "date" extra and stores it in
 * activity.exporter. It then shows the export dialog or, on failure, a toast before finishing the
 * screen. Both paths register the finish listener. Any exception is printed and dropped.
 */
package com.norrerix.videoeditor.activity;

import android.widget.Toast;

import com.blueapp.appvideoeditor.R;
import com.example.videoeditordemo.MainActivity;

import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SerializeEditData;

/**
 * Runs the export once onCreate has returned. exportType 0 reads a MediaDatabase from the "date"
 * extra; any other value reads a SerializeEditData.
 */
final class ShareExportTask implements Runnable {
    final ShareActivity activity;

    ShareExportTask(ShareActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        try {
            // A "date" extra of the other class throws ClassCastException, which the catch prints,
            // leaving no exporter.
            if (activity.exportType == 0) {
                MediaDatabase data = (MediaDatabase) activity.getIntent()
                        .getSerializableExtra("date");
                activity.exporter = new MainActivity(activity, activity.exportType, data, null);
            } else {
                SerializeEditData data = (SerializeEditData) activity.getIntent()
                        .getSerializableExtra("date");
                activity.exporter = new MainActivity(activity, activity.exportType, null, data);
            }
            // exportSuccess is read right after construction; on failure the listener is still set
            // after finish.
            if (activity.exporter.exportSuccess) {
                activity.exporter.showExportDialog(activity);
            } else {
                Toast.makeText(activity.context,
                        activity.getResources().getString(R.string.vde_export_output_faild),
                        Toast.LENGTH_SHORT).show();
                activity.finish();
            }
            // The listener gets this task and reaches the activity through it.
            activity.exporter.setExportListener(new ExportFinishedListener(this));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    }
