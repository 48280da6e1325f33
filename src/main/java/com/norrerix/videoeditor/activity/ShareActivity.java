/*
 * Shows a video file's path with buttons to preview, delete, go back, or send it to another app.
 * onCreate reads the "path" and "exporttype" extras and wires each button to a listener in this
 * package. When an export type is given, it queues ShareExportTask; ExportFinishedListener later
 * sets videoPath from the export result. The listeners reach back into the package-private fields
 * (videoPath, context, packageManager, the text views). The static helpers here resolve share
 * targets, query MediaStore and show the rating dialog.
 */
package com.norrerix.videoeditor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ShareActivity extends Activity {

    /**
     * Overwritten by each onCreate, so it points at the most recently created screen;
     * MoreShareListener reads packageManager through it.
     */
    public static ShareActivity instance;
    /**
     * Package names that listMoreShareTargets compares against.
     */
    static String facebookPackage = "com.facebook.katana";
    static String youtubePackage = "com.google.android.youtube";
    /**
     * Store pages that showDownloadDialog opens when the matching share listener finds no
     * installed target.
     */
    String facebookUrl = "https://play.google.com/store/apps/details?id=com.facebook.katana";
    String instagramUrl = "https://play.google.com/store/apps/details?id=com.instagram.android";
    String youtubeUrl = "https://play.google.com/store/apps/details?id=com.google.android.youtube";
    private static String updateLabel = null;
    private static String sureLabel = null;
    private static String cancelLabel = null;
    private static String instagramPackage = "com.instagram.android";
    private LinearLayout facebookLayout;
    private LinearLayout instagramLayout;
    private LinearLayout youtubeLayout;
    private LinearLayout moreLayout;
    private Button backButton;
    private Button sharePreButton;
    private Button deleteButton;
    /**
     * Package-private so the listeners in this package can read and update them;
     * ExportFinishedListener rewrites pathView, infoView and videoPath.
     */
    TextView pathView;
    TextView infoView;
    /**
     * The file that the share and delete actions use; set from the "path" extra and replaced when
     * an export finishes.
     */
    String videoPath;
    Context context;
    /**
     * -1 means no export, so the export section is hidden and no ShareExportTask runs; any other
     * value parsed from the "exporttype" extra starts one.
     */
    int exportType = -1;
    /**
     * Set only by ShareExportTask; onDestroy calls onForeground on it when present.
     */
    com.example.videoeditordemo.MainActivity exporter;
    /**
     * Created on the main thread in onCreate, so posted tasks run there after onCreate returns.
     */
    private Handler handler;

    private MediaScanListener scanListener = null;
    /**
     * Directory that MediaScanListener walks on connect; it is pointed at subdirectories during
     * the walk and set back to null after each pass.
     */
    private File scanDir = null;
    private String mimeType = null;
    private MediaScannerConnection scanner = null;

    /**
     * Cached in onCreate; findShareTargets and listMoreShareTargets read it, so onCreate must have
     * run before they are called.
     */
    PackageManager packageManager;

    /**
     * Finds the video share target whose package or activity name contains the given name.
     */
    static ResolveInfo findShareActivity(ShareActivity activity, Context context, String appName) {
        // Matching is a substring test on the package or activity name, so the first resolver
        // entry containing appName wins. Returns null when nothing matches, and callers then offer
        // the download dialog instead.
        Intent ShareIntent = new Intent(Intent.ACTION_SEND);
        ShareIntent.setType("video/*");

        // Flags 0 lists every matching activity, not only those in the default category as the
        // other queries here do.
        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(ShareIntent, 0);
        listInstalledPackages(context);

        for (final ResolveInfo app : resInfo) {
            final ActivityInfo activityInfo = app.activityInfo;
            // For example, appName "com.google.android.youtube" matches that package and also any
            // package or activity name that contains it within a longer string.
            if (activityInfo.packageName.contains(appName) || activityInfo.name.contains(appName)) {
                return app;
            }
        }
        return null;
    }

    /**
     * Asks the user to rate the app, except in China.
     */
    static void showEvaluateDialog(ShareActivity activity) {
        // Any exception while building or showing the dialog is caught and ignored, so the caller
        // continues without a prompt.
        try {
            // A screen that is already finishing is also skipped.
            if (!Locale.getDefault().getCountry().equals("CN")
                    && !activity.isFinishing()) {
                final SharedPreferences settings = VideoEditorApplication
                        .getDefaultPreferences();
                final LayoutInflater inflater = (LayoutInflater) activity.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent because the dialog, not a view group, hosts the
                // view.
                final View inputView = inflater.inflate(R.layout.vde_dialog_evaluate,
                        null);
                final Dialog dialog = new Dialog(activity.context,
                        R.style.Transparent);
                dialog.setContentView(inputView);
                WindowManager.LayoutParams layoutParams = dialog.getWindow()
                        .getAttributes(); // 获取对话框当前的参数值
                // 0.7 dims the screen behind the dialog to 70 percent of full dimming.
                layoutParams.dimAmount = 0.7f;
                dialog.getWindow().setAttributes(layoutParams);
                // btn is reused for each lookup; each id must exist in vde_dialog_evaluate, or
                // setOnClickListener throws and the catch turns that into no dialog.
                Button btn = (Button) dialog
                        .findViewById(R.id.vde_bt_dialog_ok);
                // OK opens the store page and sets "evaluate". The first cancel button starts the
                // later reminder. The second sets "evaluate" so ExportFinishedListener stops showing
                // the prompt.
                btn.setOnClickListener(new RateAppListener(activity, settings, dialog));
                btn = (Button) dialog
                        .findViewById(R.id.vde_bt_dialog_cancel);
                btn.setOnClickListener(new RateLaterListener(activity, settings, dialog));
                btn = (Button) dialog
                        .findViewById(R.id.vde_bt_dialog_cancel2);
                btn.setOnClickListener(new RateNeverListener(activity, settings, dialog));
                dialog.show();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns the activities that accept a shared video.
     */
    static List<ResolveInfo> listMoreShareTargets(ShareActivity activity) {
        Intent ShareIntent = new Intent(Intent.ACTION_SEND);
        ShareIntent.setType("video/*");
        ShareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("")));
        // MATCH_DEFAULT_ONLY keeps only activities in the default category, which are the ones
        // startActivity can launch from an implicit intent.
        List<ResolveInfo> resInfo = activity.packageManager.queryIntentActivities(ShareIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        List<ResolveInfo> list = new ArrayList<ResolveInfo>();
        List<ResolveInfo> preinstInfo = activity.findShareTargets();
        Iterator<ResolveInfo> itr = resInfo.iterator();
        ResolveInfo resolveInfo;
        if (itr.hasNext()) {
            resolveInfo = itr.next();
            if (preinstInfo.size() > 0 && (!resolveInfo.activityInfo.packageName.equals(facebookPackage)) && !resolveInfo.activityInfo.packageName.equals(youtubePackage) && preinstInfo.get(0).activityInfo.packageName.equals(resolveInfo.activityInfo.packageName)) {
                list.add(resolveInfo);
            }
        } else {
            resInfo = list;
        }
        return resInfo;
    }

/**
 * Copies each installed package, as reported with flags 0, into a new list.
 */
private static List<PackageInfo> listInstalledPackages(Context context) {
    List<PackageInfo> installedPackages = new ArrayList<PackageInfo>();
    List<PackageInfo> packInfos = context.getPackageManager().getInstalledPackages(0);
    for (int i = 0; i < packInfos.size(); i++) {
        PackageInfo pInfo = packInfos.get(i);
        installedPackages.add(pInfo);
    }
    return installedPackages;
}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vde_share_activity);
        // context, instance and packageManager are set before any listener is attached, because
        // the listeners and static helpers read them.
        handler = new Handler();
        context = this;
        instance = this;
        packageManager = getPackageManager();
        // May be null when an export runs; ExportFinishedListener sets videoPath once the export
        // finishes.
        videoPath = getIntent().getStringExtra("path");
        String exportTypeStr = getIntent().getStringExtra("exporttype");
        // The extra is a string; Integer.valueOf throws NumberFormatException for a non-numeric
        // value, which ends onCreate.
        if (exportTypeStr != null) {
            exportType = Integer.valueOf(exportTypeStr);
        }
        infoView = (TextView) findViewById(R.id.vde_tx_share_info);
        backButton = (Button) findViewById(R.id.vde_bt_back);
        // Each listener receives this screen and works on its fields when clicked.
        backButton.setOnClickListener(new ShareBackListener(this));
        pathView = (TextView) findViewById(R.id.vde_sharepath);
        sharePreButton = ((Button) findViewById(R.id.vde_bt_share_pre));
        sharePreButton.setOnClickListener(new SharePreviewListener(this));

        updateLabel = getResources().getString(R.string.vde_sure_update);
        sureLabel = getResources().getString(R.string.vde_sure);
        cancelLabel = getResources().getString(R.string.vde_cancel);

        deleteButton = ((Button) findViewById(R.id.vde_bt_share_dele));
        deleteButton.setOnClickListener(new DeleteVideoListener(this));

        LinearLayout exView = (LinearLayout) findViewById(R.id.vde_ln_share_ex);
        // The task is posted, so it runs on the main thread only after onCreate, including the
        // listener setup below, has finished.
        if (exportType != -1) {
            handler.post(new ShareExportTask(this));
        } else {
            exView.setVisibility(View.GONE);
        }

        instagramLayout = (LinearLayout) findViewById(R.id.vde_ln_instagram);
        instagramLayout.setOnClickListener(new InstagramShareListener(this));

        youtubeLayout = (LinearLayout) findViewById(R.id.vde_ln_youtube);
        youtubeLayout.setOnClickListener(new YoutubeShareListener(this));

        facebookLayout = (LinearLayout) findViewById(R.id.vde_ln_facebook);
        facebookLayout.setOnClickListener(new FacebookShareListener(this));

        moreLayout = (LinearLayout) findViewById(R.id.vde_ln_more);
        moreLayout.setOnClickListener(new MoreShareListener(this));

    }

    @Override
    protected void onDestroy() {
        // Non-null only if ShareExportTask set it during this screen's life.
        if (exporter != null) {
            exporter.onForeground();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 媒体扫描完成监听器
     *
     */
    final class MediaScanListener implements MediaScannerConnection.MediaScannerConnectionClient {
        ShareActivity activity;

        @Override
        public void onMediaScannerConnected() {
            Log.e("---------", "media service connected");
            // Subdirectories reconnect the scanner, files are scanned directly.
            if (activity.scanDir != null && activity.scanDir.isDirectory()) {
                File[] fs = activity.scanDir.listFiles();
                if (fs != null) {
                    for (int i = 0; i < fs.length; i++) {
                        if (fs[i].isDirectory()) {
                            activity.scanDir = fs[i];
                            activity.scanner.connect();
                        } else {
                            activity.scanner.scanFile(fs[i].getAbsolutePath(),
                                    activity.mimeType);
                        }
                    }
                }
            }

            // scanDir and mimeType are cleared after the loop, so a later connect without new
            // values scans nothing.
            activity.scanDir = null;
            activity.mimeType = null;
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
                activity.scanner.disconnect();
        }
    }

    /**
     * Looks up the MediaStore id for a file path and returns the external video content Uri with
     * "/id" appended, e.g. id 42 gives the content Uri followed by "/42". serUri is a LIKE
     * pattern, so % and _ in a path act as wildcards. Returns null when no row matches.
     */
    public static String queryVideoUri(Context context, String serUri) {
        ContentResolver resolver = context.getContentResolver();
        String videoUriStr = null;
        // If the query or cursor access throws, the catch leaves videoUriStr null, and null is
        // returned unless the Uri was already built.
        try {
            Uri videoUri = MediaStore.Video.Media.getContentUri("external");
            String[] columnName = {
                MediaStore.Video.Media._ID
            };
            Cursor cursor;
            // serUri is passed as a bound argument, so the path needs no quoting.
            cursor = resolver.query(videoUri, columnName, MediaStore.Video.Media.DATA
                    + " LIKE ?",
                    new String[] {
                        serUri
                    }, null);
            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }
            int columnIndex = cursor.getColumnIndex(columnName[0]);
            Log.d("VideoEditor", "columnIndex=" + columnIndex);
            // When the LIKE pattern matches several files, the first row returned wins.
            long videoId = cursor.getLong(columnIndex);
            cursor.close();
            if (videoId != -1) {
                videoUriStr = videoUri.toString() + "/" + videoId;
            } else {
                videoUriStr = null;
            }
            Log.e("VideoEditor", "videoUriStr=" + videoUriStr);
        } catch (Exception e) {

        }
        return videoUriStr;
    }

    /**
     * Sends the video as a file Uri to exactly the component in resolveInfo. Any Throwable, such
     * as no matching activity or a null videoPath reaching the File constructor, is printed and
     * ignored, so the click just does nothing.
     */
    public final void shareTo(ResolveInfo resolveInfo) {
        try {
            Uri uri=Uri.fromFile(new File(videoPath));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, "");
            ComponentName cn = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            intent.setComponent(cn);
            startActivity(intent);
        } catch (final Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the video-send activities that belong to the same package as the first
     * message/rfc822 handler, in resolver order. For example, if that first handler's package has
     * two activities that accept video, both are returned. With no message/rfc822 handler, or none
     * of its activities taking video, the list is empty.
     */
    final List<ResolveInfo> findShareTargets() {
        Intent ShareIntent = new Intent(Intent.ACTION_SEND);
        ShareIntent.setType("message/rfc822");
        List<ResolveInfo> preinstInfo = packageManager.queryIntentActivities(ShareIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("video/*");
        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File("")));
        List<ResolveInfo> intentResInfo = packageManager.queryIntentActivities(i,
                PackageManager.MATCH_DEFAULT_ONLY);
        List<ResolveInfo> list = new ArrayList<ResolveInfo>();
        int index = 0;
        int preinstInfoSize = preinstInfo.size();
        int moreinstInfoSize = intentResInfo.size();
        if (preinstInfoSize > 0) {
            String packageName = preinstInfo.get(0).activityInfo.packageName;
            for (; index < moreinstInfoSize; index++) {

                ResolveInfo resolveInfo = intentResInfo.get(index);
                String resolvePackageName = resolveInfo.activityInfo.packageName;
                if (resolvePackageName.equals(packageName)) {
                    list.add(resolveInfo);
                }
            }
        }
return list;
    }

    /**
     * Asks whether to open url: Sure starts an ACTION_VIEW intent for it, and Cancel, which has a
     * null listener, only closes the dialog.
     */
    public final void showDownloadDialog(final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.vde_editor_text_dialog_title);
        builder.setMessage(R.string.vde_share_info6);
        builder.setPositiveButton(R.string.vde_sure,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.vde_cancel, null);
        builder.create();
        builder.show();
    }
}
