package com.norrerix.videoeditor.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.blueapp.appvideoeditor.R;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads image thumbnails by their MediaStore image id on a pool of five threads and caches them
 * by id string through soft references.
 */
public final class ThumbnailLoader {
    public HashMap<String, SoftReference<Bitmap>> cache;
    private Map<ImageView, String> imageViewIds;
    private ExecutorService executor;

    public ThumbnailLoader() {
        this.cache = new HashMap<String, SoftReference<Bitmap>>();
        // Weak keys let discarded ImageViews drop out; the map holds only the latest id asked for
        // each view.
        this.imageViewIds = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
        this.executor = Executors.newFixedThreadPool(5);
    }

    public final void display(final String id, final ImageView imageView, final Context ctx) {
        // Recorded first so a late result for an earlier request can be ignored once the view has
        // been reused for another id.
        this.imageViewIds.put(imageView, id);
        final Bitmap bitmap = this.getCachedBitmap(id);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            Log.e("VideoEditor", "Read Cache");
        } else {
            imageView.setBackgroundResource(R.drawable.vde_empty_photo);
            // The no-argument Handler binds to the calling thread's Looper, so display must be
            // called on a Looper thread such as the UI thread.
            final Handler handler = new Handler() {
                @Override
                public final void handleMessage(final Message msg) {
                    // Applies the bitmap only if the view still wants this id.
                    final String wantedId = imageViewIds.get(imageView);
                    if (wantedId != null && wantedId.equals(id) && msg.obj != null) {
                        imageView.setImageBitmap((Bitmap) msg.obj);
                        cache.put(id, new SoftReference<Bitmap>((Bitmap) msg.obj));
                        Log.e("VideoEditor", "Write cache");
                    }
                }

            };

            this.executor.execute(new Runnable() {
                public final void run() {
                    final Message msg = Message.obtain();
                    // Integer.valueOf needs the id to be a decimal media id; other text throws
                    // NumberFormatException on the pool thread.
                    msg.obj = MediaStore.Images.Thumbnails.getThumbnail(ctx.getContentResolver(),Integer.valueOf(id),MediaStore.Video.Thumbnails.MICRO_KIND, new BitmapFactory.Options());
                    handler.sendMessage(msg);
                }

            });
        }
    }

    // Returns the cached bitmap for the id, or null if it is not cached
    public final Bitmap getCachedBitmap(final String id) {
        // A soft reference may already be cleared, so a cached key can still return null.
        return this.cache.containsKey(id) ? this.cache.get(id).get() : null;
    }
}
