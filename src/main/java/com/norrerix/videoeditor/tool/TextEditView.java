package com.norrerix.videoeditor.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.blueapp.appvideoeditor.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * View that holds the text segments and outlines
 * the empty spaces between them.
 */
public class TextEditView extends FrameLayout {

    // Available text segments.
    private List<TimelineItemView> segments;

    /**
     * Shared by computeRects, which strokes with it, and clearRects, which switches its transfer
     * mode to CLEAR and then to SRC. Any setting left here carries over to the next outline
     * drawing.
     */
    private final Paint           paint;

    // Area rect for empty spaces between text segments.
    private List<HashMap<String, Float>> rects;

    private HashMap<String, View> viewCache;

    // Canvas mechanism entities.
    private       Bitmap bitmap;
    /**
     * Draws into the bitmap below, not onto the screen. Outlines stay in the bitmap until
     * clearRects wipes it.
     */
    private       Canvas canvas;

    // Screen size info.
    int screenWidth;
    int screenHeight;

    // Start position in timeline.
    float startX;

    // Set while the empty space outlines are drawn, cleared when they are removed.
    private boolean active;



    /**
     * Constructor.
     *
     * @param context
     * @param attrs
     */
    public TextEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        segments = new ArrayList<TimelineItemView>();

        rects = new ArrayList<HashMap<String, Float>>();
        viewCache = new HashMap<String, View>();

        // getting screen size info
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;


        paint = new Paint();

        try {
            // Outlines are drawn into this bitmap, so anything wider than the screen or lower than
            // 150 px is cut off, even if the view itself is larger.
            bitmap = Bitmap.createBitmap(screenWidth, 150,
                    Bitmap.Config.ARGB_4444);
        } catch (OutOfMemoryError e) {
            if(bitmap!=null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            System.gc();
            Toast.makeText(context, getResources().getString(R.string.vde_export_outofmemory),
                    Toast.LENGTH_SHORT).show();
        }
        canvas = new Canvas(bitmap);

        // FrameLayout skips onDraw by default; without this the bitmap with the outlines would
        // never be shown.
        setWillNotDraw(false);
    }


    /**
     * Computes the empty spaces between the text segments
     * and draws their outlines.
     */
    public final void computeRects() {
        // rects is only appended to here, never emptied. clearRects must run before a second call,
        // or earlier gaps stay in the list and are stroked again. With no segment the whole track
        // is one gap.
        active = true;
        // Sorting by left edge lets the loop below find gaps by comparing neighbours only.
        Collections.sort(segments, new SegmentComparator());

        // if list contains of single element only
        if (segments.size() == 1) {
            // With a single segment, the left gap only has to exceed 10 px. In the branch below it
            // must exceed 20 px.
            TimelineItemView from = segments.get(0);

            // check from left
            if (from.left - startX > 10) {
                HashMap<String, Float> node = new HashMap<String, Float>();
                node.put("rect_x1", startX);
                // Stops one pixel short of the segment's left edge.
                node.put("rect_x2", from.left - 1);
                rects.add(node);
            }

            // check from right
            float to_right = from.width + from.left;
            HashMap<String, Float> node = new HashMap<String, Float>();
            // The right limit is the view width minus startX. Example: width 1000, startX 50,
            // segment left 100 and width 50, so its right edge is 150. The gap is 950 - 150 = 800
            // > 20, giving the range [150, 950].
            if ((getWidth() - startX) - (to_right) > 20) {
                node.put("rect_x1", to_right);
                node.put("rect_x2", getWidth() - startX);
                rects.add(node);
            }
        } else if (segments.size() == 0) {
            HashMap<String, Float> node = new HashMap<String, Float>();
            node.put("rect_x1", startX);
            node.put("rect_x2", getWidth() - startX);
            rects.add(node);
        } else {
            // first check from left with first element.
            TimelineItemView first = segments.get(0);
            if (first.left - startX > 20) {
                HashMap<String, Float> node = new HashMap<String, Float>();
                node.put("rect_x1", startX);
                node.put("rect_x2", first.left - 1);
                rects.add(node);
            }

            // Only consecutive pairs are compared. Example: a segment ending at 150 and the next
            // starting at 180 leave 30 px, so the range [150, 180] is recorded. Overlapping
            // segments give a negative gap and add nothing.
            for (int i = 0; i < segments.size() - 1; i++) {
                TimelineItemView left = segments.get(i);
                TimelineItemView right = segments.get(i + 1);

                float left_right = left.width + left.left;

                if (right.left - (left_right) > 20) {
                    HashMap<String, Float> node = new HashMap<String, Float>();
                    node.put("rect_x1", left_right);
                    node.put("rect_x2", right.left);

                    rects.add(node);
                }
            }

            // last check from right with last element
            TimelineItemView last = segments.get(segments.size() - 1);
            float last_right = last.width + last.left;
            HashMap<String, Float> node = new HashMap<String, Float>();
            if ((getWidth() - startX) - (last_right) > 20) {
                node.put("rect_x1", last_right);
                node.put("rect_x2", getWidth() - startX);
                rects.add(node);
            }
        }

        Log.e("VideoEditor", "w" + getWidth());
        Log.e("VideoEditor", "rect_list_size = " + rects.size());
        Log.e("VideoEditor", "rect_list_size = " + rects.toString());

        paint.setStrokeWidth(2);
        for (int i = 0; i < rects.size(); i++) {
            HashMap<String, Float> node = rects.get(i);

            // draw nodes
            Log.e("VideoEditor", "draw w = " + (node.get("rect_x2") - 1));
            // Inset by 1 px on each side so the 2 px stroke stays inside the gap, away from the
            // segments' edges.
            RectF r = new RectF(node.get("rect_x1") + 1, 1, node.get("rect_x2") - 1, getHeight() - 1);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            canvas.drawRect(r, paint);
        }

        // Makes onDraw copy the updated bitmap, and can be called from any thread.
        postInvalidate();
    }


