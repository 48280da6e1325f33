/*
 * Never button of the rating dialog: commits "evaluate" as true, which makes
 * ExportFinishedListener skip the prompt while the flag stays set, then closes the dialog without
 * opening the store.
 */
package com.norrerix.videoeditor.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

final class RateNeverListener implements View.OnClickListener {
    final ShareActivity activity;
    final SharedPreferences settings;
    final Dialog dialog;

    RateNeverListener(ShareActivity activity,
            SharedPreferences settings, Dialog dialog)
    {
        this.activity = activity;
        this.settings = settings;
        this.dialog = dialog;

    }

    @Override
    public final void onClick(View view) {
        settings.edit()
        .putBoolean("evaluate", true)
        .commit();
        dialog.dismiss();
    }

}
