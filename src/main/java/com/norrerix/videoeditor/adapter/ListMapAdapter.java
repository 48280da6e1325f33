/*
 * Binds a list of string-keyed maps to inflated rows, copying each mapped value into the view
 * paired with its key as text, a check state or an image. Rows are tracked through ItemHolder
 * objects so that images can be loaded after binding for the visible range only. onScroll and
 * onScrollStateChanged record that range, and both they and notifyDataSetChanged start the
 * downloads. A finished download is shown only in the row that still holds the same item, and its
 * path is written back into that item. The filter narrows the list by word prefix, and the full
 * list is kept so the filter can be cleared.
 */
package com.norrerix.videoeditor.adapter;

import android.content.Context;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * fromKeys[i] names the item value shown in the view whose id is toIds[i], so the two arrays are
 * read in step and fromKeys must be at least as long as toIds.
 */
public class ListMapAdapter<T extends Map<String, ?>> extends BaseAdapter
        implements AbsListView.OnScrollListener, Filterable {

    private ListFilter listFilter;

    private List<T> data;
    private final String[] fromKeys;
    private final int[] toIds;
    private int dropDownLayoutRes;
    private final int rowLayoutRes;
    private final LayoutInflater inflater;

    private BindInterceptor bindInterceptor;

    /**
     * One holder exists per inflated row, and holders are never removed. Rows are found by
     * scanning this list, and each holder's position field is what image loading uses to map a
     * data index to a live view.
     */
    private final List<ItemHolder> holders;

    /**
     * Copied from data at the first filter call and kept after that, so every later filter starts
     * from the full list rather than from the last result.
     */
    private ArrayList<Map<String, ?>> unfilteredData;

    private int[] clickIds;
    private int[] longClickIds;
    private int[] touchIds;

    private ClickHandler clickHandler;
    private LongClickHandler longClickHandler;
    private TouchHandler touchHandler;

    // Remote images are loaded for the visible range only, so the first
    // visible position and the number of visible items are tracked
    private int firstVisible = 0;
    /**
     * Created during construction, so it posts to the looper of the constructing thread.
     */
    Handler handler = new Handler();

    /**
     * Number of leading list positions that are not adapter items. onScroll subtracts it to turn
     * list positions into data indices.
     */
    private int scrollOffset = 0;
    private boolean footerEnabled;
    private int placeholderRes;
    private boolean showPlaceholder;

    private float density = 0;
    private int screenWidth = 0;

    /**
     * The values -1, -2 and -3 form a countdown that runs until the list reports a real scroll
     * state; see loadVisibleImages.
     */
    private int scrollState = -1;

    private final String storageRoot = Environment.getExternalStorageDirectory()
            .getAbsolutePath();
    /**
     * Until the first onScroll call, image loading covers data indices 0 through 14.
     */
    private int visibleCount = 15;

    private Context context;

    public ListMapAdapter(Context context, List<T> data, int rowLayout,
            String[] from, int[] to) {
        this.data = data;
        // Drop-down rows use the same layout as normal rows.
        this.dropDownLayoutRes = rowLayout;
        this.rowLayoutRes = rowLayout;
        this.fromKeys = from;
        this.toIds = to;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        holders = new ArrayList<ItemHolder>();

        placeholderRes = R.drawable.vde_photo;
        showPlaceholder = false;

        // Screen width and density are cached here for measuring the footer in obtainView.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        density = dm.density;
        this.context = context;
    }

    /**
     * Consulted while data is bound to a view; returning true skips the
     * default binding.
     */

    public static interface BindInterceptor {
        public boolean intercept();
    }

    public static interface ClickHandler {
    }

    public static interface LongClickHandler {
        /**
         * The result is returned as the long-click listener's consumed flag.
         */
        public boolean handleLongClick();
    }

    public static interface TouchHandler {
        /**
         * The result is returned as the touch listener's consumed flag, so true stops further
         * handling of the event.
         */
        public boolean handleTouch();
    }

    /**
     * A class to hold references to row components and data without requiring a
     * lookup on each use.
     */

    final class ItemHolder {

        View itemView;
        Map<String, ?> data;
        int position;

        /**
         * Inflates a new row without attaching it to parent. Listeners are attached only when
         * clickHandler is set, and long-click and touch listeners also need their own handler and
         * a non-empty id array. Every listed id must exist in the row, because the result of
         * findViewById is used directly.
         */
        ItemHolder(int position, ViewGroup parent, Map data) {
            itemView = inflater.inflate(rowLayoutRes, parent, false);
            this.position = position;
            this.data = data;
            if (clickHandler != null) {
                if (clickHandler != null && clickIds != null
                        && clickIds.length > 0) {
                    for (int id : clickIds) {
                        itemView.findViewById(id).setOnClickListener(
                                clickListener);
                    }
                }

                if (longClickHandler != null && longClickIds != null
                        && longClickIds.length > 0) {
                    for (int id : longClickIds) {
                        itemView.findViewById(id).setOnLongClickListener(
                                longClickListener);
                    }

                }
                if (touchHandler != null && touchIds != null
                        && touchIds.length > 0) {
                    for (int id : touchIds) {
                        itemView.findViewById(id).setOnTouchListener(
                                touchListener);
                    }

                }
            }
        }

        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        };

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return longClickHandler.handleLongClick();
            }

        };

        View.OnTouchListener touchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchHandler.handleTouch();
            }

        };
    }

    private static void logDebug(String what) {
        Log.i(ListMapAdapter.class.getSimpleName(), what);
    }

    /**
     * Fills each view listed in toIds from the item's matching key. Ids not found in the row are
     * skipped, and a null item leaves the row as it was.
     */
    private void bindRow(int position, View row) {
        CharSequence representation;
        T data = this.data.get(position);
        if (data == null)
            return;
        BindInterceptor interceptor = bindInterceptor;
        String[] fromKeys = this.fromKeys;

        final int[] toIds = this.toIds;
        for (int i = 0, n = toIds.length; i < n; i++) {
            View v = row.findViewById(toIds[i]);
            if (v == null)
                continue;

            Object value = data.get(fromKeys[i]);
            // A null value becomes empty text, so a TextView is cleared rather than keeping the
            // old text of a recycled row.
            if (value == null) {
                representation = "";
            } else if (value instanceof CharSequence) {
                representation = (CharSequence) value;
            } else {
                representation = value.toString();
            }

            if (representation == null)
                representation = "";

            boolean bound = false;
            if (interceptor != null) {
                bound = interceptor.intercept();
            }
            if (!bound) {
                // Checkable views take a Boolean. A Checkable that is also a TextView falls back
                // to text for other values, and any other Checkable throws.
                if (v instanceof Checkable) {
                    if (value instanceof Boolean) {
                        ((Checkable) v).setChecked((Boolean) value);
                    } else if (v instanceof TextView) {
                        ((TextView) v).setText(representation);
                    } else {
                        throw new IllegalStateException(v.getClass()
                                .getName()
                                + " should be bound to a Boolean, not a "
                                + ((value == null) ? "<unknown type>" : value
                                        .getClass()));
                    }
                } else if (v instanceof TextView) {
                    ((TextView) v).setText(representation);
                } else if (v instanceof ImageView) {
                    // An Integer is taken as a drawable resource id. When showPlaceholder is set,
                    // every non-Integer image shows the placeholder here, and loadAllRemoteImages
                    // replaces it later.
                    if (value instanceof Integer) {
                        ((ImageView) v).setImageResource((Integer) value);
                    } else if (showPlaceholder && placeholderRes != 0) {
                        ((ImageView) v).setImageResource(placeholderRes);
                    } else {
                        // A remote URL only gets the placeholder at this point; the download
                        // itself is started later from the scroll callbacks.
                        loadLocalImage((ImageView) v, representation
                                .toString());
                    }
                } else {
                    throw new IllegalStateException(
                            v.getClass().getName()
                                    + " is not a "
                                    +
                                    " view that can be bounds by this SimpleAdapter");
                }
            }
        }

    }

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
        if (listFilter == null) {
            listFilter = new ListFilter();
        }
        return listFilter;
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when filtering reorders or drops items.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return obtainView(position, convertView, parent);
    }

    /**
     * Serves both getView and getDropDownView. When no row is offered, one is inflated, registered
     * and bound. Then, for new and recycled rows alike, the row's holder is found, its position
     * and data are set to this index, the row is bound and the listener is told.
     */
    private View obtainView(int position, View row, ViewGroup parent) {
        logDebug("start " + position);
        ItemHolder holder = null;
        if (row == null) {
            holder = new ItemHolder(position, parent, data.get(position));
            row = holder.itemView;
            holders.add(holder);
            bindRow(position, row);
            notifyViewBound(row, position);
        }
        holder = null;
        for (ItemHolder h : holders) {

            // Rows are matched by view identity. Setting h.position records which data index this
            // recycled row now shows, and image loading relies on it. The row must have been
            // inflated by this adapter, or holder stays null.
            if (h.itemView.equals(row)) {
                holder = h;
                h.position = position;
                break;
            }
        }
        bindRow(position, row);
        notifyViewBound(row, position);

        // The holder keeps the item itself rather than a copy, and a finished download finds its
        // row by comparing this reference.
        holder.data = data.get(position);

        // footer: hidden by a negative bottom margin unless "type" is not "false"
        if (footerEnabled) {
            // While the footer is enabled, every row must contain a LinearLayout with this id, and
            // every item must carry a "type" value.
            LinearLayout llFooter = (LinearLayout) row
                    .findViewById(R.id.vde_footer);

            // The footer is measured at the screen width less 10dp, with free height. For example,
            // a screen 1080 px wide at density 2 gives 1060 px. A negative bottom margin equal to
            // the measured height pulls the footer out of view.
            llFooter.measure(
                    View.MeasureSpec.makeMeasureSpec(
                            (int) (screenWidth - 10f * density),
                            View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llFooter
                    .getLayoutParams();
            layoutParams.bottomMargin = -llFooter.getMeasuredHeight();

            if ((holder.data.get("type")).equals("false")) {
                layoutParams.bottomMargin = -llFooter.getMeasuredHeight();
            } else {
                layoutParams.bottomMargin = 0;
            }
        }

        return row;
    }

    /**
     * Also restarts remote image loading for the tracked visible range. The loading is posted, so
     * it runs after this call returns rather than inside it.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        handler.post(new Runnable() {

            @Override
            public void run() {
                loadAllRemoteImages();
            }
        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        logDebug("onScroll first:" + firstVisibleItem + "  visible:"
                + visibleItemCount + "  total:" + totalItemCount);

        int visibleC = 0;
        // When header positions are still on screen, they are dropped from the count. For example,
        // with scrollOffset 2, firstVisibleItem 1 and visibleItemCount 8, the result is data
        // indices 0 to 6, that is seven items.
        if (firstVisibleItem < scrollOffset) {
            visibleC = visibleItemCount
                    - (scrollOffset - firstVisibleItem);
            firstVisibleItem = 0;
        } else {
            firstVisibleItem = firstVisibleItem - scrollOffset;
            visibleC = visibleItemCount;
        }

        // Images load here only while the countdown in scrollState is running. Once the list
        // reports a real state, onScroll only records the range.
        if (scrollState == -1) {
            loadVisibleImages(firstVisibleItem, visibleC);
        } else if (scrollState == -2) {
            loadVisibleImages(firstVisibleItem, visibleC);

        } else if (scrollState == -3) {
            loadVisibleImages(firstVisibleItem, visibleC);

        }

        // Saved for loadAllRemoteImages, which reuses this range when scrolling stops or the data
        // changes.
        this.firstVisible = firstVisibleItem;
        this.visibleCount = visibleC;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;

        logDebug("onScrollStateChanged");
        // Only the idle state starts loading, so rows that pass by during a fling or a drag start
        // no downloads.
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                loadAllRemoteImages();

                break;
        }

    }

    public interface OnViewBoundListener {
        public void onViewBound(View view, int position);
    }

    private OnViewBoundListener viewBoundListener;

    public final void setOnViewBoundListener(OnViewBoundListener listener) {
        viewBoundListener = listener;
    }

    public final void enableFooter() {
        footerEnabled = true;
    }

    private void loadLocalImage(ImageView v, String url) {
        try {
            // the value may be a drawable resource id
            int id = Integer.parseInt(url);
            v.setImageResource(id);
        } catch (NumberFormatException e) {
            if (url.startsWith("http://")) {
                if (placeholderRes != 0) {
                    v.setImageResource(placeholderRes);
                }
            } else if (url.startsWith(storageRoot)) {
                File file = new File(url);
                if (file.exists()) {
                    v.setImageURI(Uri.parse(url));
                } else if (placeholderRes != 0) {
                    v.setImageResource(placeholderRes);
                }
            }
        }
    }

    private void notifyViewBound(View view, int position) {
        if (viewBoundListener != null) {
            viewBoundListener.onViewBound(view, position);
        }
    }

    /**
     * Shows the placeholder while ImageDownloader fetches url. On success, the local file is shown
     * in whichever row still holds the same item, and its path is written back into that item.
     */
    private void loadRemoteImage(final ImageView v, String url, int p) {
        // The item itself is kept, as a filter may move or drop its position before the
        // download ends.
        final Map<String, ?> item = data.get(p);

        if (placeholderRes > 0) {
            v.setImageResource(placeholderRes);
        }

        ImageDownloader.loadRemoteImage(url,
                new ImageDownloader.DownloadListener() {

                    @Override
                    public void onSuccess(String imagePath) {
                        if (imagePath == null) {
                            return;
                        }

                        String key = null;

                        // The key is found by matching the view id against toIds, using the same
                        // pairing as bindRow.
                        for (int i = 0; i < toIds.length; i++) {
                            if (toIds[i] == v.getId()) {
                                key = fromKeys[i];
                                break;
                            }
                        }

                        // A result equal to the item's current value needs no update.
                        if (!imagePath.equals(item.get(key))) {

                            final String path = imagePath;
                            // Views and the item are changed only inside this posted task, which
                            // runs on the handler's thread.
                            handler.post(new Runnable() {

                                @Override
                                public void run() {

                                    // The row is looked up by its item rather than by v, because v
                                    // may have been recycled to show another item while the
                                    // download ran.
                                    for (ItemHolder hold : holders) {
                                        if (hold.data == item) {
                                            ((ImageView) hold.itemView
                                                    .findViewById(v.getId()))
                                                    .setImageURI(Uri
                                                            .parse(path));
                                            break;
                                        }
                                    }

                                    String storeKey = null;
                                    for (int i = 0; i < toIds.length; i++) {
                                        if (toIds[i] == v.getId()) {
                                            storeKey = fromKeys[i];
                                            break;
                                        }
                                    }
                                    ((Map) item).put(storeKey, path);

                                }

                            });
                        }
                    }

                    @Override
                    public void onError(String urlOrPath) {
                        logDebug("image load fail : " + urlOrPath);
                    }

                });
    }

    /**
     * Each call steps the countdown: -1 becomes -2, -2 becomes -3 and -3 becomes 0. So the first
     * three onScroll calls load images, and after that only a report of the idle state or a data
     * change does.
     */
    private void loadVisibleImages(int firstVisible, int visibleCount) {
        String url;

        if (scrollState == -3) {
            scrollState = 0;
        } else {
            scrollState--;
        }

        for (int i = firstVisible; i < visibleCount + firstVisible; i++) {
            for (ItemHolder hold : holders) {
                if (hold.position == i) {
                    View v;
                    for (int j = 0; j < toIds.length; j++) {
                        v = hold.itemView.findViewById(toIds[j]);
                        if (v instanceof ImageView) {
                            if (data.get(i).get(fromKeys[j]) != null) {
                                url = data.get(i).get(fromKeys[j])
                                        .toString();
                                if (url.startsWith("http://")) {
                                    logDebug("setViewImage");
                                    loadRemoteImage((ImageView) v, url, i);
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Runs the same scan as loadVisibleImages over the range saved by onScroll, without touching
     * scrollState. When showPlaceholder is set, values that are not URLs are also loaded through
     * loadLocalImage, replacing the placeholder that bindRow showed.
     */
    private void loadAllRemoteImages() {
        for (int i = firstVisible; i < visibleCount + firstVisible; i++) {
            for (ItemHolder hold : holders) {

                if (hold.position == i) {
                    View v;
                    for (int j = 0; j < toIds.length; j++) {
                        v = hold.itemView.findViewById(toIds[j]);
                        if (v instanceof ImageView) {
                            if (data.get(i).get(fromKeys[j]) != null) {
                                String url = data.get(i).get(fromKeys[j])
                                        .toString();
                                if (url.startsWith("http://")) {
                                    logDebug("setViewImage");
                                    loadRemoteImage((ImageView) v, url, i);
                                } else if (showPlaceholder) {
                                    loadLocalImage((ImageView) v, url);
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Filters on a background thread in performFiltering and swaps the result in through
     * publishResults; an empty or null prefix restores the full list.
     */
    private final class ListFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            if (unfilteredData == null) {
                unfilteredData = new ArrayList<Map<String, ?>>(data);
            }

            if (prefix == null || prefix.length() == 0) {
                ArrayList<Map<String, ?>> list = unfilteredData;
                results.values = list;
                results.count = list.size();
            } else {
                // Matching ignores case and works by word prefix. For example, "ca" matches "my
                // cat" through "cat", while "at" matches neither word.
                String prefixString = prefix.toString().toLowerCase();
                ArrayList<Map<String, ?>> unfiltredValues = unfilteredData;
                int count = unfiltredValues.size();
                ArrayList<Map<String, ?>> newValues = new ArrayList<Map<String, ?>>(
                        count);

                for (int i = 0; i < count; i++) {
                    Map<String, ?> h = unfiltredValues.get(i);
                    if (h != null) {
                        int len = toIds.length;

                        // An item is added once, at its first matching field.
                        fields: for (int j = 0; j < len; j++) {
                            // Each mapped value must be a String, because it is cast and split
                            // directly.
                            final String str = (String) h.get(fromKeys[j]);

                            final String[] words = str.split(" ");
                            final int wordCount = words.length;

                            // Start at index 0, in case valueText starts with
                            // space(s)
                            for (int k = 0; k < wordCount; k++) {
                                if (words[k].toLowerCase().startsWith(
                                        prefixString)) {
                                    newValues.add(h);
                                    break fields;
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

        /**
         * Replaces data with the result list. For an empty prefix that list is unfilteredData
         * itself, so the adapter then shares it. A non-empty result refreshes the rows and reloads
         * images, and an empty one invalidates the data set.
         */
        @Override
        protected void publishResults(CharSequence constraint,
                FilterResults results) {
            // noinspection unchecked
            data = (List<T>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
