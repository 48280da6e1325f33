/*
 * Wraps a PopupWindow holding a ListView of string items. The constructor inflates the menu layout
 * and attaches an adapter that reads the items list on every row request. addItems appends titles,
 * setItemClickListener forwards taps to the caller, and showBelow anchors the window under a view.
 * The adapter is never told of changes, so items should be added before showBelow; closing after a
 * choice is left to the caller through dismiss.
 */
package com.norrerix.videoeditor.tool;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;

import java.util.ArrayList;

// popup menu
public final class PopupMenu {
    private Context context;
    private ArrayList<String> items;
    private PopupWindow popup;
    private ListView listView;

    public PopupMenu(Context ctx) {
        this.context = ctx;
        // Starts with room for five titles and grows as addItems appends more.
        items = new ArrayList<String>(5);
        LayoutInflater layoutInflater = LayoutInflater.from(ctx);
        View menuView = layoutInflater.inflate(R.layout.vde_popmenu, null);

        listView = (ListView) menuView.findViewById(R.id.vde_listView);
        // The adapter is an inner class reading this instance's items and context, so it sees
        // every title added later.
        listView.setAdapter(new MenuAdapter());
        listView.setFocusableInTouchMode(true);
        listView.setFocusable(true);
        popup = new PopupWindow(menuView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable is set so the outside-touch dismissal enabled in showBelow can
        // take effect.
        popup.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * Appends in array order with no duplicate check; a null array throws.
     */
    public final void addItems(String[] titles) {
        for (String title : titles) {
            items.add(title);
        }
    }

    public final void dismiss() {
        popup.dismiss();
    }

    public final void setItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public final void showBelow(View contextView) {
        int yOffset = this.context.getResources().getDimensionPixelSize(
                R.dimen.popmenu_yoff);
        // Shifts 10 pixels right of the anchor's left edge and popmenu_yoff pixels below its
        // bottom edge.
        popup.showAsDropDown(contextView, 10, yOffset);
        // Focus and outside touch are set after showing, so update() is needed to apply them to
        // the window already on screen.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.update();
    }

    private final class MenuAdapter extends BaseAdapter {
        @Override
        public final int getCount() {
            return items.size();
        }

        @Override
        public final Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // Same view-holder pattern as ShareAdapter: inflate and cache the label once, then
            // reuse it from the tag.
            ItemHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.vde_pomenu_item, null);
                holder = new ItemHolder();

                convertView.setTag(holder);// 绑定 ViewHolder 到 View上
                holder.label = (TextView) convertView
                        .findViewById(R.id.vde_textView);
            } else {
                holder = (ItemHolder) convertView
                        .getTag();// 从convertView获取出ViewHolder
            }
            // set item value
            String item = items.get(position);
            holder.label.setText(item);
            return convertView;
        }

        private final class ItemHolder {
            TextView label;
        }
    }
}
