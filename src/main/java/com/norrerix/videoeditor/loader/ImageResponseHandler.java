package com.norrerix.videoeditor.loader;

import android.graphics.BitmapFactory;

import com.norrerix.videoeditor.loader.ImageDownloader.DownloadListener;

/**
 * Http handler ，to copy data binary
 * 
 * @ClassName: ImageResponseHandler
 */
final class ImageResponseHandler implements HttpCallback {
    final DownloadListener listener;
    final String url;

    ImageResponseHandler(DownloadListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    @Override
    public void onResponse(int statusCode, byte[] bytes) {
        // 200 through 300 inclusive count as success; anything else, including status 0, fails
        // this listener and every queued one.
        if (statusCode >= 200 && statusCode <= 300) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Bounds only, to check the body parses as an image without allocating pixels; the
                // bytes are saved unchanged. The decoder does not throw on other data, it leaves
                // the type unset.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (options.outMimeType == null) throw new IllegalArgumentException("not an image");
            } catch (Exception e) {
                listener.onError("Photos parsing error");
                ImageDownloader.notifyFailure(this.url, "Photos parsing error");
                return;
            }
            String saveFilePath = ImageDownloader.saveBytesToFile(url, bytes);
            if (saveFilePath != null) {
                listener.onSuccess(saveFilePath);
                ImageDownloader.deliverResult(url, saveFilePath);
            } else {
                listener.onError("Photos saving error");
                ImageDownloader.notifyFailure(url, "Photos saving error");
            }
        } else {
            listener.onError("Image request failed");
            ImageDownloader.notifyFailure(url, "Image request failed");
        }
    }
}
