/*
 * Shows one thumbnail per clip, with a background image behind the selected position. getView
 * looks up each clip's path in a soft-reference cache. On a miss it builds a 60x60 thumbnail for
 * .mp4, .3gp or .m4v paths, or decodes a downsampled image for any other path, then shows it and
 * caches it. setClips must be called before the list asks for getCount, because clips starts null.
 * clearCache recycles the last decoded bitmap and every cached bitmap still held, then empties the
 * cache.
 */
package com.norrerix.videoeditor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.blueapp.appvideoeditor.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xvideo.videoeditor.database.MediaClip;

/**
 * ClipThumbnailAdapter shows a thumbnail for each clip
 *
 */
public final class ClipThumbnailAdapter extends BaseAdapter {

    /**
     * The list being shown, held by reference as passed to setClips; getCount and getView read it
     * directly.
     */
    public ArrayList<MediaClip> clips;
    /**
     * Keyed by clip path. Soft references let the garbage collector reclaim bitmaps under memory
     * pressure, so a lookup can return null, and getView then rebuilds the thumbnail.
     */
    private HashMap<String, SoftReference<Bitmap>> thumbnailCache;
    public final Context context;
    /**
     * -1 means no row shows backImage, since adapter positions start at 0.
     */
    public int selectedPosition = -1;
    /**
     * Holds the bitmap from the most recent getView call and is shared across all rows, so
     * clearCache recycles whatever was bound last.
     */
    Bitmap currentBitmap;

    public ClipThumbnailAdapter(Context context) {
        this.context = context;
        thumbnailCache = new HashMap<String, SoftReference<Bitmap>>();
    }

    /**
     * Takes the bounds from an inJustDecodeBounds pass and returns the smaller of the two side/100
     * ratios, rounded, or 1 when neither side exceeds 100. Example: 1920x1080 gives round(19.2)=19
     * and round(10.8)=11, so 11. A 200x20 image gives 2 and round(0.2)=0, so 0, which is why
     * callers add 1.
     */
    public static int computeSampleSize(BitmapFactory.Options options){
        int oriHeight = options.outHeight;
        int oriWidth = options.outWidth;
        int inSampleSize = 1;
        if(oriHeight>100||oriWidth>100){
            int heightRatio = Math.round(oriHeight/100.0f);
            int widthRatio = Math.round(oriWidth/100.0f);
            // Using the smaller ratio keeps the shorter side from being shrunk well below about
            // 100 pixels.
            inSampleSize = heightRatio>=widthRatio?widthRatio:heightRatio;
        }
        return inSampleSize;
    }

    /**
     * Recycled bitmaps cannot be drawn again, so call this only when no ImageView still shows a
     * bitmap from this adapter.
     */
    public final void clearCache() {
        if (currentBitmap != null) {
            if(!currentBitmap.isRecycled()){
                currentBitmap.recycle();
                currentBitmap = null;
            }
        }
        // Entries whose soft reference was already cleared give null and are skipped. The final
        // clear drops every key, so later getView calls rebuild their thumbnails.
        if (thumbnailCache.size() != 0) {
            Set<Map.Entry<String, SoftReference<Bitmap>>> set = thumbnailCache
                    .entrySet();
            for (Map.Entry<String, SoftReference<Bitmap>> i : set) {
                Bitmap bmp = i.getValue().get();
                if (bmp != null) {
                    if(!bmp.isRecycled())
                        bmp.recycle();
                }
            }
            thumbnailCache.clear();
        }
    }

    @Override
    public final int getCount() {
        return clips.size();
    }

    @Override
    public final Object getItem(int position) {
        return getClip(position);
    }

    private MediaClip getClip(int index) {
        return clips.get(index);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(final int position, View view, ViewGroup parent) {
        ClipViewHolder holder;
        // A new row gets a ClipViewHolder stored in its tag. A recycled row reuses the holder from
        // its tag, so findViewById runs only once per row view.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.vde_img_editor_slidingview_item, null);

            holder = new ClipViewHolder();
            holder.thumbImage = (ImageView) view.findViewById(
                    R.id.vde_itemImage);
            holder.backImage = (ImageView) view
                    .findViewById(R.id.vde_itemImageBack);
            view.setTag(holder);
        } else {
            holder = (ClipViewHolder) view.getTag();
        }

        final MediaClip clip = getClip(position);
        String path = clip.path;

        // Visibility is set in both branches because a recycled row keeps the state it had for its
        // previous position.
        if (position != selectedPosition) {
            holder.backImage.setVisibility(View.GONE);
        } else {
            holder.backImage.setVisibility(View.VISIBLE);
        }

        ImageView iv = holder.thumbImage;
        // Reset first so that, on a cache miss, the previous row's bitmap is not mistaken for this
        // clip's.
        currentBitmap = null;
        if (thumbnailCache.containsKey(path)) {
            SoftReference<Bitmap> sr = thumbnailCache.get(path);
            currentBitmap = sr.get();
        }

        if (currentBitmap != null) {
            iv.setImageBitmap(currentBitmap);
        } else {
            // Same extension test as MapListAdapter.isVideoFile; a path with no dot is not a video.
            String extension = path.substring(Math.max(0, path.lastIndexOf(".")));
            boolean isVideo = extension.equalsIgnoreCase(".mp4")
                    || extension.equalsIgnoreCase(".3gp") || extension
                        .equalsIgnoreCase(".m4v");

                if (isVideo) {
                     // MICRO_KIND gives a small frame grab. extractThumbnail then center-crops it
                     // to 60x60, and OPTIONS_RECYCLE_INPUT recycles the intermediate bitmap.
                     currentBitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
                     currentBitmap = ThumbnailUtils.extractThumbnail(
                        currentBitmap, 60, 60,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                } else {

                        BitmapFactory.Options options = new BitmapFactory.Options();

                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);
                        // Adding 1 shrinks further than computeSampleSize alone. Example:
                        // 1920x1080 gives 11+1=12, so the decode comes out at roughly 160x90.
                        options.inSampleSize = computeSampleSize(options) + 1;

                        Log.e("vid", "inSampleSize=" + options.inSampleSize);

                        options.inJustDecodeBounds = false;
                        // The second decode, with the bounds-only flag off, returns pixels at the
                        // chosen sample size.
                        currentBitmap = BitmapFactory.decodeFile(path, options);


                    }
                iv.setImageBitmap(currentBitmap);

                // The entry is stored even when decoding returned null; a later lookup then gets
                // null and tries again.
                thumbnailCache.put(path, new SoftReference<Bitmap>(currentBitmap));
        }

        return view;
    }

    static final class ClipViewHolder {
        public ImageView thumbImage;
        public ImageView backImage;
    }

    /**
     * Replaces the list reference without copying it; notifyDataSetChanged makes the view re-query
     * getCount and getView.
     */
    public final void setClips(ArrayList<MediaClip> clips) {
        this.clips = clips;
        notifyDataSetChanged();
    }

    /**
     * Redraws so both the old and the new selected rows update their backImage visibility.
     */
    public final void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }
}
