/*
 * Binds each item map to a row by pairing keys[i] with viewIds[i]. Text goes to TextViews,
 * Booleans to Checkables, and Integer resource ids or path strings to ImageViews. Each inflated
 * row is tracked as an ItemHolder, so scroll callbacks and notifyDataSetChanged can find the rows
 * at visible positions and request video thumbnails through ImageDownloader. A finished load is
 * posted to the handler, set on whichever row now holds the same item, and its result path is
 * written back into the item map. Files under external storage are also decoded by
 * ThumbnailLoadTask into bitmapCache. MapFilter narrows data by word prefix. After release, the
 * adapter must not be bound again.
 */
package com.norrerix.videoeditor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.loader.ImageDownloader;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simple ListAdapter that binds map items to views by key. Text and checkable views take the value directly;
 * image views take an Integer resource id, a local file under external storage (loaded as a thumbnail),
 * or the placeholder for values starting with http://.
 *
 * @param <T> type of each item map in the data list.
 */
public class MapListAdapter<T extends Map<String, ?>> extends BaseAdapter implements AbsListView.OnScrollListener,
        Filterable {
    /**
     * Called after each bind with the row view and its position; null means no callback.
     */
    private AttachListener attachListener;
    /**
     * When true, obtainView shows or hides each row's vde_footer according to the item's "type"
     * value.
     */
    private boolean showFooter;
    /**
     * Data index, headers excluded, of the first visible row as last reported by onScroll.
     * Together with visibleCount it sets the range that loadPageThumbnails walks.
     */
    private int firstVisible = 0;
    /**
     * Handler() attaches to the looper of the thread constructing the adapter. setImageFromPath
     * replaces it, and later posts from notifyDataSetChanged and loadThumbnail use the
     * replacement.
     */
    Handler handler = new Handler();
    /**
     * Scratch slot that ThumbnailLoadTask writes and reads; every task of this adapter overwrites
     * it.
     */
    Bitmap thumbnail;

    /**
     * Snapshot of data taken on the first filter pass after construction or setData. Later filters
     * search this snapshot, not the current data.
     */
    private ArrayList<Map<String, ?>> filteredData;
    /**
     * One entry per inflated row view. It grows only when obtainView inflates a new row, and rows
     * are matched to it by view identity.
     */
    private List<ItemHolder> holders;
    /**
     * The list being shown. It is kept by reference and replaced by setData and by
     * MapFilter.publishResults.
     */
    private List<T> data;

    private final int itemLayout;

    /**
     * keys and viewIds are parallel arrays: viewIds[i] is bound to keys[i]. Loops run to
     * viewIds.length, so keys must be at least that long.
     */
    private String[] keys;
    private int[] viewIds;
    private LayoutInflater inflater;
    private MapFilter filter;
    /**
     * 0, or 1 after enableHeader. onScroll subtracts it to turn list positions into data indices.
     */
    private int headerCount = 0;
    /**
     * When set and isBindSuppressed returns true, bindView leaves every view in the row untouched.
     */
    private BindGate bindGate;

    private ClickHandler clickHandler;
    private LongClickHandler longClickHandler;
    private TouchHandler touchHandler;

    /**
     * Child view ids that get click, long-click and touch listeners in the ItemHolder constructor;
     * every id must exist in the item layout.
     */
    private int[] clickViewIds;
    private int[] longClickViewIds;
    private int[] touchViewIds;

    /**
     * Together with screenWidth, used only to measure the footer, at screen width minus 10dp.
     */
    private float density = 0;
    private int screenWidth = 0;

    /**
     * False by default. When true, ImageView values that are not Integer show placeholderRes
     * instead of being loaded from their path.
     */
    private boolean placeholderEnabled;
    private int placeholderRes;
    /**
     * Starts at -1. The negative values count onScroll calls made before any scroll-state change;
     * after onScrollStateChanged it holds the list's scroll-state constants.
     */
    private int scrollState = -1;

    /**
     * Prefix that setImageFromPath uses to recognise local files it may decode.
     */
    private final String externalStoragePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
    private int layoutRes;
    /**
     * Starts at 15, so loadPageThumbnails has a range to walk before the first onScroll call.
     */
    private int visibleCount = 15;
    private Context context;
    /**
     * Path to soft-referenced bitmap. ThumbnailLoadTask fills it and getCachedBitmap reads it;
     * entries can be cleared by the garbage collector at any time.
     */
    HashMap<String, SoftReference<Bitmap>> bitmapCache;


    /**
     *
     * @param context  context
     * @param data The list of items for the adapter to bind.
     * @param layoutRes Resource id of the layout used for each item.
     * @param keys Array of key names in {@code data} to bind to views.
     * @param viewIds Array of View ids that will be bound to keys.
     */
    public MapListAdapter(Context context, List<T> data, int layoutRes,
            String[] keys, int[] viewIds) {
        // Kept by reference, not copied; release later clears this same list.
        this.data = data;
        this.layoutRes = layoutRes;
        this.itemLayout = layoutRes;
        this.keys = keys;
        this.viewIds = viewIds;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.holders = new ArrayList<ItemHolder>();
        this.placeholderRes = R.drawable.vde_photo;
        this.placeholderEnabled = false;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.screenWidth = metrics.widthPixels;
        this.density = metrics.density;
        this.context = context;
        bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
    }



    // bind data to view
    private void bindView(int position, View view) {
        final T dataSet = data.get(position);
        if (dataSet == null) {
            return;
        }
        final BindGate gate = bindGate;
        final String[] keys = this.keys;
        final int[] viewIds = this.viewIds;
        final int count = viewIds.length;
        for (int i = 0; i < count; i++) {
            final View v = view.findViewById(viewIds[i]);
            if (v != null) {
                // Reduces each value to text: null becomes "", a CharSequence is kept as it is,
                // and anything else uses toString, so the Integer 5 becomes "5".
                final Object data = dataSet.get(keys[i]);
                CharSequence text = "";
                if (data == null) {
                    text = "";
                } else if (data instanceof CharSequence) {
                    text = (CharSequence) data;
                } else {
                    text = data.toString();
                }

                if (text == null) {
                    text = "";
                }

                // Here bound means binding is suppressed by the gate, so none of the setters below
                // run.
                boolean bound = false;
                if (gate != null) {
                    boolean suppress = gate.isBindSuppressed();
                    if (suppress) {
                        bound = true;
                    }
                }

                if (!bound) {
                    // Checkable is tested first because a CheckBox is both Checkable and a
                    // TextView. A Boolean sets the checked state, any other value falls back to
                    // text, and a Checkable that is not a TextView with a non-Boolean value
                    // throws.
                    if (v instanceof Checkable) {
                        if (data instanceof Boolean) {
                            ((Checkable) v).setChecked((Boolean) data);
                        } else if (v instanceof TextView) {
                            // Note: keep the instanceof TextView check at the
                            // bottom of these
                            // ifs since a lot of views are TextViews (e.g.
                            // CheckBoxes).
                            ((TextView) v).setText(text);
                        } else {
                            throw new IllegalStateException(v.getClass().getName()
                                    + " should be bound to a Boolean, not a "
                                    + (data == null ? "<unknown type>" : data.getClass()));
                        }
                    } else if (v instanceof TextView) {
                        // Note: keep the instanceof TextView check at the
                        // bottom of these
                        // ifs since a lot of views are TextViews (e.g.
                        // CheckBoxes).
                        ((TextView) v).setText(text);
                    } else if (v instanceof ImageView) {
                        // An Integer is taken as a drawable resource id. Any other value goes to
                        // the placeholder or to setImageFromPath as its text form.
                        if (data instanceof Integer) {
                            ((ImageView) v).setImageResource((Integer) data);
                        } else {
                            if (placeholderEnabled && (placeholderRes != 0)) {
                                ((ImageView) v).setImageResource(placeholderRes);
                            } else {
                                setImageFromPath((ImageView) v, text.toString());
                            }
                        }
                    } else {
                        // Each bound id must point at a Checkable, TextView or ImageView; any
                        // other view type stops binding with this exception.
                        throw new IllegalStateException(
                                v.getClass().getName()
                                        + " is not a  view that can be bounds by this SimpleAdapter");
                    }
                }
            }
        }
    }

    /**
     * convertView must be null or a row this adapter inflated, because its holder is found by
     * identity in holders. A new row is inflated through ItemHolder, registered and bound. Every
     * row, new or reused, then gets the new position, is bound, and has its attach callback fired.
     */
    private View obtainView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder = null;

        logDebug("start " + position);

        if (convertView == null) {
            ItemHolder newHolder = new ItemHolder(position, parent, data.get(position));
            convertView = newHolder.itemView;
            holders.add(newHolder);
            bindView(position, convertView);
            notifyAttached(convertView, position);
        }

        // Linear scan over every inflated row; it stops at the first holder whose view is this
        // row.
        for (ItemHolder h : holders) {
            if (h.itemView.equals(convertView)) {
                h.position = position;
                holder = h;
                break;
            }
        }

        bindView(position, convertView);
        notifyAttached(convertView, position);
        // Storing the item lets loadThumbnail's callback find this row again by item identity
        // after recycling.
        holder.data = data.get(position);

        if (showFooter) {
            LinearLayout footer = (LinearLayout) convertView.findViewById(R.id.vde_footer);
            // Example: a 1080-pixel-wide screen at density 2 measures the footer at 1080 - 20 =
            // 1060 pixels.
            footer.measure(View.MeasureSpec.makeMeasureSpec((int) (screenWidth - 10 * density),
                    View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footer.getLayoutParams();
            params.bottomMargin = -footer.getMeasuredHeight();
            // With showFooter on, every item must have a non-null "type" value. The string "false"
            // hides the footer with a negative margin equal to its height; anything else shows it
            // with margin 0.
            if(holder.data.get("type").equals("false")){
                params.bottomMargin = -footer.getMeasuredHeight();
            }else{
                params.bottomMargin = 0;
            }
        }

        return convertView;
    }

    // implements of adapter
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return obtainView(position, convertView, parent);
    }

    @Override
    public Filter getFilter() {
        // Created on first request; the same MapFilter instance is returned after that.
        if (filter == null) {
            filter = new MapFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return obtainView(position, convertView, parent);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // After the base notification, a thumbnail pass for the recorded visible range is queued
        // on the handler instead of running inside this call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadPageThumbnails();
            }
        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        logDebug("onScroll first:" + firstVisibleItem + "  visible:"
                + visibleItemCount + "  total:" + totalItemCount);
        int first = 0, visible = 0;
        // Converts list positions to data indices. Example: with one header, firstVisibleItem 0
        // and visibleItemCount 8 give first 0 and visible 7, because the header row is not an
        // item.
        if (firstVisibleItem < headerCount) {
            first = 0;
            visible = visibleItemCount - (headerCount - firstVisibleItem);
        } else {
            first = firstVisibleItem - headerCount;
            visible = visibleItemCount;
        }

        // Loads run only while scrollState is -1, -2 or -3. loadRange moves it from -1 to -2, then
        // to -3, then to 0, so the first three onScroll calls before any state change load
        // thumbnails. Later calls only record the range.
        if (scrollState == -1) {
            loadRange(first, visible);
        } else if (scrollState == -2) {
            loadRange(first, visible);
        } else if (scrollState == -3) {
            loadRange(first, visible);
        }

        // Recorded so that loadPageThumbnails, run when scrolling goes idle or after a data
        // change, covers the same rows.
        this.firstVisible = first;
        this.visibleCount = visible;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
        logDebug("onScrollStateChanged");
        // Loads only when scrolling stops, not while the list is moving or flinging.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            loadPageThumbnails();
        }
    }

    private void loadRange(int first, int visible) {
        // counts down through -1..-3 on scroll callbacks before settling at 0
        if (scrollState == -3) {
            scrollState = 0;
        } else {
            scrollState--;
        }

        // Each data index in range is matched against row positions. An index whose row has not
        // been inflated gets no load.
        for (int i = first; i < first + visible; i++) {
            for (ItemHolder h : holders) {
                if (h.position == i) {
                    for (int j = 0; j < viewIds.length; j++) {
                        View v = h.itemView.findViewById(viewIds[j]);
                        // Only ImageViews whose item value is non-null get a thumbnail request,
                        // using the value's string form as the path.
                        if (v instanceof ImageView && this.data.get(i).get(keys[j]) != null) {
                            String uri = this.data.get(i).get(keys[j]).toString();
                            loadThumbnail((ImageView) v, uri, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks the same nested loops as loadRange, using the range recorded by onScroll. When
     * placeholderEnabled is true, it also calls setImageFromPath for each path, after requesting
     * the thumbnail.
     */
    private void loadPageThumbnails() {
        for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
            for (ItemHolder h : holders) {
                if (h.position == i) {
                    for (int j = 0; j < viewIds.length; j++) {
                        View v = h.itemView.findViewById(viewIds[j]);
                        if (v instanceof ImageView) {
                            Log.e("VideoEditor", "mData=" + data.size());
                            if (data.get(i).get(keys[j]) != null) {
                                String uri = this.data.get(i).get(keys[j])
                                        .toString();
                                loadThumbnail((ImageView) v, uri, i);
                                if (placeholderEnabled) {
                                    setImageFromPath((ImageView) v, uri);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // load thumbnail
    private void loadThumbnail(final ImageView v, final String path, final int position) {
        // The item itself is kept, as setData or a filter may move or drop its position before
        // the load ends.
        final Map<String, ?> item = data.get(position);
        // On success, the row update and the write-back are posted to the handler.
        ImageDownloader.loadVideoThumbnail(path, new ImageDownloader.DownloadListener() {
            @Override
            public void onSuccess(String resultPath) {
                if (resultPath != null) {
                    String resUri = null;
                    // Finds the key bound to this ImageView's id, then reads the item's current
                    // value for it.
                    if (viewIds != null) {
                        String key = null;
                        for (int i = 0; i < MapListAdapter.this.viewIds.length; i++) {
                            if (MapListAdapter.this.viewIds[i] == v.getId()) {
                                key = MapListAdapter.this.keys[i];
                                break;
                            }
                        }

                        resUri = (String) item.get(key);
                    }

                    // The update is applied only when the result differs from the value already
                    // stored, so a path written back by an earlier load is not applied again.
                    if (!resultPath.equals(resUri)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (holders == null || holders.size() == 0) {
                                    return;
                                }

                                // The row is looked up again by its item, because the row that
                                // asked for the load may since have been recycled for another
                                // item.
                                for (ItemHolder h : holders) {
                                    // Compares by reference: the same map object, not an equal
                                    // one.
                                    if (h.data == item) {
                                        ((ImageView) h.itemView.findViewById(v.getId()))
                                                .setImageURI(Uri.parse(resultPath));
                                        break;
                                    }
                                }
                                String key = null;
                                for (int j = 0; j < viewIds.length; j++) {
                                    if (viewIds[j] == v.getId()) {
                                        key = keys[j];
                                        break;
                                    }
                                }
                                ((Map<String, Object>) item).put(key, resultPath);
                            }
                        });
                    }
                }
            }

            @Override
            public void onError(String path) {
                logDebug("image load fail : " + path);
            }
        });
    }

    /**
     * Wraps one inflated row. position and data are overwritten on each rebind in obtainView, so
     * they always describe the row's current item.
     */
    final class ItemHolder {
        View itemView;
        Map<String, ?> data;
        int position;

        android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clicks take no action
            }
        };

        android.view.View.OnLongClickListener longClickListener = new android.view.View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The handler's result decides whether the long click is consumed.
                return longClickHandler.onItemLongClick();
            }
        };

        android.view.View.OnTouchListener touchListener = new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The handler's result decides whether the touch event is consumed.
                return touchHandler.onItemTouch();
            }
        };

        ItemHolder(int position, ViewGroup parent, Map<String, ?> data) {
            // Inflated with the parent for layout params but not attached; the list attaches the
            // returned row itself.
            this.itemView = inflater.inflate(itemLayout, parent, false);
            this.position = position;
            this.data = data;

            // All three kinds of listener are installed only when clickHandler is non-null. They
            // are installed once, at inflation, so a row keeps the listeners it got at that time.
            if (clickHandler != null) {
                if (clickHandler != null && clickViewIds != null && clickViewIds.length > 0) {
                    for (int id : clickViewIds) {
                        this.itemView.findViewById(id).setOnClickListener(clickListener);
                    }
                }
                if (longClickHandler != null && longClickViewIds != null
                        && longClickViewIds.length > 0) {
                    for (int id : longClickViewIds) {
                        this.itemView.findViewById(id).setOnLongClickListener(longClickListener);
                    }
                }
                if (touchHandler != null && touchViewIds != null && touchViewIds.length > 0) {
                    for (int id : touchViewIds) {
                        this.itemView.findViewById(id).setOnTouchListener(touchListener);
                    }
                }
            }
        }
    }

    private void notifyAttached(View itemView, int position) {
        if (attachListener != null) {
            // Called after every bind, so a reused row reports each new position it shows.
            attachListener.onAttached(itemView, position);
        }
    }

    private static void logDebug(String s) {
        Log.i(MapListAdapter.class.getSimpleName(), s);
    }



    public static interface AttachListener {
        void onAttached(View itemView, int position);
    }

    public static interface BindGate {
        boolean isBindSuppressed();
    }

    public static interface ClickHandler {
    }



    public static interface LongClickHandler {
        boolean onItemLongClick();
    }

 

    public static interface TouchHandler {
        boolean onItemTouch();
    }

    /**
     * Clears the caller's data list in place and drops every reference held here. getCount and
     * getView would fail afterwards, so the list must stop using this adapter first.
     */
    public final void release() {
        this.viewIds = null;
        this.keys = null;
        this.bindGate = null;
        this.data.clear();
        this.data = null;
        this.inflater = null;
        this.filter = null;
        if (this.filteredData != null) {
            this.filteredData.clear();
            this.filteredData = null;
        }
        this.holders.clear();
        this.holders = null;
        this.clickViewIds = null;
        this.longClickViewIds = null;
        this.touchViewIds = null;
    }

    public final void enableHeader() {
        // Call when the list has one header view, so onScroll offsets positions by one.
        this.headerCount = 1;
    }

    public final void setAttachListener(AttachListener attachListener) {
        this.attachListener = attachListener;
    }



    public final void setData(List<T> data) {
        this.data = data;
        // Drops the filter snapshot so the next filter pass copies the new list.
        this.filteredData = null;
        notifyDataSetChanged();
    }

    private final class MapFilter extends Filter {
        private MapFilter() {
        }

        /**
         * Runs on the Filter worker thread. The source is the snapshot in filteredData, so items
         * added to data after the first filter are not searched until setData replaces it.
         */
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            if (filteredData == null) {
                // The snapshot is created on the first pass after construction or setData.
                filteredData = new ArrayList<Map<String, ?>>(data);
            }
            // An empty or null prefix restores the whole snapshot.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<Map<String, ?>> list = filteredData;
                results.values = list;
                results.count = list.size();
            } else {
                // Both the prefix and each word are lower-cased with the default locale before
                // prefix matching.
                String prefixString = prefix.toString().toLowerCase();
                ArrayList<Map<String, ?>> originalValues = filteredData;
                int count = originalValues.size();
                ArrayList<Map<String, ?>> newValues = new ArrayList<Map<String, ?>>(count);
                for (int i = 0; i < count; i++) {
                    Map<String, ?> h = originalValues.get(i);
                    if (h != null) {
                        int len = MapListAdapter.this.viewIds.length;
                        keys: for (int j = 0; j < len; j++) {
                            // Every key's value must be a non-null String. A match is any
                            // space-separated word starting with the prefix, ignoring case:
                            // "Summer Trip" matches "tr". An item is added once, at its first
                            // matching key.
                            String str = (String) h.get(MapListAdapter.this.keys[j]);
                            String[] words = str.split(" ");
                            for (String word : words) {
                                if (word.toLowerCase().startsWith(prefixString)) {
                                    newValues.add(h);
                                    break keys;
                                }
                            }
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // noinspection unchecked
            data = (List<T>) results.values;
            // A result with no items marks the data invalidated rather than changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * set image resource for ImageView from path
     *
     * @param v ImageView
     * @param path path
     */
    private void setImageFromPath(ImageView v, String path) {
        int resid;
        try {
            resid = Integer.parseInt(path);
            v.setImageResource(resid);
        } catch (NumberFormatException ex) {
            if (path.startsWith("http://")) {
                if (placeholderRes != 0) {
                    v.setImageResource(placeholderRes);
                }
            } else if (path.startsWith(externalStoragePath)) {
                File f = new File(path);
                if (f.exists()) {
                    // A new Handler on the calling thread replaces the shared field, and the task
                    // is posted to it with a 1 ms delay, so decoding happens later rather than
                    // inside the bind call.
                    handler = new Handler();
                    ThumbnailLoadTask thumbLoadTask = new ThumbnailLoadTask(this, path, v);
                    handler.postDelayed(thumbLoadTask, 1);
                } else if (placeholderRes != 0) {
                    v.setImageResource(placeholderRes);
                }
            }
        }

    }

    /**
     * Matches the text from the last dot onward, ignoring case, so "clip.MP4" counts. A path with
     * no dot, such as a cached thumbnail's, is no video.
     */
    public static boolean isVideoFile(String path) {
        String extension = path.substring(Math.max(0, path.lastIndexOf(".")));
        return extension.equalsIgnoreCase(".mp4") || extension.equalsIgnoreCase(".3gp") || extension.equalsIgnoreCase(".m4v");

    }

    /**
     * Returns null when the path was never cached or when its soft reference has been cleared.
     */
    public final Bitmap getCachedBitmap(String path) {
        Bitmap bmp = null;
        if (bitmapCache.containsKey(path)) {
            SoftReference<Bitmap> softRef = bitmapCache.get(path);
            bmp = softRef.get();
        }

        return bmp;
    }
}
