/*
 * Exports an edited video project by driving a native ffmpeg library from a worker thread. A timer
 * polls native progress, and a handler on the constructing thread updates a dialog and an optional
 * notification. The constructor picks one of two routes: a clip pipeline (exportClips) that
 * renders each image clip to a JPEG and converts it, transcodes changed video clips, merges
 * several results and adds music as a last pass; or one native trim, split or merge job described
 * by a SerializeEditData. The worker, timer and UI share fields such as running, exportStage,
 * processedClipCount, runningInfo and exportSuccess, and they talk through handler messages: an
 * "errcode" string ends the export, 0 is a progress tick, 1 reports a failed native job, 2 reports
 * completion. Work starts inside the constructor, so showExportDialog must follow before the first
 * tick one second later. The listener then gets the output path, and a confirmed stop aborts
 * native work and deletes intermediate and output files.
 */
package com.example.videoeditordemo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;
import com.norrerix.videoeditor.activity.VideoUtils;
import com.norrerix.videoeditor.loader.ExportNotifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.xvideo.videoeditor.database.MediaClip;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.MediaLimits;
import org.xvideo.videoeditor.database.ProjectDatabase;
import org.xvideo.videoeditor.database.SerializeEditData;
import org.xvideo.videoeditor.database.SoundEntity;
import org.xvideo.videoeditor.database.TextEntity;

/**
 * Holds one export. Construct it on a thread with a Looper, usually the UI thread, because the
 * constructor creates the handler and starts the work at once.
 */
public class MainActivity {
    /**
     * Context for resources, toasts and the home-screen intent; the error path finishes this
     * activity, while a confirmed user stop finishes ownerActivity instead.
     */
    private Activity activity;
    /**
     * Created by showExportDialog; the error path and requestStop dismiss it without a null check,
     * so the dialog has to exist before any error or stop arrives.
     */
    private Dialog exportDialog;
    private ProgressBar progressBar = null;
    private TextView progressText;
    /**
     * Set when the user sends the export to the background; progress and cancel calls to
     * ExportNotifier are made only while it is true.
     */
    private boolean inBackground;
    private String fileName;
    /**
     * Stays -1 until the background button derives it from the media database's or the output
     * path's hash code.
     */
    private int notificationId = -1;
    /**
     * Workspace copy of the background music written by copyToTemp; exportClips repoints the sound
     * entity at it.
     */
    private String tempFilePath = null;

    private Button stopButton = null;
    /**
     * Activity passed to showExportDialog; finished when the user confirms a stop.
     */
    private Activity ownerActivity;
    /**
     * True for two seconds after a first stop request; a second request inside that window
     * performs the stop.
     */
    boolean exitPending;
    /**
     * Frame that image clips are drawn onto
     */
    private Bitmap canvasBitmap = null;
    /**
     * Worker run time in seconds from uptimeMillis taken before and after the work, e.g. 12500 ms
     * gives 12.5.
     */
    public double exportSeconds;
    public long exportStartTime;
    public long exportEndTime;

    /**
     * Gets the final output path on the handler's thread when completion is handled while polling
     * is still live.
     */
    public interface ExportListener {
        void onFinished(String path);
    }

    /**
     * Created in startExportThread; every UI change requested by the worker and the timer is
     * posted through it.
     */
    private Handler messageHandler;

    private Button backgroundButton = null;

    /**
     * Cleared by abortExport; exportClips checks it after each clip and before the music pass and
     * returns early when it is false.
     */
    public boolean running = true;
    /**
     * Native trim, split or merge job; exportClips also rebuilds it for a multi-clip merge, and
     * completion and stop read it by editType to find the output file.
     */
    private SerializeEditData editData = null;

    /**
     * 0 runs exportClips on the worker; any other value runs one nativeVideoTrimSplitMerging call
     * on editData. The constructor can switch it in either direction before the thread starts.
     */
    private int exportMode = 0;

    /**
     * 0 per-clip work, 1 merge, 2 music pass, 3 lone video; the progress handler picks the status
     * text from it and leaves the text unchanged for 3.
     */
    public int exportStage = 0;
    
    private TextView statusText = null;
    
    /**
     * Filled in the constructor with each entry of the vde_export_dialog_list string array.
     */
    List<String> dialogItems = new ArrayList<String>();
    String[] dialogOptions;
    ExportListener exportListener;
    /**
     * Set when completion is handled and passed to the listener.
     */
    String outputPath = null;
    /**
     * Clip list, frame size, music and volumes for the clip pipeline; stays null for a plain
     * native job.
     */
    private MediaDatabase mediaDatabase = null;
    /**
     * Becomes 1 once any video clip is processed in the clip loop and is passed to the merge as
     * MergeForceAccuracy.
     */
    private int forceAccuracy = 0;
    /**
     * Incremented before each clip's work, so the status reads e.g. 2/5 while the second of five
     * clips runs.
     */
    public int processedClipCount = 0;
    private int retryCount = 0;
    /**
     * Written by nativeGetTranscodingRunningInfo on the timer thread and read on the handler
     * thread; progress is element 1 times 100 over element 0.
     */
    private int[] runningInfo = new int[2];
    /**
     * Cleared by decode, render and text failures; an image clip is converted to video only while
     * it is still true.
     */
    public boolean exportSuccess = true;
    private TextView infoText = null;

    /**
     * Timer(true) runs its task on a daemon thread; once stopProgressTimer cancels it, it cannot
     * schedule again, so each instance polls for one export only.
     */
    private Timer progressTimer = new Timer(true);
    /**
     * Non-null only while progress polling is live; the completion message is acted on only in
     * that state.
     */
    private TimerTask progressTask = null;

    /**
     * Runs one ProjectDatabase job to the project's output path; used for a lone video, for each
     * changed video clip and for the final music pass.
     */
    public native String nativeVideoTranscodingAddBackGroundMusicAddSubtitleAddTrim(ProjectDatabase db);

    /**
     * Runs a trim, split or merge job described by a SerializeEditData; the worker treats a
     * nonzero return as failure in the plain native mode.
     */
    public native int nativeVideoTrimSplitMerging(SerializeEditData db);

    /**
     * Converts an image clip's rendered JPEG, at the project's temp path, into a video at the
     * project's output path.
     */
    public native String nativePicConvertVideoAddMusicAddSubtitle(ProjectDatabase db);

    /**
     * Stops the native job in progress; called only from abortExport.
     */
    public native void nativeAbortTranscoding();

    /**
     * Writes two progress counters into the given array; the timer calls it once a second.
     */
    public native void nativeGetTranscodingRunningInfo(int[] runningInfo);

