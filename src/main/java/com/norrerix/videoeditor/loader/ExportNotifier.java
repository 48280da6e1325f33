/*
 * Shows and updates an export progress notification built from a custom layout. show must run
 * first, because it stores the context, NotificationManager and Notification in the static fields
 * that updateProgress and cancel reuse. Each post uses the given id, so a later post with the same
 * id replaces the one shown.
 */
package com.norrerix.videoeditor.loader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.blueapp.appvideoeditor.R;

/**
 * 视频导出进度提示
 * 
 * @ClassName: ExportNotifier
 */
public final class ExportNotifier {
    /**
     * One Notification object is shared by all ids, so each call to show replaces the object that
     * updateProgress later edits.
     */
    private static NotificationManager manager;
    private static Notification notification;
    private static Context context;

    public static void cancel(int id) {
        manager.cancel(id);
    }

    public static void show(String title, int id, Context ctx) {
        context = ctx;
        manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        notification.icon = R.drawable.vde_main_title_save; // 设置icon
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        RemoteViews contentView = new RemoteViews(ctx.getPackageName(), R.layout.vde_export_notification_layout);
        // The bar runs from 0 to 100 and starts empty; false makes it a determinate bar.
        contentView.setProgressBar(R.id.vde_notification_progress, 100, 0, false);
        contentView.setTextViewText(R.id.vde_notification_textview,ctx.getResources().getString(R.string.vde_export_output_init));
        contentView.setTextViewText(R.id.vde_notification_app_name, title);
        notification.contentView = contentView;
        // Tapping the notification opens the class of the context passed to show, through a
        // launcher main intent that carries the id as app_id.
        Intent intent  = new Intent(context,ctx.getClass());
        intent.setData(Uri.parse("package:"));
         //设置程序的ID为特定的程序id
        intent.putExtra("app_id", id);
        intent.setAction(Intent.ACTION_MAIN);  
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // The id doubles as the request code, so each id gets its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras when show runs again.
        notification.contentIntent = PendingIntent.getActivity(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);  
        manager.notify(id, notification);
    }

    public static void updateProgress(String appName, int id, int progress) {
        // A fresh layout is built on each call, so the app name has to be set again.
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.vde_export_notification_layout);
        contentView.setProgressBar(R.id.vde_notification_progress, 100, progress, false);
        contentView.setTextViewText(R.id.vde_notification_app_name, appName);
        // 100 or more shows the success text and -1 the failure text; any other value shows the
        // percentage, so 42 draws the bar at 42 and the text 42%.
        if(progress>=100){
            contentView.setTextViewText(R.id.vde_notification_textview, context.getResources().getString(R.string.vde_export_output_success));
            notification.icon = R.drawable.vde_main_title_save;
        }else if(progress==-1){
            contentView.setTextViewText(R.id.vde_notification_textview, context.getResources().getString(R.string.vde_export_output_faild));
        }else{
            contentView.setTextViewText(R.id.vde_notification_textview, progress + "%");
        }
        notification.contentView = contentView;
        manager.notify(id, notification);
    }
}
