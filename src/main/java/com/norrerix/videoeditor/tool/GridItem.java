package com.norrerix.videoeditor.tool;

import android.graphics.drawable.Drawable;

/**
 * Grid view dialog custom item class. 
 */
public final class GridItem {

    // Item label.
    public CharSequence label;

    // Item icon.
    public Drawable     icon;

    // Item value.
    public int          value;

    // Item image resource; -1 when the icon is shown instead.
    public int          imageResId;

}