    /**
     * Loads the native library, shapes the request and starts it. A clip-pipeline request in edit
     * mode 0 becomes a one-clip native trim of the first clip; a native merge request (editType 2)
     * becomes a clip pipeline over its input files; any other native job runs as given.
     */
    public MainActivity(Activity activity, int exportMode, MediaDatabase database,
            SerializeEditData data) {
        Log.e("VideoEditor", "Exporting");
        this.activity = activity;
        // CPU type 6 loads the ffmpegv6 build and everything else the ffmpeg build; exportClips
        // later shrinks the frame for type 6 as well.
        int cpuArchitecture = VideoUtils.getCpuArchitecture();
        if (6 == cpuArchitecture) {
            java.lang.System.loadLibrary("ffmpegv6");
        } else {
            java.lang.System.loadLibrary("ffmpeg");
        }
        this.exportSuccess = true;
        this.exportMode = exportMode;
        if (this.exportMode == 0) {
            mediaDatabase = database;
            // Edit mode 0 exports only the first clip, trimmed, through the native trim job
            // instead of the clip pipeline.
            if (mediaDatabase.getEditMode() == 0) {
                this.editData = new SerializeEditData();
                this.editData.editType = 0;
                this.editData.inputFileTotalNum = 1;
                this.editData.trimTotalNum = 1;
                this.editData.trimOnlyAudioOrNot = 0;
                MediaClip clip = mediaDatabase.getFirstClip();
                // Room for five trim segments, but trimTotalNum is 1, so only slot 0 is filled;
                // the duration is end minus start, e.g. 2000 and 9500 give 7500.
                int[] stimes = new int[5];
                stimes[0] = clip.getTrimStart();
                this.editData.trimStartTime = stimes;
                int[] dura = new int[5];
                dura[0] = clip.getTrimEnd() - clip.getTrimStart();
                this.editData.trimDuration = dura;
                this.editData.inputFilePath = new ArrayList<String>();
                this.editData.inputFilePath.add(clip.path);
                // The name is vid_ followed by month, day, hour, minute and second of the current
                // time, in the media database's output directory.
                String timeString = new SimpleDateFormat("MMddHHmmss")
                        .format(new java.util.Date());
                clip.outputFilePath = mediaDatabase.outputFilePath + "vid_"
                        + timeString + ".mp4";
                this.editData.trimFilePath = new ArrayList<String>();
                this.editData.trimFilePath.add(clip.outputFilePath);
                // Switched to 1 before startExportThread, so the worker runs the native trim
                // instead of exportClips.
                this.exportMode = 1;
            }
            startExportThread();
            dialogOptions = activity.getResources().getStringArray(R.array.vde_export_dialog_list);
            for (String dialogOption : dialogOptions) {
                dialogItems.add(dialogOption);
            }
        } else {
            this.editData = data;
            // A merge request is rebuilt as a media database so each input passes through
            // exportClips and is merged there at one frame size.
            if (this.editData.editType == 2) {
                String exportPath = VideoEditorApplication.getVideoDirectory();
                String workPath = VideoEditorApplication.getWorkspaceDirectory();
                File f = new File(exportPath);
                if (!f.exists()) {
                    f.mkdirs();
                }
                MediaDatabase mediaDatabase = new MediaDatabase(exportPath,
                        workPath);
                // Frame width is 480 on displays wider than 480 pixels, else 320; the height
                // follows the first file's aspect ratio.
                int screenWidth = activity.getWindowManager()
                        .getDefaultDisplay().getWidth();
                @SuppressWarnings("unused")
                int screenHeight = activity.getWindowManager()
                        .getDefaultDisplay().getHeight();
                int tempWidth = 0;
                if (screenWidth > 480) {
                    tempWidth = 480;
                } else {
                    tempWidth = 320;
                }
                boolean firstFile = true;
                for (String file : this.editData.inputFilePath) {
                    int realWandH[] = null;
                    if (firstFile == true) {
                        // Only the first file sets the frame size. Probe flag 0 keeps element 0 as
                        // width and element 1 as height, any other flag swaps them: a 1920x1080
                        // file on a wide display gives 480x270 with flag 0 and 480x853 otherwise.
                        realWandH = FfmpegApi
                                .getVideoRealWidthHeight(file);
                        if (realWandH[2] == 0) {
                            mediaDatabase.setSize(tempWidth,
                                    tempWidth * realWandH[1] / realWandH[0]);
                        } else {
                            mediaDatabase.setSize(tempWidth,
                                    tempWidth * realWandH[0] / realWandH[1]);
                        }
                        firstFile = false;
                    }
                    // Every input becomes a clip in the new database, in list order.
                    mediaDatabase.addClip(file);
                }
                this.mediaDatabase = mediaDatabase;
                // Merge flag set and mode switched to 0 so the worker runs exportClips on these
                // clips.
                this.mediaDatabase.setMergeFlag(1);
                this.exportMode = 0;
                startExportThread();
                dialogOptions = activity.getResources().getStringArray(R.array.vde_export_dialog_list);
                for (String dialogOption : dialogOptions) {
                    dialogItems.add(dialogOption);
                }
            } else {
                // Trim and split jobs, and any other editType, go straight to the native call.
                startExportThread();
                dialogOptions = activity.getResources().getStringArray(R.array.vde_export_dialog_list);
                for (String dialogOption : dialogOptions) {
                    dialogItems.add(dialogOption);
                }
            }
        }
    }

