package com.norrerix.videoeditor.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.blueapp.appvideoeditor.R;

import java.math.BigDecimal;

/**
 * Seek bar with two thumbs that selects the time range
 * of a text segment.
 *
 * @param <T> Number type of the range values
 */
public class TextRangeSeekBar<T extends Number> extends ImageView {

    /**
     * Called after the clamped fraction is stored, so both values already respect the minimum gap.
     */
    public interface TextRangeListener<T extends Number> {
        // flag is 0 when the min thumb moved, 1 when the max thumb moved
        public void onRangeChanged(Float min_value, Float max_value, int flag);
    }

    private TextRangeListener<T>       listener;

    private final Paint                paint       = new Paint();
    /**
     * Decoded in the field initialiser, which runs before the constructor body, so thumbWidth can
     * be read from it there.
     */
    private final Bitmap               thumbNormal = BitmapFactory.decodeResource(
            getResources(), R.drawable.vde_seek_thumb_normal);
    private final Bitmap               thumbPressed= BitmapFactory.decodeResource(
            getResources(), R.drawable.vde_seek_thumb_pressed);

    private final float                thumbWidth;
    private final float                thumbHalfWidth;
    private final float                thumbHalfHeight;
    private final float                thumbInset;
    /**
     * Half the thumb width on each side keeps a thumb at fraction 0 or 1 fully inside the view.
     * Example: a 40 px thumb gives 20 px padding.
     */
    private final float                edgePadding;

    private final float                minValue;
    private final float                maxValue;
    private final double               minValueDouble;
    private final double               maxValueDouble;
    private final NumberType           numberType;

    /**
     * The selection is stored as fractions in [0, 1] of the range. Values are derived from them on
     * demand.
     */
    private double                     minFraction = 0.0;
    private double                     maxFraction = 1.0;

    /**
     * null whenever no drag is in progress. Set on ACTION_DOWN and cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    public Thumb                       pressedThumb = null;

    private boolean                    dragging     = false;

    private boolean                    suppressed;


    /**
     * Constructor.
     *
     * @param context
     * @param attrs
     */
    public TextRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbWidth = thumbNormal.getWidth();
        thumbHalfWidth = 0.5f * thumbWidth;
        thumbHalfHeight = 0.5f * thumbNormal.getHeight();
        thumbInset = 0.3f * thumbHalfHeight;
        edgePadding = thumbHalfWidth;

