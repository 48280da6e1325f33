package com.norrerix.videoeditor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norrerix.videoeditor.loader.ThumbnailLoader;

import java.util.List;

/**
 * The image grid of one photo album: one MediaStore thumbnail per image id, in list order.
 */
public final class ImageGridAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> ids;
    private final ThumbnailLoader loader = new ThumbnailLoader();
    /**
     * 0 until the grid has been measured.
     */
    private int columnCount = 0;
    private int columnWidth = 0;
    public final GridFilter filter = new GridFilter();

    public ImageGridAdapter(Context context, List<String> ids) {
        this.context = context;
        this.ids = ids;
    }

    /**
     * setFilter("") is asked after a clip is added: the grid is drawn again. Positions stay those of
     * the caller's list.
     */
    public final class GridFilter {
        public void setFilter(String text) {
            notifyDataSetChanged();
        }
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int count) {
        columnCount = count;
    }

    /**
     * Cells are square, columnWidth on each side.
     */
    public void setColumnWidth(int width) {
        columnWidth = width;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return ids.size();
    }

    @Override
    public Object getItem(int position) {
        return ids.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ImageView imageView = (ImageView) view;
        if (imageView == null) {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        if (columnWidth > 0) {
            imageView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
        }
        imageView.setImageBitmap(null);
        loader.display(ids.get(position), imageView, context);
        return imageView;
    }

    public void release() {
        loader.cache.clear();
    }
}
