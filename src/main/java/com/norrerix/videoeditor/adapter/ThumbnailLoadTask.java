/*
 * A Runnable posted by MapListAdapter.setImageFromPath that puts a thumbnail for one local file
 * into one ImageView. It first reuses a bitmap from the adapter's bitmapCache if one is still
 * held. Otherwise it builds a 60x60 video thumbnail or a downsampled image, exactly as
 * ClipThumbnailAdapter.getView does. It then shows the bitmap and caches it under the path. The
 * result passes through the adapter's shared thumbnail field, which each run overwrites.
 */
package com.norrerix.videoeditor.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

/**
 * thumbnail load task
 *
 */
final class ThumbnailLoadTask implements Runnable {
    final MapListAdapter<?> adapter;
    final String path;
    final ImageView view;

    ThumbnailLoadTask(MapListAdapter<?> adapter, String path, ImageView view) {
        this.adapter = adapter;
        this.path = path;
        this.view = view;
    }

    @Override
    public final void run() {
        // A hit skips decoding entirely; a cleared soft reference counts as a miss.
        adapter.thumbnail = adapter.getCachedBitmap(path);
        if (adapter.thumbnail != null) {
            view.setImageBitmap(adapter.thumbnail);
        } else {
            if (MapListAdapter.isVideoFile(path)) {
                 adapter.thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
                 adapter.thumbnail = ThumbnailUtils.extractThumbnail(
                         adapter.thumbnail, 60, 60,
                         ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
         } else {

                 BitmapFactory.Options options = new BitmapFactory.Options();

                 options.inJustDecodeBounds = true;
                 BitmapFactory.decodeFile(path, options);
                 // Same sizing as ClipThumbnailAdapter: a 1920x1080 image gets 11+1=12.
                 options.inSampleSize = ClipThumbnailAdapter.computeSampleSize(options) + 1;

                 Log.e("vid", "inSampleSize=" + options.inSampleSize);

                 options.inJustDecodeBounds = false;
                 adapter.thumbnail = BitmapFactory.decodeFile(path, options);


             }
            view.setImageBitmap(adapter.thumbnail);

            // The entry is stored even when decoding returned null; the next run then finds
            // nothing and decodes again.
            adapter.bitmapCache.put(path, new SoftReference<Bitmap>(adapter.thumbnail));
        }
    }
}