        // Both branches do the same thing: attributes are not read, the range is 0 to 100, and all
        // of it is selected.
        if (null == attrs) {
            minValue = 0f;
            maxValue = 100f;
            minValueDouble = minValue;
            maxValueDouble = maxValue;
            numberType = NumberType.fromNumber(minValue);
            // The minimum is set first, while maxFraction is still 1.0, so it is clamped to at
            // most 0.99. The maximum is then kept at least 0.01 above it.
            setMinValue(0f);
            setMaxValue(100f);
        } else {
            minValue = 0f;
            maxValue = 100f;
            minValueDouble = minValue;
            maxValueDouble = maxValue;
            numberType = NumberType.fromNumber(minValue);
            setMinValue(0f);
            setMaxValue(100f);
        }
    }


    /**
     * Constructor.
     *
     * @param absoluteMin lowest value of the range
     * @param selectedMin initially selected minimum
     * @param absoluteMax highest value of the range
     * @param selectedMax initially selected maximum
     * @param context
     *
     * @throws IllegalArgumentException
     */
    public TextRangeSeekBar(Float absoluteMin, Float selectedMin, Float absoluteMax,
    		Float selectedMax, Context context) throws IllegalArgumentException {
        super(context);
        thumbWidth = thumbNormal.getWidth();
        thumbHalfWidth = 0.5f * thumbWidth;
        thumbHalfHeight = 0.5f * thumbNormal.getHeight();
        thumbInset = 0.3f * thumbHalfHeight;
        edgePadding = thumbHalfWidth;

        // The boxed Floats are unboxed, so a null bound throws NullPointerException.
        minValue = absoluteMin;
        maxValue = absoluteMax;
        minValueDouble = absoluteMin.doubleValue();
        maxValueDouble = absoluteMax.doubleValue();
        numberType = NumberType.fromNumber(absoluteMin);

        // initialize default values
        setMinValue(selectedMin);
        // selectedMax is clamped to at least minFraction + 0.01. Equal selected values therefore
        // end up one hundredth of the range apart.
        setMaxValue(selectedMax);
    }


    private void drawThumb(float screenCoord, boolean pressed, Canvas canvas) {
        // Centres the thumb bitmap on screenCoord horizontally and on the view vertically.
        canvas.drawBitmap(pressed ? thumbPressed : thumbNormal, screenCoord - thumbHalfWidth,
                0.5f * getHeight() - thumbHalfHeight, paint);
    }


    private boolean isTouchingThumb(float screenCoord, double thumbPos) {
        float thumbpixel = fractionToX(thumbPos);
        // Inclusive hit zone of half the thumb width. Example: a thumb at x 120 with half width 20
        // is hit from 100 to 140.
        return Math.abs(screenCoord - thumbpixel) <= thumbHalfWidth;
    }


    /**
     * Returns the set maximum value.
     */
    public final Float getMaxValue() {
        return fractionToValue(maxFraction);
    }


    /**
     * Returns the set minimum value.
     */
    public final Float getMinValue() {
        return fractionToValue(minFraction);
    }


    /**
     * Returns the edge padding (this is half of the thumb's width)
     */
    public final float getEdgePadding() {
        return edgePadding;
    }


    /**
     * Converts the given fraction to the x position along the view
     */
    public final float fractionToX(double fraction) {
        // Example: width 440 and padding 20 give a 400 px track, so fraction 0.25 maps to 20 + 100
        // = 120.
        return (float) (edgePadding + fraction * ((getWidth() - 2f * edgePadding)));
    }


    /**
     * Converts a fraction to an actual value.
     */
    @SuppressWarnings("unchecked")
    private Float fractionToValue(double fraction) {
        // Example: range 0 to 100 with fraction 0.25 gives 25.0.
        return (Float) (NumberType.toFloatNumber(minValueDouble + fraction * (maxValueDouble - minValueDouble)));
    }


    /*
     * (non-Javadoc)
     *
     * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // first draw the bit main bit
        final RectF rect = new RectF(edgePadding + fractionToX(minFraction), 0.0f, 0.0f, getHeight() - 1);

        // set the coordinates on the rect we want to draw
        rect.left = fractionToX(minFraction);
        // Top and bottom come from the constructor call above; left and right are replaced here by
        // the two thumb positions.
        rect.right = fractionToX(maxFraction);

        // now draw the rect
        paint.setColor(0xFFFF7D00);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);

        // draw the border of the component
        paint.setColor(Color.WHITE);
        // Fills the selection first and then strokes the same rect, giving it a white border.
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(rect, paint);

        drawThumb(fractionToX(minFraction), Thumb.MIN.equals(pressedThumb), canvas);
        drawThumb(fractionToX(maxFraction), Thumb.MAX.equals(pressedThumb), canvas);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
     */
    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // Expects the Bundle written by onSaveInstanceState; the keys "SUPER", "MIN" and "MAX"
        // must match those used there.
        Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        minFraction = bundle.getDouble("MIN");
        maxFraction = bundle.getDouble("MAX");
    }


    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onSaveInstanceState()
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        // Fractions are saved, not values, so the restore is independent of the range.
        bundle.putDouble("MIN", minFraction);
        bundle.putDouble("MAX", maxFraction);
        return bundle;
    }


    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float mx = event.getX();
                boolean ismin = isTouchingThumb(mx, minFraction);
                boolean ismax = isTouchingThumb(mx, maxFraction);

                if (ismin && ismax) { // both thumbs are on top of each other,
                                      // choose by base on touch direction
                    pressedThumb = mx / getWidth() > 0.5f ? Thumb.MIN : Thumb.MAX;
                } else if (ismin) {
                    pressedThumb = Thumb.MIN;
                } else if (ismax) {
                    pressedThumb = Thumb.MAX;
                } else { // neither is touched
                    pressedThumb = null;
                }

                // Redraws so the pressed thumb switches to the pressed bitmap.
                invalidate();

                break;
            case MotionEvent.ACTION_MOVE:
                // Moves happen only when ACTION_DOWN landed on a thumb.
                if (null != pressedThumb) {
                    if (Thumb.MIN.equals(pressedThumb)) {
                        setMinFraction(xToFraction(event.getX()));

                        if(listener!=null) {
                            listener.onRangeChanged(getMinValue(), getMaxValue(), 0);
                        }
                    } else if (Thumb.MAX.equals(pressedThumb)) {
                        setMaxFraction(xToFraction(event.getX()));
                        if(listener!=null) {
                            listener.onRangeChanged(getMinValue(), getMaxValue(), 1);
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                pressedThumb = null;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = null;
                invalidate();
                break;
            default:
                break;
        }

        // Always consumes the event so that MOVE and UP keep arriving, even when no thumb was hit.
        return true;
    }


    public final double xToFraction(float x) {
        final int width = getWidth();
        // If the view is no wider than both paddings there is no track, and 0 avoids dividing by
        // zero or a negative width.
        if (width <= 2f * edgePadding) {
            return 0.0;
        } else {
            // Example: x 120, width 440, padding 20 gives 100 / 400 = 0.25. Touches outside the
            // track are clamped to 0 or 1.
            final double result = (x - edgePadding) / (width - 2f * edgePadding);
            return Math.min(1.0, Math.max(0.0, result));
        }
    }


    /**
     * Stores the fractions without clamping or the 0.01 gap. The listener is called without a null
     * check, so setListener must run first.
     */
    public final void setRange(double min, double max) {
    	minFraction = min;
    	maxFraction = max;

    	invalidate();
    	listener.onRangeChanged(getMinValue(), getMaxValue(), 0);
    }


    /**
     * Set the maximum value of the range to the fraction denoted by maximum.
     *
     * @param maximum
     */
    private void setMaxFraction(final double maximum) {
        // Keeps max at least 0.01 above min, then clamps it to [0, 1]. Example: min 0.5 and a
        // request of 0.3 give 0.51.
        this.maxFraction = Math.max(0.0, Math.min(1.0, Math.max(maximum, minFraction + 0.01)));
        invalidate();
    }


    /**
     * Set the minimum value of the range to the fraction denoted by minimum.
     * 
     * @param minimum
     */
    private void setMinFraction(double minimum) {
        // Keeps min at least 0.01 below max. Example: max 0.4 and a request of 0.7 give 0.39.
        this.minFraction = Math.max(0.0, Math.min(1.0, Math.min(minimum, maxFraction - 0.01)));
        invalidate();
    }


    public final void setListener(TextRangeListener<T> textRangeListener) {
        this.listener = textRangeListener;
    }


    /**
     * Sets the maximum value.
     * 
     * @param value
     */
    public final void setMaxValue(Float value) {
        // if both minimum and maximum are equal only set the maximum value
        if (0 == (maxValueDouble - minValueDouble)) {
            // A zero-width range pins the maximum to the end of the track.
            setMaxFraction(1d);
        } else {
            setMaxFraction(valueToFraction(value));
        }
    }

    /**
     * Sets the minimum value.
     * 
     * @param value
     */
    public final void setMinValue(Float value) {
        // if both minimum and maximum are equal only set the minimum value
        if (0 == (maxValueDouble - minValueDouble)) {
            // A zero-width range pins the minimum to the start of the track.
            setMinFraction(0d);
        } else {
            setMinFraction(valueToFraction(value));
        }
    }


    public final void suppress() {
        suppressed = true;
    }


    public final double valueToFraction(Float value) {
        // prevent division by zero, simply return 0 if there is no range
        if (0 == maxValueDouble - minValueDouble) {
            return 0;
        }

        // Example: range 0 to 200 and value 50 give 0.25. Values outside the range give fractions
        // outside [0, 1], which the setters clamp.
        return (value.doubleValue() - minValueDouble) / (maxValueDouble - minValueDouble);
    }


    /**
     * Public because pressedThumb is public.
     */
    public enum Thumb {
        MAX, MIN
    }

    private static enum NumberType {
        BIG_DECIMAL, BYTE, DOUBLE, FLOAT, INTEGER, LONG, SHORT;

        /**
         * A null value fails every instanceof check and then throws NullPointerException at
         * getClass().
         */
        public static <E extends Number> NumberType fromNumber(E value) throws IllegalArgumentException {
            if (value instanceof Long) {
                return LONG;
            }
            if (value instanceof Double) {
                return DOUBLE;
            }
            if (value instanceof Integer) {
                return INTEGER;
            }
            if (value instanceof Float) {
                return FLOAT;
            }
            if (value instanceof Short) {
                return SHORT;
            }
            if (value instanceof Byte) {
                return BYTE;
            }
            if (value instanceof BigDecimal) {
                return BIG_DECIMAL;
            }
            throw new IllegalArgumentException("Number class '" + value.getClass().getName()
                    + "' is not supported");
        }

        public static Number toFloatNumber(double value) {
            // Always returns a Float, whatever type the range was built with; the cast in
            // fractionToValue relies on this.
            return new Float(value);
        }
    }

}
