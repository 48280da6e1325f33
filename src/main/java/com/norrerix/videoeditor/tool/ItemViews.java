/*
 * Holder pairing an icon view and a label view for one list row.
 */
package com.norrerix.videoeditor.tool;

import android.widget.ImageView;
import android.widget.TextView;

public final class ItemViews {
	public ImageView icon;
	public TextView label;
}
