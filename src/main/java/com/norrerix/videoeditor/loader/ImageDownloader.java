/*
 * Turns an image source into a local file path that is given to a listener. Each entry point
 * checks PictureUrlCache through getLocalPath on a new thread. It then calls queueIfPending, so
 * only the first request for a URL does the work and later ones wait in waitingRequests;
 * pendingUrls and waitingRequests are guarded by LOCK. The worker saves bytes with
 * saveBytesToFile, tells its own listener directly, then tells the waiters through deliverResult
 * or notifyFailure, which also clear the URL from pendingUrls. Local images and video frames are
 * shrunk to small PNG thumbnails, while remote bytes are fetched by HttpFetchThread and saved
 * unchanged through ImageResponseHandler.
 */
package com.norrerix.videoeditor.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.norrerix.videoeditor.cache.PictureUrlCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 图片下载工具类
 * 
 * @ClassName: ImageDownloader
 */

public final class ImageDownloader {
    /**
     * The lock for pendingUrls and waitingRequests.
     */
    static byte[] LOCK = new byte[0];
    // 当前正在下载的urls
    static List<String> pendingUrls = new ArrayList<String>();
    // 正在等待队列中的url
    static List<PendingRequest> waitingRequests = new ArrayList<PendingRequest>();

    /**
     * 下载失败时，统一通知等待队列中的调用者
     */
    static void notifyFailure(String url, String errorMsg) {
        // Listeners are collected under LOCK and called after it is released, so no listener code
        // runs while LOCK is held. The url is removed from pendingUrls in the same block, so a
        // later request for it starts a new load.
        ArrayList<DownloadListener> tmpWaitingLists = new ArrayList<DownloadListener>();
        synchronized (LOCK) {
            Iterator<PendingRequest> iterator = waitingRequests.iterator();
            while (iterator.hasNext()) {
                PendingRequest tmpReq = iterator.next();
                if (url.equals(tmpReq.url)) {
                    tmpWaitingLists.add(tmpReq.listener);
                    iterator.remove();
                }
            }
            pendingUrls.remove(url);
        }
        for (DownloadListener listener : tmpWaitingLists) {
            listener.onError(errorMsg);
        }
    }

    /**
     * 下载成功后，通知下载任务等待队列中调用者下载成功
     * 
     * @param url
     * @param localPath
     */
    static void deliverResult(String url, String localPath) {
        // Same pattern as notifyFailure, but each waiter receives the saved path.
        ArrayList<DownloadListener> tmpWaitingLists = new ArrayList<DownloadListener>();
        synchronized (LOCK) {
            Iterator<PendingRequest> iterator = waitingRequests.iterator();
            while (iterator.hasNext()) {
                PendingRequest tmpReq = iterator.next();
                if (url.equals(tmpReq.url)) {
                    tmpWaitingLists.add(tmpReq.listener);
                    iterator.remove();
                }
            }
            pendingUrls.remove(url);
        }
        for (DownloadListener listener : tmpWaitingLists) {
            listener.onSuccess(localPath);
        }
    }