    /**
     * Worker-side clip pipeline. It fixes the frame size and copies the music, then either runs
     * one combined job for a lone video or processes each clip, merges when there are several and
     * adds music as a last pass. Each native step first stores its output as the export path, so
     * the background button and requestStop see the newest target.
     */
    private void exportClips() {
        this.exportStage = 0;
        int presetIndex = mediaDatabase.getSizePresetIndex();
        // A copy, so the writes below leave MediaLimits.SIZE_PRESETS as it is for later exports.
        int[] presetWidths = MediaLimits.SIZE_PRESETS[presetIndex].clone();
        // CPU type 6 overrides the preset by pixel count: a 640x480 (or 480x640) preset becomes
        // 360x480 and any other becomes 240x320.
        int cpuArchitecture = VideoUtils.readCpuArchitecture();
        if (6 == cpuArchitecture) {
            if (presetWidths[0] * presetWidths[1] == 640 * 480) {
                presetWidths[0] = 360;
                presetWidths[1] = 480;
            } else {
                presetWidths[0] = 240;
                presetWidths[1] = 320;
            }
        }
        // Portrait frames take element 0 as width and landscape frames element 1; the height keeps
        // the current aspect. On CPU type 6 with the 640x480 preset, 1280x720 becomes 480x270 and
        // 720x1280 becomes 360x640; square frames become 480x480.
        if (mediaDatabase.getHeight() > mediaDatabase.getWidth()) {
            int tw = presetWidths[0];
            int th = tw * mediaDatabase.getHeight() / mediaDatabase.getWidth();
            mediaDatabase.setSize(tw, th);
        } else if (mediaDatabase.getHeight() < mediaDatabase.getWidth()) {
            int tw = presetWidths[1];
            int th = tw * mediaDatabase.getHeight() / mediaDatabase.getWidth();
            mediaDatabase.setSize(tw, th);
        } else {
            mediaDatabase.setSize(480, 480);
        }
        // Created after the frame size is settled, so every image clip is rendered at the final
        // frame size.
        canvasBitmap = Bitmap.createBitmap(
                mediaDatabase.getWidth(), mediaDatabase.getHeight(),
                Bitmap.Config.ARGB_8888);
        mediaDatabase.setExportStatus(0);

        // The music file is copied into the workspace and the entity repointed at the copy before
        // any job reads it.
        SoundEntity vds = mediaDatabase.getSoundEntity();
        if (vds != null) {
            copyToTemp(vds.path);
            vds.path = tempFilePath;
        }
        // A lone video clip takes one native job that trims, filters and adds text and music
        // together; stage 3 leaves the status text as it is.
        if (mediaDatabase.getClipList().size() == 1
                && mediaDatabase.getFirstClip().mediaType == MediaLimits.TYPE_VIDEO) {
            this.exportStage = 3;
            ProjectDatabase db = buildTrimProject(mediaDatabase.getFirstClip());
            mediaDatabase.setExportPath(db.getOutputPath());
            nativeVideoTranscodingAddBackGroundMusicAddSubtitleAddTrim(db);
        } else {
            for (MediaClip clip : mediaDatabase.getClipList()) {
                // Counted before the work so the status shows the clip in progress.
                processedClipCount++;
                if (clip.mediaType == MediaLimits.TYPE_IMAGE) {
                    // Built before decoding because it sets clip.tempOutPath, where the rendered
                    // JPEG is written next.
                    ProjectDatabase db = buildClipProject(clip);
                    Bitmap bitmap = null;
                    bitmap = decodeSampledImage(clip.path);
                    // decodeSampledImage clears exportSuccess when it throws, so that case sends
                    // the out-of-memory message; a null result without an exception sends the SD
                    // error message.
                    if (bitmap == null) {
                        if (this.exportSuccess == false) {
                            sendErrorMessage(activity.getResources().getString(R.string.vde_export_outofmemory));
                            this.exportSuccess = false;
                        } else {
                            sendErrorMessage(activity.getResources().getString(R.string.vde_error_sd));
                            this.exportSuccess = false;
                        }
                    } else {
                        try {
                            int max_clip_window_width = mediaDatabase.getWidth();
                            int max_clip_window_height = mediaDatabase.getHeight();
                            int render_view_display_width = mediaDatabase.getWidth();
                            int render_view_display_height = mediaDatabase.getHeight();
                            int real_width = bitmap.getWidth();
                            int real_height = bitmap.getHeight();
                            // For a quarter or three-quarter turn the upright width and height are
                            // swapped before fitting.
                            if (clip.video_rotate == 1 || clip.video_rotate == 3) {
                                real_width = bitmap.getHeight();
                                real_height = bitmap.getWidth();
                            }
                            // Both ratios are height over width. An image relatively wider than
                            // the frame fills the width and a taller one fills the height, with
                            // the rest split equally into bars. A 1000x1000 image in a 480x270
                            // frame: 0.5625 < 1.0, so it is drawn 270x270 at x 105, y 0.
                            float ratio_w_h = (float) real_height
                                    / (float) real_width;
                            float ratio_w_h_max = (float) render_view_display_height
                                    / (float) render_view_display_width;
                            int final_display_width = 0;
                            int final_display_height = 0;
                            int offset_topleft_x = 0;
                            int offset_topleft_y = 0;
                            if (ratio_w_h_max >= ratio_w_h) {
                                final_display_width = render_view_display_width;
                                final_display_height = (int) (final_display_width * ratio_w_h);
                                offset_topleft_x = (max_clip_window_width - final_display_width) / 2;
                                offset_topleft_y = (max_clip_window_height - final_display_height) / 2;
                            } else {
                                final_display_height = render_view_display_height;
                                final_display_width = (int) (final_display_height / ratio_w_h);
                                offset_topleft_x = (max_clip_window_width
                                        - final_display_width) / 2;
                                offset_topleft_y = (max_clip_window_height - final_display_height) / 2;
                            }
                            // One factor for both axes: the displayed width over the upright
                            // width, e.g. 270 / 1000 = 0.27.
                            float scale_ = (float) final_display_width
                                    / (float) real_width;

                            // video_rotate 0, 1 and 2 map to 0, 90 and 180 degrees; any other
                            // value rotates 270 degrees.
                            int rotationDegrees = 0;
                            if (clip.video_rotate == 0) {
                                rotationDegrees = 0;
                            } else if (clip.video_rotate == 1) {
                                rotationDegrees = 90;
                            } else if (clip.video_rotate == 2) {
                                rotationDegrees = 180;
                            } else {
                                rotationDegrees = 270;
                            }

                            // Rotation comes before scaling, so the result is upright and already
                            // at the fitted size computed above.
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotationDegrees);
                            matrix.postScale(scale_, scale_);
                            Bitmap dstbmp = Bitmap.createBitmap(bitmap, 0, 0,
                                    bitmap.getWidth(), bitmap.getHeight(),
                                    matrix, true);
                            // Recreated at frame size if the shared canvas bitmap is missing or
                            // recycled.
                            if (canvasBitmap == null
                                    || canvasBitmap.isRecycled()) {
                                canvasBitmap = Bitmap.createBitmap(
                                        mediaDatabase.getWidth(),
                                        mediaDatabase.getHeight(),
                                        Bitmap.Config.ARGB_8888);
                            }
                            Canvas canvas1 = new Canvas(canvasBitmap);
                            // Filled black first, so bars around the image are black and nothing
                            // remains from the previous clip.
                            canvas1.drawColor(Color.BLACK);
                            canvas1.drawBitmap(dstbmp, offset_topleft_x,
                                    offset_topleft_y, new Paint());
                            // The JPEG goes to the temp path that
                            // nativePicConvertVideoAddMusicAddSubtitle reads; a failed save sends
                            // the unavailable-video message.
                            if (!VideoUtils.saveBitmapAsJpeg(canvasBitmap,clip.tempOutPath)) {
                                sendErrorMessage(activity.getResources().getString(R.string.vde_unvailable_video));
                                this.exportSuccess = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendErrorMessage(activity.getResources().getString(R.string.vde_export_outofmemory));
                            this.exportSuccess = false;
                        }
                    }
                    try {
                        // Conversion runs only when no failure was flagged; otherwise an error
                        // message has already been posted, and handling it aborts the export.
                        if (exportSuccess == true) {
                            mediaDatabase.setExportPath(db.getOutputPath());
                            nativePicConvertVideoAddMusicAddSubtitle(db);
                            Log.e("VIDEOEDIT", "processImage ok!");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any video clip in the list makes the later merge use forced accuracy.
                    forceAccuracy = 1;
                    ProjectDatabase db = buildClipProject(clip);
                    // An unchanged video clip is used as it is and needs no transcoding
                    if (db != null) {
                        mediaDatabase.setExportPath(db.getOutputPath());
                        nativeVideoTranscodingAddBackGroundMusicAddSubtitleAddTrim(db);
                    }
                }
                // An abort on the UI thread clears running; this check after each clip keeps
                // further clips from starting.
                if (running == false) {
                    return;
                }
            }
            // With several clips their outputs are merged natively into one file in the video
            // directory; stage 1 switches the status text.
            if (mediaDatabase.getClipList().size() > 1) {
                exportStage = 1;
                editData = new SerializeEditData();
                editData.editType = 2;
                editData.inputFileTotalNum = 0;
                editData.mergeTotalNum = 0;
                editData.inputFilePath = new ArrayList<String>();
                for (MediaClip clip : mediaDatabase.getClipList()) {
                    // Clip outputs in clip order; an untouched video's output is its source path.
                    editData.inputFilePath.add(clip.outputFilePath);
                    editData.inputFileTotalNum++;
                    editData.mergeTotalNum++;
                }
                String timeString = new SimpleDateFormat("MMddHHmmss")
                        .format(new java.util.Date());
                File f = new File(VideoEditorApplication.getVideoDirectory());
                if (!f.exists()) {
                    f.mkdirs();
                }
                String outPutFile = f + "/vid_" + timeString + ".mp4";
                editData.mergeOutputFilePath = new ArrayList<String>();
                editData.mergeOutputFilePath.add(outPutFile);
                editData.MergeVideoSizePreset = 1;

                // Merge size is rounded down to a multiple of 8, e.g. 270 becomes 264 and 480
                // stays 480.
                editData.MergeVideoWidth = mediaDatabase.getWidth() - (mediaDatabase.getWidth() % 8);
                editData.MergeVideoHeight = mediaDatabase.getHeight() - (mediaDatabase.getHeight() % 8);

                editData.MergeForceAccuracy = forceAccuracy;
                editData.mergeTmpFilePath = new ArrayList<String>();
                int index = 0;
                for (MediaClip clip : mediaDatabase.getClipList()) {
                    // One transport-stream temp file per clip in the workspace: input0.ts,
                    // input1.ts and so on.
                    String outFile = VideoEditorApplication.getWorkspaceDirectory() + "input" + index + ".ts";
                    index++;
                    editData.mergeTmpFilePath.add(outFile);
                }
                // Blocking native merge; its return value is not checked in this path.
                nativeVideoTrimSplitMerging(editData);
                Log.e("VIDEOEDIT", "____________Merge Clips complete!");
                mediaDatabase.setExportPath(editData.mergeOutputFilePath.get(0));
            } else {
                // A single clip reaching here is not a video, since a lone video took the first
                // branch, so its converted output is the export.
                MediaClip clip = mediaDatabase.getClipList().get(0);
                mediaDatabase.setExportPath(clip.outputFilePath);
            }
            if (running == false) {
                return;
            }
            // Music is added as a separate final pass over the merged or single output; stage 2
            // switches the status text.
            if (vds != null) {
                exportStage = 2;
                ProjectDatabase db = buildMusicProject(mediaDatabase.getExportPath(), vds);
                // Keeps the ratio finite, as buildTrimProject does.
                if (mediaDatabase.f_video == 0) {
                    mediaDatabase.f_video = 0.001f;
                }
                // Music volume relative to video: f_music 0.5 over f_video 1.0 gives 0.5; with
                // f_video 0 turned into 0.001 above, 0.5 gives 500.
                db.mProjdata.BackgroundMusicVolume = mediaDatabase.f_music/ mediaDatabase.f_video;
                Log.e("vid", "添加配乐="+db.mProjdata.BackgroundMusicVolume);
                mediaDatabase.setExportPath(db.getOutputPath());
                nativeVideoTranscodingAddBackGroundMusicAddSubtitleAddTrim(db);
            }
            Log.e("VIDEOEDIT", "startExportImageVideo ok!");
        }
    }

    /**
     * Builds the job that lays the background music over an already built video at frame size,
     * with the entity's range, duration and looping and the database's volume pair.
     */
    private ProjectDatabase buildMusicProject(String input,
            SoundEntity vds) {
        String exportPath = VideoEditorApplication.getVideoDirectory();
        String workPath = VideoEditorApplication.getWorkspaceDirectory();
        File f = new File(exportPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        File f2 = new File(workPath);
        if (!f2.exists()) {
            f2.mkdirs();
        }
        ProjectDatabase db = new ProjectDatabase(input, exportPath, workPath);
        db.setOutputSize(mediaDatabase.getWidth(), mediaDatabase
                .getHeight());
        db.prepare();
        db.setBackgroundMusic(vds.path, vds.start_time, vds.end_time,
                vds.duration, vds.isLoop);
        // Audio mixing stays 1 only if every video clip has mixing on; image clips are skipped, so
        // a list without video clips keeps 1.
        int allAudioMixing = 1;
        for (MediaClip c : mediaDatabase.getClipList()) {
            if (c.mediaType == MediaLimits.TYPE_VIDEO
                    && c.isAudioMixing == 0) {
                allAudioMixing = 0;
            }
        }
        db.mProjdata.isAudioMixing = allAudioMixing;
        db.setVolumes(mediaDatabase.getVideoVolume(),
                mediaDatabase.getMusicVolume());
        db.applyMusicSettings();
        return db;
    }

    /**
     * Builds the per-clip project. Returns null for a video clip that needs no work: no filter, no
     * text, no rotation, no trim and already at frame size. That clip's outputFilePath is then its
     * source path.
     */
    private ProjectDatabase buildClipProject(MediaClip clip) {
        String exportPath = VideoEditorApplication.getVideoDirectory();
        String workPath = VideoEditorApplication.getWorkspaceDirectory();
        File f = new File(exportPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        File f2 = new File(workPath);
        if (!f2.exists()) {
            f2.mkdirs();
        }
        ProjectDatabase db = null;
        // Unchanged means no filter, no text list, no rotation, no trim range (start and end both
        // 0) and exactly the frame size.
        if (clip.mediaType == MediaLimits.TYPE_VIDEO
                && clip.getFilterId() == 0
                && clip.getTextList() == null
                && clip.video_rotate == 0
                && clip.startTime == 0 && clip.endTime == 0
                && clip.video_w == mediaDatabase.getWidth()
                && clip.video_h == mediaDatabase.getHeight()) {
            clip.outputFilePath = clip.path;
        } else {
            db = new ProjectDatabase(clip.path, exportPath, workPath);
            // A video runs its full duration with the start and end times as trim; an image with a
            // range lasts end minus start, e.g. 1000 and 4000 give 3000.
            db.mProjdata.OuputDuration = clip.duration;
            db.mProjdata.videoStartTime = clip.startTime;
            db.mProjdata.videoEndTime = clip.endTime;
            if (clip.mediaType == MediaLimits.TYPE_IMAGE
                    && (clip.startTime != 0 || clip.endTime != 0)) {
                db.mProjdata.OuputDuration = clip.endTime
                        - clip.startTime;
            }
            db.setOutputSize(mediaDatabase.getWidth(), mediaDatabase.getHeight());
            // An image's rendered JPEG is already frame-sized and upright, so its input is the
            // frame size with rotation 0.
            if (clip.mediaType == MediaLimits.TYPE_IMAGE) {
                db.setInputSize(mediaDatabase.getWidth(), mediaDatabase.getHeight());
                db.setRotation(0);
                int exiftype = 0;
                // With no stored real size the EXIF orientation is read and mapped to the clip's
                // rotation code; on an I/O error the code stays 0.
                if (clip.getRealWidth() == 0) {
                    try {
                        ExifInterface exif = new ExifInterface(clip.path);
                        exiftype = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                        exiftype = VideoUtils
                                .exifOrientationToType(exiftype);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    clip.setRotation(exiftype);
                }
            } else {
                // Videos without a stored real size are probed once: flag 0 stores element 0 by
                // element 1, any other flag stores them swapped, and the flag becomes the clip's
                // rotation used by the job.
                if (clip.getRealWidth() == 0) {
                    int realWandH[] = null;
                    realWandH = FfmpegApi
                            .getVideoRealWidthHeight(clip.path);
                    if (realWandH[2] == 0) {
                        clip.setRealSize(realWandH[0], realWandH[1]);
                    } else {
                        clip.setRealSize(realWandH[1], realWandH[0]);
                    }
                    clip.setRotation(realWandH[2]);
                }
                db.setInputSize(clip.getRealWidth(), clip.getRealHeight());
                db.setRotation(clip.getRotation());
            }
            // Every clip job gets test.aac in the workspace as its empty-audio file.
            db.mProjdata.emptyAudioPath = workPath + "test.aac";
            db.setFilterId(clip.getFilterId());
            // Per-clip jobs always rotate to upright, keep the aspect ratio and use effect mode 0.
            db.mProjdata.VideoRotateToZero = 1;
            db.mProjdata.MaintainAspectRatio = 1;
            db.mProjdata.Fx_mode = 0;
            ArrayList<TextEntity> list = clip.getTextList();
            if (list != null) {
                try {
                    for (TextEntity item : list) {
                        // Texts on an image target the frame-sized upright JPEG, so their video
                        // size is the output size and their rotation 0.
                        if (clip.mediaType == MediaLimits.TYPE_IMAGE) {
                            item.video_width = (db.getOutputWidth());
                            item.video_height = (db.getOutputHeight());
                            item.rotate = 0;
                        }
                        db.addText(item);
                    }
                    // Runs once all texts are added, because it reads the project's whole text
                    // list and crops every text PNG to one shared box.
                    applyTextOverlays(db);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Paths are read after prepare: exportClips writes an image's JPEG to tempOutPath, and
            // the merge or single-clip export uses outputFilePath.
            db.prepare();
            clip.tempOutPath = db.getTempPath();
            Log.e("VIDEOEDITOR", "________image temp path:"
                    + clip.tempOutPath);
            clip.outputFilePath = db.getOutputPath();
        }
        return db;
    }

    /**
     * Builds the one job for a lone video: trim, filter, text and, when present, music together.
     * It uses the clip's stored real size and its own output size rather than the frame size, and
     * because music is added here, exportClips runs no separate music pass for this case.
     */
    private ProjectDatabase buildTrimProject(MediaClip clip) {
        String exportPath = VideoEditorApplication.getVideoDirectory();
        String workPath = VideoEditorApplication.getWorkspaceDirectory();
        File f = new File(exportPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        File f2 = new File(workPath);
        if (!f2.exists()) {
            f2.mkdirs();
        }
        ProjectDatabase db = new ProjectDatabase(clip.path, exportPath, workPath);
        db.mProjdata.OuputDuration = clip.duration;
        db.mProjdata.videoStartTime = clip.startTime;
        db.mProjdata.videoEndTime = clip.endTime;
        db.setInputSize(clip.getRealWidth(), clip.getRealHeight());
        db.setRotation(clip.getRotation());
        db.setOutputSize(clip.getOutputWidth(), clip.getOutputHeight());
        db.mProjdata.emptyAudioPath = workPath + "test.aac";
        db.setFilterId(clip.getFilterId());
        ArrayList<TextEntity> list = clip.getTextList();
        if (list != null) {
            try {
                for (TextEntity item : list) {
                    db.addText(item);
                }
                applyTextOverlays(db);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        SoundEntity vds = mediaDatabase.getSoundEntity();
        if (vds != null) {
            db.setBackgroundMusic(vds.path, vds.start_time, vds.end_time,
                    vds.duration, vds.isLoop);
            // f_video 0 becomes 0.001 to keep the ratio finite; the change stays on the database.
            if (mediaDatabase.f_video == 0) {
                mediaDatabase.f_video = 0.001f;
            }
            db.mProjdata.BackgroundMusicVolume = mediaDatabase.f_music
                    / mediaDatabase.f_video;
            // Same mixing rule as buildMusicProject: 1 only if no video clip has mixing off.
            int allAudioMixing = 1;
            for (MediaClip c : mediaDatabase.getClipList()) {
                if (c.mediaType == MediaLimits.TYPE_VIDEO
                        && c.isAudioMixing == 0) {
                    allAudioMixing = 0;
                }
            }
            db.mProjdata.isAudioMixing = allAudioMixing;
            db.setVolumes(mediaDatabase.getVideoVolume(), mediaDatabase.getMusicVolume());
            db.applyMusicSettings();
        }
        db.prepare();
        clip.tempOutPath = db.getTempPath();
        clip.outputFilePath = db.getOutputPath();
        return db;
    }

    /**
     * Copies filePath to temp.<extension> in the workspace, 4096 bytes at a time, and sets
     * tempFilePath to the copy; every path returns true.
     */
    private boolean copyToTemp(String filePath) {
        int byteread = 0;
        String exportPath = VideoEditorApplication.getVideoDirectory();
        String workPath = VideoEditorApplication.getWorkspaceDirectory();
        File f = new File(exportPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        File f2 = new File(workPath);
        if (!f2.exists()) {
            f2.mkdirs();
        }
        // Without an extension tempFilePath is not set here and keeps any earlier value.
        String temp = VideoUtils.getFileExtension(filePath);
        if (temp != null) {
            tempFilePath = workPath + "temp." + temp;
        }
        FileInputStream inStream = null;
        FileOutputStream fs = null;
        try {
            int bytesum = 0;

            File oldfile = new File(filePath);
            if (oldfile.exists()) {
                inStream = new FileInputStream(filePath);
                fs = new FileOutputStream(tempFilePath);
                byte[] buffer = new byte[4096];
                // read returns -1 at end of file; each chunk is written as read, and the running
                // byte total is printed.
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread;
                    System.out.println(bytesum);
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs = null;
                return true;
            }
        } catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Decodes an image with a sample size picked from its EXIF width and height; returns null and
     * clears exportSuccess if anything throws.
     */
    private Bitmap decodeSampledImage(String imageName) {

        Bitmap bitmap = null;
        try {
            ExifInterface exif = new ExifInterface(imageName);
            int exiftype = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Missing EXIF sizes read as 0, which lands in the smallest bucket.
            int width = exif.getAttributeInt(
                    ExifInterface.TAG_IMAGE_WIDTH,
                    0);
            int height = exif.getAttributeInt(
                    ExifInterface.TAG_IMAGE_LENGTH, 0);

            File file = new File(imageName);
            FileInputStream fis = new FileInputStream(file);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // Up to 640x480 pixels (307200) samples by 2, up to 960x810 (777600) by 1, larger by
            // 3: 800x600 = 480000 samples by 1, 4000x3000 = 12000000 by 3.
            if (width * height <= 960 * 810) {
                if (width * height <= 640 * 480) {
                    options.inSampleSize = 2;
                } else {
                    options.inSampleSize = 1;
                }
            } else {
                options.inSampleSize = 3;
            }
            bitmap = BitmapFactory.decodeStream(fis, null, options);
        } catch (Exception e) {
            this.exportSuccess = false;

            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * A message carrying an errcode string makes the handler show it, stop polling, abort the
     * export, dismiss the dialog and finish activity; it can be sent from any thread.
     */
    private void sendErrorMessage(String error) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("errcode", error);
        message.setData(bundle);
        messageHandler.sendMessage(message);
    }

    /**
     * Rewrites every text PNG of the project in four passes: check display sizes, redraw each text
     * scaled and rotated on a frame-sized canvas, find the box holding all texts, and crop every
     * PNG to that box, storing its corner in offset_topleft_x and offset_topleft_y. It then writes
     * a blank 8x8 background image and a blank box-sized text image. It sets exportSuccess true at
     * the start; each failure clears it and posts an error.
     */
    private void applyTextOverlays(ProjectDatabase db) throws IOException {
        ArrayList<TextEntity> list = db.getTextList();
        this.exportSuccess = true;
        if (list != null && list.size() > 0) {

            for (TextEntity item : list) {
                Log.e("VIDEOEDIT", "RecreateTextImage textinfo, title:"
                        + item.title + "fontSize:" + item.size
                        + ",start-end:" + item.start_time + "-"
                        + item.end_time);
                // The later scale computations divide by the display size, so a zero width or
                // height is rejected before any file is touched.
                if (item.display_width == 0 || item.displaye_height == 0) {
                    sendErrorMessage(activity.getResources().getString(R.string.vde_export_info2) + "0,0,0,0");
                    this.exportSuccess = false;
                    return;
                }
                Log.e("VIDEOEDIT", "textpng path:" + item.png_path);
            }

            for (TextEntity item : list) {
                File file = new File(item.png_path);
                FileInputStream fis = new FileInputStream(file);
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                if (bitmap == null) {
                    sendErrorMessage(activity.getResources().getString(R.string.vde_export_outofmemory));
                    this.exportSuccess = false;
                    return;
                }
                float ratio_x = item.ratio_x * 1.0f;
                int display_width = item.display_width * 1;
                float ratio_y = item.ratio_y * 1.0f;
                int displaye_height = item.displaye_height * 1;
                Bitmap finalbitmap = null;
                Bitmap dstbmp = null;
                Matrix matrix = new Matrix();
                // Uniform scale from display to video pixels taken from the widths alone, e.g. 480
                // / 240 = 2 doubles the text bitmap.
                float zoom_x = (float) item.video_width
                        / (float) item.display_width;
                float zoom_y = (float) item.video_height
                        / (float) item.displaye_height;
                float zoom_r = zoom_x;

                matrix.postScale(zoom_r, zoom_r);
                // rotate 0: the canvas is video_width by video_height and the text is drawn at
                // ratio_x and ratio_y of it; 480x270 with 0.25 and 0.5 gives 120, 135.
                if (item.rotate == 0) {
                    try {
                        int dst_w = item.video_width;
                        int dst_h = item.video_height;
                        finalbitmap = null;
                        finalbitmap = Bitmap.createBitmap(dst_w, dst_h,
                                Bitmap.Config.ARGB_8888);
                        dstbmp = Bitmap.createBitmap(bitmap, 0, 0,
                                bitmap.getWidth(), bitmap.getHeight(),
                                matrix, true);
                        Canvas canvas = new Canvas(finalbitmap);
                        int offset_topleft_x = (int) (item.video_width * item.ratio_x);
                        int offset_topleft_y = (int) (item.video_height * item.ratio_y);
                        canvas.drawBitmap(dstbmp, offset_topleft_x,
                                offset_topleft_y, null);
                    } catch (Throwable Ex) {
                        sendErrorMessage(activity.getResources().getString(R.string.vde_export_outofmemory));
                        this.exportSuccess = false;
                        Ex.printStackTrace();
                    }
                } else if (item.rotate == 1) {
                    matrix.postRotate(270);
                    try {
                        int dst_w = item.video_height;
                        int dst_h = item.video_width;
                        finalbitmap = null;
                        finalbitmap = Bitmap.createBitmap(dst_w, dst_h,
                                Bitmap.Config.ARGB_8888);
                        dstbmp = Bitmap.createBitmap(bitmap, 0, 0,
                                bitmap.getWidth(), bitmap.getHeight(),
                                matrix, true);
                        Canvas canvas = new Canvas(finalbitmap);
                        int offset_topleft_x = (int) (item.video_width * item.ratio_x);
                        int offset_topleft_y = (int) (item.video_height * item.ratio_y);
                        int offset_x = offset_topleft_y;
                        int offset_y = offset_topleft_x;
                        int oriw = dstbmp.getWidth();
                        int orih = dstbmp.getHeight();
                        int offset_topleft_y_withrotate = item.video_width
                                - offset_y - orih;
                        canvas.drawBitmap(dstbmp, offset_x,
                                offset_topleft_y_withrotate, null);
                    } catch (Throwable Ex) {
                        sendErrorMessage(activity.getResources().getString(R.string.vde_export_outofmemory));
                        this.exportSuccess = false;
                        Ex.printStackTrace();
                    }
                } else {
                    matrix.postRotate(90);
                    dstbmp = Bitmap.createBitmap(bitmap, 0, 0,
                            bitmap.getWidth(), bitmap.getHeight(), matrix,
                            true);
                    try {
                        int dst_w = item.video_height;
                        int dst_h = item.video_width;
                        finalbitmap = null;
                        finalbitmap = Bitmap.createBitmap(dst_w, dst_h,
                                Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(finalbitmap);
                        int offset_topleft_x = (int) (item.video_width * item.ratio_x);
                        int offset_topleft_y = (int) (item.video_height * item.ratio_y);
                        int offset_x = offset_topleft_y;
                        int offset_y = offset_topleft_x;
                        int oriw = dstbmp.getWidth();
                        int orih = dstbmp.getHeight();
                        int offset_topleft_x_withrotate = item.video_height
                                - offset_x - oriw;
                        canvas.drawBitmap(dstbmp, offset_topleft_x_withrotate,
                                offset_y, null);
                    } catch (Throwable Ex) {
                        sendErrorMessage(activity.getResources().getString(R.string.vde_export_outofmemory));
                        this.exportSuccess = false;
                        Ex.printStackTrace();
                    }
                }
                fis.close();
                // A failure above has already sent its error message.
                if (this.exportSuccess == false) {
                    return;
                }
                // The source PNG is replaced in place by the frame-sized drawing, so the later
                // passes read the redrawn file.
                if (file.exists()) {
                    file.delete();
                }
                File file_new = new File(item.png_path);
                FileOutputStream fos = new FileOutputStream(file_new);
                Log.e("OPENGL", "fos created ");
                finalbitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                bitmap.recycle();
                finalbitmap.recycle();
                dstbmp.recycle();
            }
            // Union box of all texts in canvas coordinates: smallest left and top, largest right
            // and bottom, with width and height measured from the smallest corner.
            int max_clip_window_width = 0;
            int max_clip_window_height = 0;

            int min_offset_topleft_x = 0;
            int min_offset_topleft_y = 0;

            int item_index = 0;
            int right = 0;
            int bottom = 0;
            for (TextEntity item : list) {

                int offset_x = item.offset_x;
                int offset_y = item.offset_y;
                Log.e("OPENGL", "item.rotate = " + item.rotate);
                if (item.rotate == 0) {
                    int offset_topleft_x = offset_x;
                    int offset_topleft_y = offset_y;
                    float ratio_x = item.ratio_x;
                    float ratio_y = item.ratio_y;
                    int text_width = item.text_width;
                    int text_heigh = item.text_height;
                    Log.e("OPENGL", "item.text_height=" + item.text_height
                            + "text_height=" + text_heigh);
                    int window_w = item.video_width;
                    int displayw = item.display_width;
                    int window_h = item.screen_height;
                    int displayh = item.displaye_height;
                    int bitmap_o_w = item.video_width;
                    int dstw = item.displaye_height;
                    // Unrotated edges: left and top come from the ratios, right and bottom add the
                    // text size scaled from display to video. Text 100x20 at 120, 135 with equal
                    // display and video sizes ends at 220, 155; a second text from 50, 200 to 150,
                    // 220 widens the box to corner 50, 135 and size 170x85.
                    int new_offset_topleft_x = (int) (item.video_width * item.ratio_x);
                    int new_offset_topleft_y = (int) (item.video_height * item.ratio_y);
                    int item_right = new_offset_topleft_x
                            + item.text_width
                            * item.video_width
                            / item.display_width;
                    int item_bottom = new_offset_topleft_y
                            + text_heigh
                            * item.video_height
                            / item.displaye_height;
                    if (item_index == 0) {
                        max_clip_window_width = item_right - new_offset_topleft_x;
                        max_clip_window_height = item_bottom - new_offset_topleft_y;
                        bottom = item_bottom;
                        right = item_right;
                        min_offset_topleft_y = new_offset_topleft_y;
                        min_offset_topleft_x = new_offset_topleft_x;
                    } else {
                        if (new_offset_topleft_x < min_offset_topleft_x) {
                            min_offset_topleft_x = new_offset_topleft_x;
                        }
                        if (new_offset_topleft_y < min_offset_topleft_y) {
                            min_offset_topleft_y = new_offset_topleft_y;
                        }
                        if (item_right > right) {
                            right = item_right;
                        }
                        if (item_bottom > bottom) {
                            bottom = item_bottom;
                        }
                        max_clip_window_width = right - min_offset_topleft_x;
                        max_clip_window_height = bottom - min_offset_topleft_y;
                    }
                } else if (item.rotate == 1) {
                    int offset_topleft_x = offset_x;
                    int offset_topleft_y = offset_y;
                    float ratio_x = item.ratio_x;
                    float ratio_y = item.ratio_y;
                    int text_width = item.text_width;
                    int text_heigh = item.text_height;
                    Log.e("OPENGL", "item.text_height=" + item.text_height
                            + "text_height=" + text_heigh);
                    int window_w = item.video_width;
                    int displayw = item.display_width;
                    int window_h = item.screen_height;
                    int displayh = item.displaye_height;
                    int bitmap_o_w = item.video_width;
                    int dstw = item.displaye_height;
                    int new_offset_topleft_x = (int) (item.video_width * item.ratio_x);
                    int new_offset_topleft_y = (int) (item.video_height * item.ratio_y);
                    int item_right = new_offset_topleft_x
                            + text_width
                            * item.video_width
                            / item.display_width;
                    int item_bottom = new_offset_topleft_y
                            + text_heigh
                            * item.video_height
                            / item.displaye_height;
                    // rotate 1 maps the unrotated box into the 270-degree canvas: x runs from top
                    // to bottom, and y from video_width minus right to video_width minus left.
                    if (item_index == 0) {
                        bottom = item.video_width - new_offset_topleft_x;
                        min_offset_topleft_y = item.video_width - item_right;
                        max_clip_window_width = item_bottom - new_offset_topleft_y;
                        max_clip_window_height = bottom - min_offset_topleft_y;
                        right = item_bottom;
                        min_offset_topleft_x = new_offset_topleft_y;
                    } else {
                        if (new_offset_topleft_y < min_offset_topleft_x) {
                            min_offset_topleft_x = new_offset_topleft_y;
                        }
                        if (item.video_width - new_offset_topleft_x > bottom) {
                            bottom = item.video_width
                                    - new_offset_topleft_x;
                        }
                        if (item_bottom > right) {
                            right = item_bottom;
                        }
                        if (item.video_width - item_right < min_offset_topleft_y) {
                            min_offset_topleft_y = item.video_width
                                    - item_right;
                        }
                        max_clip_window_width = right - min_offset_topleft_x;
                        max_clip_window_height = bottom - min_offset_topleft_y;
                    }
                } else if (item.rotate == 2) {
                    int offset_topleft_x = offset_x;
                    int offset_topleft_y = offset_y;
                    float ratio_x = item.ratio_x;
                    float ratio_y = item.ratio_y;
                    int text_width = item.text_width;
                    int text_heigh = item.text_height;
                    Log.e("OPENGL", "item.text_height=" + item.text_height
                            + "text_height=" + text_heigh);
                    int window_w = item.video_width;
                    int displayw = item.display_width;
                    int window_h = item.screen_height;
                    int displayh = item.displaye_height;
                    int bitmap_o_w = item.video_height;
                    int dstw = item.displaye_height;
                    int new_offset_topleft_x = (int) (item.video_width * item.ratio_x);
                    int new_offset_topleft_y = (int) (item.video_height * item.ratio_y);
                    int item_right = new_offset_topleft_x
                            + text_width
                            * item.video_width
                            / item.display_width;
                    int item_bottom = new_offset_topleft_y
                            + text_heigh
                            * item.video_height
                            / item.displaye_height;
                    // rotate 2 maps the box into the 90-degree canvas: x runs from video_height
                    // minus bottom to video_height minus top, and y from left to right.
                    if (item_index == 0) {
                        min_offset_topleft_x = item.video_height
                                - item_bottom;
                        right = item.video_height - new_offset_topleft_y;
                        max_clip_window_width = right - min_offset_topleft_x;
                        max_clip_window_height = item_right - new_offset_topleft_x;
                        Log.d("OPENGL", "offset_x = " + new_offset_topleft_x
                                + " \n offset_y =" + new_offset_topleft_y
                                + " \n min_offset_topleft_x ="
                                + min_offset_topleft_x
                                + " \n min_offset_topleft_y ="
                                + new_offset_topleft_x
                                + " \n max_clip_window_width="
                                + max_clip_window_width
                                + " \n max_clip_window_height="
                                + max_clip_window_height);
                        bottom = item_right;
                        min_offset_topleft_y = new_offset_topleft_x;
                    } else {
                        if (item.video_height - item_bottom < min_offset_topleft_x) {
                            min_offset_topleft_x = item.video_height
                                    - item_bottom;
                        }
                        if (item.video_height - new_offset_topleft_y > right) {
                            right = item.video_height
                                    - new_offset_topleft_y;
                        }
                        if (new_offset_topleft_x < min_offset_topleft_y) {
                            min_offset_topleft_y = new_offset_topleft_x;
                        }
                        if (item_right > bottom) {
                            bottom = item_right;
                        }
                        max_clip_window_width = right - min_offset_topleft_x;
                        max_clip_window_height = bottom - min_offset_topleft_y;
                    }
                }
                item_index++;
            }
            Log.e("OPENGL", "TextEntity item :textlist succes");
            for (TextEntity item : list) {
                String png_path = item.png_path;
                // Every text gets the same origin, the box's top-left corner.
                item.offset_topleft_x = min_offset_topleft_x;
                item.offset_topleft_y = min_offset_topleft_y;

                try {
                    File file = new File(png_path);
                    FileInputStream fis = new FileInputStream(file);

                    Bitmap bitmap = BitmapFactory.decodeStream(fis);

                    Log.e("OPENGL", "min_offset_topleft_x="
                            + min_offset_topleft_x + "min_offset_topleft_y="
                            + min_offset_topleft_y);

                    // The box is clamped to the bitmap, e.g. corner x 400 with width 170 on a
                    // 480-wide PNG leaves width 80; the clamped size carries over to later items
                    // and to the text image.
                    if (min_offset_topleft_x + max_clip_window_width > bitmap
                            .getWidth()) {
                        max_clip_window_width = bitmap.getWidth()
                                - min_offset_topleft_x;
                    }
                    if (min_offset_topleft_y + max_clip_window_height > bitmap
                            .getHeight()) {
                        max_clip_window_height = bitmap.getHeight()
                                - min_offset_topleft_y;
                    }
                    Log.e("VIDEOEDIT",
                            "display w-h:" + item.display_width + "-"
                                    + item.displaye_height + ",video w-h:"
                                    + item.video_width + "-"
                                    + item.video_height);
                    Log.e("VIDEOEDIT", "min_offset_topleft_x:"
                            + min_offset_topleft_x);
                    Log.e("VIDEOEDIT", "min_offset_topleft_y:"
                            + min_offset_topleft_y);
                    Log.e("VIDEOEDIT", "max_clip_window_width:"
                            + max_clip_window_width);
                    Log.e("VIDEOEDIT", "max_clip_window_height:"
                            + max_clip_window_height);
                    // A negative corner or an empty box is reported and this PNG is left
                    // uncropped, while the loop goes on with the next one.
                    if (min_offset_topleft_x < 0 || min_offset_topleft_y < 0
                            || max_clip_window_width <= 0
                            || max_clip_window_height <= 0) {
                        sendErrorMessage(activity.getResources().getString(R.string.vde_export_info2)+ min_offset_topleft_x + ","
                                        + min_offset_topleft_y + ","
                                        + max_clip_window_width + ","
                                        + max_clip_window_height);
                        this.exportSuccess = false;
                        continue;
                    }
                    // The crop overwrites the PNG, so every text file ends up box-sized with the
                    // same origin.
                    Bitmap finalbitmap = Bitmap.createBitmap(bitmap,
                            min_offset_topleft_x, min_offset_topleft_y,
                            max_clip_window_width, max_clip_window_height);
                    fis.close();

                    File file_new = new File(png_path);
                    FileOutputStream fos = new FileOutputStream(file_new);
                    Log.e("OPENGL", "fos created ");
                    finalbitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    Log.e("OPENGL", "fos writed ");

                    fos.close();
                } catch (Throwable Ex) {
                    sendErrorMessage(activity.getResources().getString(R.string.vde_export_outofmemory));
                    this.exportSuccess = false;
                    Ex.printStackTrace();
                }
            }
            // The background image is a blank 8x8 ARGB PNG written to the project's background
            // image path.
            String bgfile = db.getBackgroundImagePath();
            FileOutputStream fos2 = null;
            Bitmap bgbitmap = Bitmap
                    .createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            try {
                fos2 = new FileOutputStream(bgfile);
                if (bgbitmap == null || bgbitmap.isRecycled()) {
                    Bitmap.createBitmap(8, 8,
                            Bitmap.Config.ARGB_8888);
                }
                bgbitmap.compress(Bitmap.CompressFormat.PNG, 100, fos2);
                Log.e("OPENGL", "___ PNG compress  ok");
                if (fos2 != null) {
                    fos2.flush();
                    fos2 = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A new ARGB bitmap starts fully transparent, so this writes an empty box-sized PNG to
            // the project's text image path; an empty box posts an error instead.
            if (max_clip_window_width > 0 && max_clip_window_height > 0) {
                try {
                    Bitmap finalbitmap2 = Bitmap.createBitmap(
                            max_clip_window_width, max_clip_window_height,
                            Bitmap.Config.ARGB_8888);
                    File file_new2 = new File(db.getTextImagePath());
                    FileOutputStream fos3 = new FileOutputStream(file_new2);
                    finalbitmap2.compress(Bitmap.CompressFormat.PNG, 100, fos3);
                    Log.e("OPENGL", "fos writed ");
                    fos3.close();
                    for (TextEntity item : list) {
                        Log.e("VIDEOEDIT", "Ready Export now! RecreateTextImage textinfo, title:"
                                + item.title + "fontSize:" + item.size
                                + ",start-end:" + item.start_time + "-"
                                + item.end_time);
                        if (item.display_width != 0 && item.displaye_height != 0) {
                            Log.e("VIDEOEDIT", "textpng path:" + item.png_path);
                        } else {
                            sendErrorMessage(activity.getResources().getString(R.string.vde_export_info2) + min_offset_topleft_x + ","
                                            + min_offset_topleft_y + ","
                                            + max_clip_window_width + ","
                                            + max_clip_window_height);
                            this.exportSuccess = false;
                        }
                    }
                } catch (Throwable Ex) {
                    sendErrorMessage(activity.getResources().getString(R.string.vde_export_outofmemory));
                    this.exportSuccess = false;
                    Ex.printStackTrace();
                }
            } else {
                sendErrorMessage(activity.getResources().getString(R.string.vde_export_info2));
                this.exportSuccess = false;
            }
        }
    }

    /**
     * Stops in this order: running false so exportClips stops before its next clip, the native
     * job, then intermediate files. The final export file is not deleted here; requestStop removes
     * it.
     */
    private void abortExport() {
        this.running = false;
        nativeAbortTranscoding();
        cleanTempFiles();
    }

    /**
     * Image clip JPEGs are always temporary. Per-clip outputs are intermediate only when there are
     * several clips, except an untouched video's, which is its source. With music, the merged file
     * is also intermediate, because the music pass wrote the export.
     */
    private void cleanTempFiles() {
        // A plain native job has no media database and leaves nothing for this method to remove.
        if (mediaDatabase != null) {
            for (MediaClip clip : mediaDatabase.getClipList()) {
                if (clip.mediaType == MediaLimits.TYPE_IMAGE) {
                    deleteFile(clip.tempOutPath);
                }
            }
            if (mediaDatabase.getClipList().size() > 1) {
                for (MediaClip clip : mediaDatabase.getClipList()) {
                    if (!clip.path.equals(clip.outputFilePath)) {
                        deleteFile(clip.outputFilePath);
                    }
                }
                if (mediaDatabase.getSoundEntity() != null && editData != null) {
                    deleteFile(editData.mergeOutputFilePath.get(0));
                }
            }
        }
    }

    /**
     * Null or missing paths are ignored, and the result of delete is not checked.
     */
    private static void deleteFile(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Starts the worker, creates the handler on the calling thread's Looper and schedules progress
     * polling. The worker posts 2 whenever it returns normally, even after an early return from
     * exportClips, and 1 only for a nonzero result from the plain native job.
     */
    private void startExportThread() {
        Thread t = new Thread(new Runnable() {
            public final void run() {
                Log.e("EMMA", "________ start thread");
                // Timed around the whole job, so exportSeconds includes every clip, the merge and
                // the music pass.
                exportStartTime = SystemClock.uptimeMillis();
                if (exportMode == 0) {
                    exportClips();
                } else {
                    // Plain native mode: trim, split or merge in one blocking call; a nonzero
                    // result skips the timing and the completion message.
                    int ret = nativeVideoTrimSplitMerging(editData);
                    if (ret != 0) {
                        messageHandler.sendEmptyMessage(1);
                        return;
                    }
                }
                exportEndTime = SystemClock.uptimeMillis();
                // E.g. 12500 ms of work gives 12.5 seconds.
                exportSeconds = (double) (exportEndTime - exportStartTime) / 1000;
                Log.e("VIDEODEMO", "Video export time:" + exportSeconds + "Second");
                messageHandler.sendEmptyMessage(2);
                Log.e("EMMA", "________ exit thread");
            }
        });
        // Bound to the Looper of the thread running the constructor, so these callbacks touch
        // views on that thread; the worker and the timer only post to it.
        messageHandler = new Handler() {
            public final void handleMessage(Message msg) {
                Bundle b = msg.getData();
                // An error string takes priority over msg.what: show it, stop polling, abort,
                // close the dialog and finish activity, cancelling the notification when in the
                // background.
                if (b != null) {
                    String errorMsg = b.getString("errcode");
                    if (errorMsg != null) {
                        Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
                        stopProgressTimer();
                        abortExport();
                        exportDialog.dismiss();
                        activity.finish();
                        if(inBackground){
                            ExportNotifier.cancel(notificationId);
                        }
                        return;
                    }
                }
                switch (msg.what) {
                    case 0:
                        // Need to update progress
                        int progress = 0;
                        // No update until the native side reports both counters above zero.
                        if (runningInfo[0] <= 0 || runningInfo[1] <= 0) {
                            break;
                        }
                        // E.g. 30 done of 120 gives 30 * 100 / 120 = 25, shown as 25/100.
                        progress = runningInfo[1] * 100 / runningInfo[0];
                        progressBar.setProgress(progress);
                        // Stage text appears only in the clip pipeline, and not for the lone-video
                        // job of stage 3.
                        if (exportMode == 0 && exportStage != 3) {
                            if (exportStage == 0) {
                                statusText.setText(activity.getResources()
                                        .getString(R.string.vde_processingclip)
                                        + " "
                                        + processedClipCount
                                        + "/"
                                        + mediaDatabase.getClipList().size()
                                        );
                            } else if (exportStage == 1) {
                                statusText.setText(activity.getResources()
                                        .getString(R.string.vde_mergeclips));
                            } else if (exportStage == 2) {
                                statusText.setText(activity.getResources()
                                        .getString(R.string.vde_addmusic));
                            }
                        }
                        progressText.setText(progress + "/100");
                        Log.e("VideoEditor", "Exporting="+progress);
                        // While in the background the same percentage goes to the notification.
                        if(inBackground){
                            ExportNotifier.updateProgress(fileName, notificationId, progress);
                        }
                        break;
                    // Nonzero result from the plain native job: warn, stop polling, close the
                    // dialog and remove intermediates; the activity stays open.
                    case 1:
                        Toast.makeText(activity, activity.getResources().getString(R.string.vde_merge_info), Toast.LENGTH_LONG).show();
                        stopProgressTimer();
                        if (exportDialog != null) {
                            exportDialog.dismiss();
                            Log.e("VideoEditor", "startVideoExport case 1 ");
                        }
                        cleanTempFiles();
                        break;
                    case 2:
                        // progressTask is null once polling has been stopped by an error or a
                        // stop, so a later completion message does nothing.
                        if (progressTask != null) {
                            if(inBackground){
                                ExportNotifier.updateProgress(fileName, notificationId, 100);
                            }
                            progressBar.setProgress(100);
                            stopProgressTimer();
                            cleanTempFiles();
                            // Output path: the media database's export path for the clip pipeline,
                            // else the first entry of the trim, split or merge list by editType.
                            if (exportMode == 0) {
                                outputPath = mediaDatabase.getExportPath();
                            } else {
                                if (editData.editType == 0) {
                                    outputPath = editData.trimFilePath.get(0);
                                } else if (editData.editType == 1) {
                                    outputPath = editData.splitOutputFilePath.get(0);
                                } else {
                                    outputPath = editData.mergeOutputFilePath.get(0);
                                }
                            }
                            try {
                                // The dialog is dismissed only while the activity is alive and the
                                // dialog is showing; the listener is called either way.
                                if (activity != null
                                        && !activity.isFinishing()
                                        && exportDialog.isShowing()) {
                                    exportDialog.dismiss();
                                }
                                Log.e("VideoEditor", "dialog.dismiss handleFinish");
                                if (exportListener != null) {
                                exportListener.onFinished(outputPath);
                            }
                            } catch (Exception e) {
                                Toast.makeText(activity, activity.getResources()
                                                .getString(R.string.vde_export_outofmemory),
                                        Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Same cleanup as case 1, with the vde_newexception message.
                    case 3:
                        Toast.makeText(activity, activity.getResources().getString(R.string.vde_newexception), Toast.LENGTH_LONG).show();
                        stopProgressTimer();
                        if (exportDialog != null) {
                            exportDialog.dismiss();
                            Log.e("VideoEditor", "startVideoExport case 1 ");
                        }
                        cleanTempFiles();
                        break;
                    default:
                        break;
                }
            }
        };
        // Started only once the handler exists, since the worker may report at once.
        t.start();

        // Runs on the timer thread: fills runningInfo natively, then asks the handler to redraw.
        progressTask = new TimerTask() {
            public void run() {
                nativeGetTranscodingRunningInfo(runningInfo);
                Log.e("VIDEOEDIT", "javaget exportprogress " + runningInfo[0]
                        + ":" + runningInfo[1]);
                messageHandler.sendEmptyMessage(0);
            }
        };

        // First poll after one second, then one every second.
        progressTimer.schedule(progressTask, 1000, 1000);
    }

    /**
     * Retries cancel until it succeeds, then cancels the Timer and clears progressTask, which
     * marks polling as stopped for the completion handler; a second call finds progressTask null
     * and does nothing.
     */
    private void stopProgressTimer() {
        if (progressTask != null) {
            while (true) {
                if (progressTask.cancel()) {
                    break;
                }
            }
            progressTimer.cancel();
            progressTask = null;
        }
    }

    /**
     * Drops the background notification when the export had been sent to the background;
     * inBackground is not reset here.
     */
    public final void onForeground() {
        if (inBackground) {
            ExportNotifier.cancel(notificationId);
        }
    }

    /**
     * Stop needs two requests within two seconds, from the stop button or the back key.
     */
    public final void requestStop() {
        // Confirmed stop: end polling, abort, close the dialog, finish ownerActivity, drop the
        // notification and delete the output file.
        if (this.exitPending) {
            stopProgressTimer();
            abortExport();
            exportDialog.dismiss();
            ownerActivity.finish();

            if(inBackground){
                ExportNotifier.cancel(notificationId);
            }
            // Same output-path choice as the completion handler, so the partial export file is
            // removed.
            String path;
            if (exportMode == 0) {
                path = mediaDatabase.getExportPath();
            } else {
                if (editData.editType == 0) {
                    path = editData.trimFilePath.get(0);
                } else if (editData.editType == 1) {
                    path = editData.splitOutputFilePath.get(0);
                } else {
                    path = editData.mergeOutputFilePath.get(0);
                }
            }
            if (path != null) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        } else {
            // A first request only warns and opens the two-second window through exitPending on a
            // helper thread.
            Toast.makeText(activity, activity.getResources().getString(R.string.vde_pressagain_stopexport),
                    Toast.LENGTH_LONG).show();
            new Thread() {
                public void run() {
                    exitPending = true;
                    try {
                        // After two seconds without a second request the window closes and the
                        // next request warns again.
                        Thread.sleep(2000);
                        exitPending = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                };
            }.start();
        }
    }

    /**
     * Replaces any earlier listener; only the last one set is called on completion.
     */
    public final void setExportListener(ExportListener listener) {
        exportListener = listener;
    }

    /**
     * Builds, wires and shows the non-cancelable progress dialog and resets the background state.
     * It must run before the first progress tick one second after construction, because the
     * handler writes to the views found here.
     */
    public final void showExportDialog(Activity owner) {
        inBackground = false;
        fileName = "";
        notificationId = -1;

        LayoutInflater factory = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = factory.inflate(R.layout.vde_activity_export, null);

        exportDialog = new Dialog(this.activity, R.style.Transparent);
        exportDialog.setContentView(dialogView);
        final Dialog dialog = exportDialog;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.7f; // 0.0 完全不暗，1.0全暗
        dialog.getWindow().setAttributes(lp);
        progressBar = (ProgressBar) dialogView.findViewById(R.id.vde_progressBar1);
        progressText = (TextView) dialogView.findViewById(R.id.vde_progress_tv);
        statusText = (TextView) dialogView.findViewById(R.id.vde_textView1);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        ownerActivity = owner;
        Button stopButton = (Button) dialogView.findViewById(R.id.vde_bt_export_stop);
        stopButton.setOnClickListener(new Button.OnClickListener() {
            public final void onClick(View v) {
                requestStop();
            }
        });
        final Button backgroundButton2 = (Button) dialogView.findViewById(R.id.vde_bt_export_background);
        backgroundButton2.setOnClickListener(new Button.OnClickListener() {
            public final void onClick(View v) {
                Log.e("VideoEditor", "Switching Background");
                String exportPath = "";
                // In the clip pipeline the button does nothing until an export path exists, that
                // is until exportClips reaches its first native step.
                if (exportMode == 0) {
                    if (mediaDatabase == null || mediaDatabase.getExportPath() == null) {
                        return;
                    }
                    // The file name is the text after the last slash, e.g. dir/vid_1.mp4 gives
                    // vid_1.mp4, and the notification id is the database's hash code.
                    fileName = mediaDatabase.getExportPath().substring(
                            mediaDatabase.getExportPath().lastIndexOf("/") + 1,
                            mediaDatabase.getExportPath().length());
                    notificationId = mediaDatabase.hashCode();
                } else {
                    if (editData.editType == 0) {
                        exportPath = editData.trimFilePath.get(0);
                    } else if (editData.editType == 1) {
                        exportPath = editData.splitOutputFilePath.get(0);
                    } else {
                        exportPath = editData.mergeOutputFilePath.get(0);
                    }
                    fileName = exportPath.substring(exportPath
                            .lastIndexOf("/") + 1, exportPath.length());
                    // Plain native jobs take the notification id from the output path's hash code.
                    notificationId = exportPath.hashCode();
                    Log.e("VideoEditor", "Export Path = " + fileName);
                }
                ExportNotifier.show(fileName, notificationId, activity);
                inBackground = true;
                Toast.makeText(activity, activity.getResources().getString(R.string.vde_switch2background),
                        Toast.LENGTH_LONG).show();
                // Sends the user to the home screen while the export keeps running in this
                // process.
                Intent home = new Intent (Intent.ACTION_MAIN);
                home.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
                home.addCategory (Intent.CATEGORY_HOME);
                activity.startActivity (home);
            }
        });
        // Back behaves like the stop button, once per press on key-up; together with
        // setCancelable(false), returning false keeps back from closing the dialog.
        exportDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public final boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (event.getRepeatCount() == 0
                                && event.getAction() == KeyEvent.ACTION_UP) {
                            requestStop();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        exportDialog.setCancelable(false);
        exportDialog.show();
    }
}
