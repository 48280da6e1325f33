/*
 * Backs a list view with a List of MediaInfo albums shared with its caller, so a row's position is
 * the album's index in that list. addAlbum grows the list and redraws, and getView fills each row
 * from the album at its position.
 */
package com.norrerix.videoeditor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.tool.MediaInfo;

import java.util.List;

/**
 * The photo albums: the newest image's thumbnail, the album name and its image count. The list is
 * the caller's, so its positions stay those of the rows.
 */
public final class AlbumListAdapter extends BaseAdapter {
    private final Context context;
    private final List<MediaInfo> albums;

    public AlbumListAdapter(Context context, List<MediaInfo> albums) {
        this.context = context;
        this.albums = albums;
    }

    public void addAlbum(MediaInfo album) {
        // The list object is the caller's, so the caller sees the new album too;
        // notifyDataSetChanged makes the list ask for the count and rows again.
        albums.add(album);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // A row is inflated only when the list offers none to recycle; a reused row keeps its
            // old content until the three setters below overwrite it.
            view = LayoutInflater.from(context).inflate(R.layout.vde_choosevideo_listview_item, null);
        }
        MediaInfo album = albums.get(position);
        ((ImageView) view.findViewById(R.id.vde_itemImage)).setImageBitmap(album.thumbnail);
        ((TextView) view.findViewById(R.id.vde_itemText)).setText(album.title);
        ((TextView) view.findViewById(R.id.vde_itemSize)).setText(album.count);
        return view;
    }
}