    static String saveBytesToFile(String url, byte[] bytes) {
        // random file name
        String saveFilePath = null;
        // The least significant bits form a signed long, and splitting on "-" drops the sign. For
        // example, -4821 splits into "" and "4821" and the name is 4821, while 4821 gives a single
        // part.
        String[] parts = String.valueOf(java.util.UUID.randomUUID().getLeastSignificantBits()).split("-");
        String fileName;
        if (parts.length > 1) {
            fileName = parts[1];
        } else {
            fileName = parts[0];
        }

        // Files live under the downloadimages folder of PictureUrlCache.imageDir.
        saveFilePath = PictureUrlCache.imageDir + "downloadimages/" + fileName;
        FileOutputStream fos = null;
        File file;
        try {
            file = new File(saveFilePath);
            // A file left with the same name is removed so that createNewFile starts empty.
            if (file.exists()){
                file.delete();
            }
            if(!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
            if(!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            fos=new FileOutputStream(file);
            fos.write(bytes);
            fos.flush();
            fos.close();
            // The url-to-path mapping is recorded only after the bytes are written and the stream
            // is closed.
            PictureUrlCache.savePicture(url, saveFilePath);
        } catch (Exception e) {
            // On any failure the partial file and any cache entry for the url are removed, and
            // null is returned, which callers report as a saving error.
            e.printStackTrace();
            file = new File(saveFilePath);
            if (file.exists())file.delete();
            
            PictureUrlCache.deletePicture(url);
            saveFilePath = null;
        } 
        return saveFilePath;
    }

    private static byte[] toPngBytes(final Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static void loadLocalImage(final String url, final DownloadListener listener) {
        // A null listener returns silently; a null or empty url reports onError on the caller's
        // thread. All later steps run on a new thread.
        if (listener == null || url == null || "".equals(url)) {
            if (listener != null) {
                listener.onError("Image url is empty\u00ef\u00bc\ufffd");
            }
            return;
        }
        new Thread() {
            @Override
            public void run() {
                String localPath = getLocalPath(url);
                // A cache hit answers at once and never touches pendingUrls.
                if (localPath != null) {
                    listener.onSuccess(localPath);
                } else {
                    // Only the first caller for this url continues past this point; later callers
                    // wait to be told by deliverResult or notifyFailure.
                    if (queueIfPending(url, listener)) {
                        return;
                    }
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at a reduced size to save memory before the 80x80 crop.
                    options.inSampleSize = 10;// 1/10
                    Bitmap bitmap = BitmapFactory.decodeFile(url, options);
                    // Every failure exit tells this listener and then calls notifyFailure, which
                    // frees the url in pendingUrls; skipping that call would leave later requests
                    // for the url queued with no answer.
                    if (bitmap == null) {
                        listener.onError("Photos parsing error");
                        notifyFailure(url, "Photos parsing error");
                        return;
                    }
                    Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(bitmap, 80, 80);
                    
                    // The full decode is no longer needed once the thumbnail exists.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    
                    if (thumbBitmap == null || thumbBitmap.isRecycled()) {
                        listener.onError("Photos parsing error");
                        notifyFailure(url, "Photos parsing error");
                        return;
                    }
                    String saveFilePath = saveBytesToFile(url, toPngBytes(thumbBitmap));
                    if (saveFilePath != null) {
                        // The first caller is told directly, and the queued waiters are told
                        // afterwards.
                        listener.onSuccess(saveFilePath);
                        deliverResult(url, saveFilePath);
                    } else {
                        listener.onError("Photos saving error");
                        notifyFailure(url, "Photos saving error");
                    }
                }
            }
        }.start();
    }
    public static void loadVideoThumbnail(final String url, final DownloadListener listener) {
        if (listener == null || url == null || "".equals(url)) {
            if (listener != null) {
                listener.onError("Image url is empty\u00ef\u00bc\ufffd");
            }
            return;
        }
        new Thread() {
            @Override
            public void run() {
                String localPath = getLocalPath(url);
                if (localPath != null) {
                    listener.onSuccess(localPath);
                } else {
                    if (queueIfPending(url, listener)) {
                        return;
                    }
                    // Takes a micro frame from the video and crops it to 60x60;
                    // OPTIONS_RECYCLE_INPUT frees the source frame.
                    Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(url, MediaStore.Images.Thumbnails.MICRO_KIND);
                    Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(thumbnail, 60, 60,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                    // A null thumbnail ends the request as a parsing error for this caller and its
                    // waiters.
                    if (thumbBitmap == null) {
                        listener.onError("Photos parsing error");
                        notifyFailure(url, "Photos parsing error");
                        return;
                    }
                    String saveFilePath = saveBytesToFile(url, toPngBytes(thumbBitmap));
                    if (saveFilePath != null) {
                        listener.onSuccess(saveFilePath);
                        deliverResult(url, saveFilePath);
                    } else {
                        listener.onError("Photos saving error");
                        notifyFailure(url, "Photos saving error");
                    }
                }
            }
        }.start();
    }
    // 下载资源
    public static void loadRemoteImage(final String url, final DownloadListener listener) {
        if (listener == null || url == null || "".equals(url)) {
            if (listener != null) {
                listener.onError("Image url is empty\u00ef\u00bc\ufffd");
            }
            return;
        }

        // 本地缓存
        new Thread() {
            @Override
            public void run() {
                String localPath = getLocalPath(url);
                if (localPath != null) {
                    listener.onSuccess(localPath);
                } else {
                    if (queueIfPending(url, listener)) {
                        return;
                    }
                    // The fetch runs on its own thread. ImageResponseHandler reports to this
                    // listener and then calls deliverResult or notifyFailure, which frees the
                    // pending url.
                    new HttpFetchThread(url, new ImageResponseHandler(listener, url)).start();
                }
            }
        }.start();
    }

    public static String getLocalPath(String url) {
        // The elapsed nanoseconds divided by 1,000,000 give whole milliseconds, so 2,500,000 ns
        // logs 2.
        long time = System.nanoTime();
        String localPath = PictureUrlCache.getPictureUrl(url);
        Log.i("ImageLoader", "get localPath nano: " + (System.nanoTime() - time) / 1000000);
        // 读取图片
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Reads only the bounds, to check the cached file without loading its pixels.
        opts.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(localPath, opts);
        } catch (Exception e) {
            // If the check throws, the cache entry and the file are dropped and null is returned,
            // so the caller loads the image again.
            PictureUrlCache.deletePicture(url);
            File file = new File(localPath);
            if (file.exists()) file.delete();
            localPath = null;
        }
        return localPath;
    }

    private static boolean queueIfPending(String url, DownloadListener listener) {
        // The check and the insert happen under one lock, so two threads cannot both become the
        // loader for one url. True means the caller was queued; false means the caller is now the
        // loader and must finish with deliverResult or notifyFailure.
        synchronized (LOCK) {
            for (String tmpUrl : pendingUrls) {
                if (tmpUrl.equals(url)) {
                    waitingRequests.add(new PendingRequest(url, listener));
                    return true;
                }
            }
            pendingUrls.add(url);
            return false;
        }
    }

    public static interface DownloadListener {
        public void onSuccess(String localPath);

        public void onError(String errorMsg);
    }

    /**
     * Pairs a waiting listener with the url it waits for.
     */
    private static final class PendingRequest {
        String url;
        DownloadListener listener;

        PendingRequest(String url, DownloadListener listener) {
            this.url = url;
            this.listener = listener;
        }
    }
}
