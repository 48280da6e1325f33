/*
 * A TextView that records in a private flag whether it is currently attached to a window, setting
 * the flag on attach and clearing it on detach.
 */
package com.norrerix.videoeditor.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ChanelName extends TextView {
    private boolean attached;

    /**
     * Used by layout inflation; it delegates with a default style of 0.
     */
    public ChanelName(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChanelName(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!attached) {
            attached = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (attached) {
            attached = false;
        }
    }
}
