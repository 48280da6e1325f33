/*
 * Backs a dialog's grid with one TextView per GridItem. Each cell is built on the dialog's
 * context, or is a recycled cell reused from the grid.
 */
package com.norrerix.videoeditor.adapter;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norrerix.videoeditor.tool.GridItem;

import java.util.ArrayList;

/**
 * Cells of a GridDialog: each item's icon above its label, in list order, so a cell's position
 * is its item's index.
 */
public class GridItemAdapter extends BaseAdapter {
    private final Dialog dialog;
    private final ArrayList<GridItem> items;

    public GridItemAdapter(Dialog dialog, ArrayList<GridItem> items) {
        this.dialog = dialog;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is cast straight to TextView, so it only works with cells this adapter
        // made itself.
        TextView cell = convertView != null ? (TextView) convertView : new TextView(dialog.getContext());
        cell.setGravity(Gravity.CENTER);
        cell.setText(items.get(position).label);
        // The icon goes in the top slot at its intrinsic size, which puts it above the label;
        // setting it on every call replaces whatever a recycled cell showed.
        cell.setCompoundDrawablesWithIntrinsicBounds(null, items.get(position).icon, null, null);
        return cell;
    }
}