    /**
     * Adds the created timeline item view to the view and
     * to the segment list, so it can be used when computing
     * available segment space.
     *
     * @param item
     */
    public final void addSegment(TimelineItemView item) {
        LayoutParams lp = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = lp.leftMargin;
        // left is truncated to int first, so any value under 1 counts as unset and the segment is
        // placed at startX. Example: 0.4 becomes 0, so startX is used.
        lp.leftMargin = (int) ((int) item.left == 0 ? startX : item.left);
        addView(item, lp);
        // Insertion order does not matter, because computeRects sorts the list before use.
        segments.add(item);
    }


    public final List<TimelineItemView> getSegments() {
        // Returns the internal list itself, so changes made by a caller affect later gap
        // computation.
        return segments;
    }


    public final List<HashMap<String, Float>> getRects() {
        // Returns the internal list itself; it is empty after clearRects.
        return rects;
    }


    /**
     * Returns the text segment that contains the given
     * x coordinate.
     *
     * @param x X coordinate
     *
     * @return TimelineItemView placed at that position, null if
     *       not found
     */
    public final View findViewAt(float x) {
        for (int i = 0; i < segments.size(); i++) {
            TimelineItemView v = segments.get(i);
            // The bounds are strict, so an x exactly on a segment's edge matches nothing. Example:
            // left 100, width 50 matches only x in (100, 150).
            if ((x > v.left && x < v.left + v.width))
                return v;
        }
        return null;
    }


    public final boolean isActive() {
        return active;
    }

    /* (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Children are drawn after onDraw, so the segment views paint over the outlines.
        canvas.drawBitmap(bitmap, 0, 0, null);
    }


    /**
     * Clears and completely refreshes the space area for
     * text segments.
     */
    public final void clearRects() {
        active = false;
        rects.clear();
        // CLEAR turns every pixel of the bitmap transparent, removing all outlines at once.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        // Switched back to SRC so later strokes write their colour instead of clearing.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        postInvalidate();
    }

    public final void removeSegment(TimelineItemView item) {
        removeView(item);
        // Removed from the list too, so the next computeRects treats its space as a gap.
        segments.remove(item);
    }


    /**
     * Sets the start position for adding text.
     */
    public final void setStartX(float x) {
        // startX is the left limit of the first gap and is subtracted from the width for the last
        // gap. addSegment also uses it as the margin for items whose left is 0.
        startX = x;
    }


    /**
     * Comparator for sorting the text items in the
     * timeline by their left position.
     */
    public final class SegmentComparator implements Comparator {

        @Override
        public final int compare(Object o1, Object o2) {
            TimelineItemView textView1 = (TimelineItemView)o1;
            TimelineItemView textView2 = (TimelineItemView)o2;

            // Compares left truncated to int, then breaks ties with the text form of the float.
            // Example: 10.2 and 10.7 both truncate to 10, so "10.2" < "10.7" decides the order.
            int left_compare = Integer.valueOf((int) textView1.left).compareTo((int) textView2.left);
            if (left_compare == 0)
                return String.valueOf(textView1.left).compareTo(String.valueOf(textView2.left));
            else
                return left_compare;
        }
    }

}
