package com.norrerix.videoeditor.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

/**
 * Later button: turns on reminder mode and resets its counter to 0, so the prompt returns on the
 * fifth finished export (see ExportFinishedListener).
 */
final class RateLaterListener implements View.OnClickListener {
    final ShareActivity activity;
    final SharedPreferences settings;
    final Dialog dialog;

    RateLaterListener(ShareActivity activity,
            SharedPreferences settings, Dialog dialog)
    {
        this.activity = activity;
        this.settings = settings;
        this.dialog = dialog;

    }

    @Override
    public final void onClick(View view) {
        settings.edit()
        .putBoolean("evaluate_tiplater", true)
        .commit();
        settings.edit()
        .putInt("evaluate_tiplater_count", 0)
        .commit();
        dialog.dismiss();
    }
}
