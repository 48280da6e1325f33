/*
 * Shows a list of GridItem entries as a grid inside a dialog that uses the gridview_dialog style,
 * and reports which cell was tapped. The constructor only stores the context, items and listener.
 * The views, the adapter and the click wiring are built in onCreate, so the view fields stay null
 * until the dialog is first created. A tap on a grid cell passes its position to the
 * ItemSelectListener, if one is set, and then dismisses the dialog. The left button always
 * dismisses, while the close button dismisses only when pendingItem is null.
 */
package com.norrerix.videoeditor.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.adapter.GridItemAdapter;

import java.util.ArrayList;

/**
 * Dialog that shows a grid of items and reports
 * the position of the selected one.
 */
public final class GridDialog extends AlertDialog implements View.OnClickListener, 
AdapterView.OnItemClickListener {

    // The dialog buttons.
    private Button                  closeButton;
    private Button                  leftButton;
    private RelativeLayout          bottomLayout;
    private RelativeLayout          contentLayout;

    private TextView                titleView;

    // The dialog's shown grid items.
    private GridView                gridView;
    private GridItemAdapter         adapter;
    private ArrayList<GridItem>     items;

    // Useful helper variables.
    private Context                 context;
    private LayoutInflater          inflater;

    // Outside listener to dialog interaction actions.
    private ItemSelectListener      listener;

    /**
     * The close button checks this field: while it holds a non-null value, tapping close leaves
     * the dialog open.
     */
    private Object                  pendingItem  = null;
    private Object                  pendingValue = null;


    /**
     * Constructor.
     *
     * @param context
     * @param items
     * @param listener
     */
    public GridDialog(Context context, ArrayList<GridItem> items, ItemSelectListener listener) {
        // The style resource is passed as the dialog theme, so the grid dialog's look comes from
        // it rather than from the default AlertDialog theme.
        super(context, R.style.gridview_dialog);

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Keeps the caller's list reference; the adapter receives it only later, in onCreate.
        this.items = items;
        this.listener = listener;
    }


    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View v) {
        // left button closes the dialog
        if (v.equals(leftButton)) {
            dismiss();
        }

        if (v.equals(closeButton)) {
            // close only when no item is pending
            if(pendingItem == null) {
                // With pendingItem still null from its initializer, this behaves like the left
                // button.
                dismiss();
            }
        }
    }
    

    /* (non-Javadoc)
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find no views and
        // return null.
        setContentView(R.layout.vde_gridview_dialog_grid);

        closeButton = (Button) findViewById(R.id.vde_btn_dialog_close);
        gridView = (GridView) findViewById(R.id.vde_gridview);
        leftButton = (Button) findViewById(R.id.vde_com_dialog_btn_left);
        bottomLayout = (RelativeLayout) findViewById(R.id.vde_dialog_bottom_layout);
        contentLayout = (RelativeLayout) findViewById(R.id.vde_dialog_content);
        titleView = (TextView) findViewById(R.id.vde_txt_dialog_title);

        closeButton.setOnClickListener(this);
        // The adapter is given the dialog itself along with the item list passed to the
        // constructor.
        adapter = new GridItemAdapter(this, items);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        leftButton.setOnClickListener(this);
    }


    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        if (listener != null) {
            // Reports the grid position of the tapped cell, not the GridItem's value field;
            // callers map it back to the item themselves.
            listener.select(pos);
        }
        // Dismisses even when no listener was supplied, so a tap always closes the dialog.
        dismiss();
    }
}
