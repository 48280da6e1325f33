/*
 * Receives the end of an export started through ShareExportTask and updates the share screen. It
 * stores the new path in videoPath, shows it in the text views, hands the file to
 * SingleFileScanner and sets MainActivity.exportFinished. It then uses three stored preferences to
 * decide whether to show the rating dialog.
 */
package com.norrerix.videoeditor.activity;

import android.content.SharedPreferences;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;
import com.norrerix.videoeditor.loader.SingleFileScanner;

import java.io.File;

final class ExportFinishedListener implements
    com.example.videoeditordemo.MainActivity.ExportListener
{
    final ShareExportTask exportTask;

    ExportFinishedListener(ShareExportTask exportTask)
    {
        this.exportTask = exportTask;
    }

    @Override
    public final void onFinished(String path) {
        exportTask.activity.videoPath = path;
        exportTask.activity.infoView.setText(exportTask.activity.getResources().getString(
                R.string.vde_share_info1_1));
        exportTask.activity.pathView.setText(exportTask.activity.getResources().getString(
                R.string.vde_share_info2)
                + path);
        new SingleFileScanner(exportTask.activity.context, new File(
                exportTask.activity.videoPath));
        MainActivity.exportFinished = true;
        final SharedPreferences settings = VideoEditorApplication
                .getDefaultPreferences();
        // Once "evaluate" is set, the prompt is skipped. In reminder mode the counter is raised
        // and committed on each export, and the dialog shows only from 5 on. After Later resets
        // the counter to 0, exports one to four return early and the fifth shows the dialog.
        // Without reminder mode, every export shows it.
        if (settings.getBoolean("evaluate", false) == false) {
            if (settings.getBoolean("evaluate_tiplater", false)) {
                int count = settings.getInt("evaluate_tiplater_count",
                        0);
                count = count + 1;
                settings.edit().putInt("evaluate_tiplater_count", count)
                        .commit();
                if (count < 5)
                    return;
            }
            ShareActivity.showEvaluateDialog(exportTask.activity);
        }
    }
}
