/*
 * Two-thumb seek bar that selects a sub-range, for example the start and end of a trim, between an
 * absolute minimum and maximum. Its state is two fractions in 0..1, minFraction and maxFraction.
 * They are converted to pixels for drawing and hit tests, and to Float values for callers and the
 * listener, through linear maps over the padded width and over the absolute range. A touch flows
 * through the parts in order: ACTION_DOWN picks the thumb under the finger, each ACTION_MOVE turns
 * x into a clamped fraction and notifies the listener, and ACTION_UP or ACTION_CANCEL releases the
 * thumb. Saved state holds only the two fractions.
 */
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
 * The values going in and out are Float whatever T is; T only types the listener.
 */
public class TrimRangeSeekBar<T extends Number> extends ImageView {

    private TrimRangeListener<T>       listener;

    private final Paint                paint       = new Paint();
    /**
     * Field initializers run before the constructor bodies, so the bitmaps are ready when their
     * sizes are read.
     */
    private Bitmap                     thumbNormal = BitmapFactory.decodeResource(getResources(),
            R.drawable.vde_trim_thumb);
    /**
     * Decoded from the same drawable as thumbNormal, so a pressed thumb looks the same as an idle
     * one.
     */
    private Bitmap                     thumbPressed= BitmapFactory.decodeResource(getResources(),
            R.drawable.vde_trim_thumb);
    private final float                thumbWidth;
    private final float                thumbHalfWidth;
    private final float                thumbHalfHeight;
    private final float                trackHeight;
    private final float                edgePadding;

    private final float                minValue;
    private final float                maxValue;
    private final double               minValueDouble;
    private final double               maxValueDouble;
    private final NumberType           numberType;

    private double                     minFraction = 0.0;
    private double                     maxFraction = 1.0;

    private Thumb                      pressedThumb   = null;
    private boolean                    dragging       = false;


    public interface TrimRangeListener<T extends Number> {
        // flag is 0 when the min thumb moved, 1 when the max thumb moved
        public void onRangeChanged(Float min_value, Float max_value, int flag);
    }


    /**
     * Constructor.
     *
     * @param absoluteMin lowest value of the range
     * @param selectedMin initially selected minimum
     * @param absoluteMax highest value of the range
     * @param selectedMax initially selected maximum
     * @param context
     */
    public TrimRangeSeekBar(Float absoluteMin, Float selectedMin, Float absoluteMax,
    		Float selectedMax, Context context) throws IllegalArgumentException {
        super(context);
        thumbWidth = thumbNormal.getWidth();
        thumbHalfWidth = 0.5f * thumbWidth;
        thumbHalfHeight = 0.5f * thumbNormal.getHeight();
        // The track is 30% of half the thumb height: a thumb 40 px high gives 0.3 × 20 = 6 px.
        trackHeight = 0.3f * thumbHalfHeight;
        // Half a thumb of padding on each side keeps a thumb centred at fraction 0 or 1 fully
        // inside the view.
        edgePadding = thumbHalfWidth;

        minValue = absoluteMin;
        maxValue = absoluteMax;
        minValueDouble = absoluteMin.doubleValue();
        maxValueDouble = absoluteMax.doubleValue();
        // A null absoluteMin or absoluteMax has already failed while unboxing above.
        numberType = NumberType.fromNumber(absoluteMin);

        // initialize default values
        setMinValue(selectedMin);
        // Min is set first, while maxFraction still holds its initial 1.0, and max is then clamped
        // to at least the new min. With a range of 0..100, a selected min of 30 and a selected max
        // of 20, both fractions end at 0.3.
        setMaxValue(selectedMax);
    }


    /**
     * Constructor.
     * 
     * @param context
     * @param attrs
     */
    public TrimRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbWidth = thumbNormal.getWidth();
        thumbHalfWidth = 0.5f * thumbWidth;
        thumbHalfHeight = 0.5f * thumbNormal.getHeight();
        trackHeight = 0.3f * thumbHalfHeight;
        edgePadding = thumbHalfWidth;

        // Both branches fix the range to 0..100 and select all of it; no value is read from attrs.
        if (null == attrs) {
            minValue = 0f;
            maxValue = 100f;
            minValueDouble = minValue;
            maxValueDouble = maxValue;
            numberType = NumberType.fromNumber(minValue);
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


    private void drawThumb(float screenCoord, boolean pressed, Canvas canvas) {
        canvas.drawBitmap(pressed ? thumbPressed : thumbNormal, screenCoord - thumbHalfWidth,
                0.5f * getHeight() - thumbHalfHeight, paint);
    }


    private boolean isTouchingThumb(float screenCoord, double thumbPos) {
        float thumbpixel = fractionToX(thumbPos);
        // The hit zone is one thumb width centred on the thumb. With a 40 px thumb at x = 150,
        // touches from 130 to 170 count.
        return Math.abs(screenCoord - thumbpixel) <= thumbHalfWidth;
    }


    private float fractionToX(double fraction) {
        // With a width of 300 and padding of 10, fraction 0.5 maps to 10 + 0.5 × 280 = 150.
        return (float) (edgePadding + fraction * ((getWidth() - 2f * edgePadding)));
    }


    /**
     * Converts a fraction to an actual value.
     */
    @SuppressWarnings("unchecked")
    private Float fractionToValue(double fraction) {
        // A linear map from fraction to value: over 0..100, fraction 0.25 gives 25.0f.
        // toFloatNumber builds a Float, which matches the cast.
        return (Float) (NumberType.toFloatNumber(minValueDouble + fraction * (maxValueDouble - minValueDouble)));
    }


    private double xToFraction(float x) {
        final int width = getWidth();
        // Covers a view no wider than both paddings, including width 0 before layout, where the
        // divisor below would be zero or negative.
        if (width <= 2f * edgePadding) {
            return 0.0;
        } else {
            final double result = (x - edgePadding) / (width - 2f * edgePadding);
            // Clamping pins a drag past either end at 0 or 1 instead of letting the thumb leave
            // the track.
            return Math.min(1.0, Math.max(0.0, result));
        }
    }


    private double valueToFraction(Float value) {
        // prevent division by zero, simply return 0 if there is no range
        if (0 == maxValueDouble - minValueDouble) {
            return 0;
        }

        // Values outside the absolute range give fractions below 0 or above 1; the fraction
        // setters clamp them.
        return (value.doubleValue() - minValueDouble) / (maxValueDouble - minValueDouble);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // first draw the bit main bit
        final RectF rect = new RectF(edgePadding, (getHeight() - trackHeight) * 0.5f, getWidth()
                - edgePadding, (getHeight() + trackHeight) * 0.5f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        // The grey track spans the full padded width, centred vertically at trackHeight.
        canvas.drawRect(rect, paint);

        // draw the progress bar
        rect.left = fractionToX(minFraction);
        // The same rect is reused, narrowed to the selected span, so the coloured bar paints over
        // the grey track.
        rect.right = fractionToX(maxFraction);

        // now draw the rect
        paint.setColor(0xFF1BB0FF);
        canvas.drawRect(rect, paint);

        drawThumb(fractionToX(minFraction), Thumb.MIN.equals(pressedThumb), canvas);
        // Thumbs are drawn last so they sit above both bars.
        drawThumb(fractionToX(maxFraction), Thumb.MAX.equals(pressedThumb), canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A width of 200 is used only when the parent leaves the width unconstrained.
        int width = 200;
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
        {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }

        int height = thumbNormal.getHeight();
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
        {
            // The height is the thumb height, shrunk when the spec is smaller but never grown: a
            // 48 px thumb under an exact 60 measures 48.
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }

        setMeasuredDimension(width, height);
    }


    /*
      * (non-Javadoc)
      *
      * @see android.view.View#onRestoreInstanceState(android.os.Parcelable)
      */
    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // Assumes the parcel is the Bundle built by onSaveInstanceState.
        Bundle bundle = (Bundle) parcel;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        minFraction = bundle.getDouble("MIN");
        // Restored fractions skip the clamping setters, and the listener is not notified.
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
        // Only the fractions are saved; the absolute range comes from the constructor again.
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
                if (ismin && ismax) { // both thumbs are on top of each other, choose by base on touch direction
                    // When the two thumbs overlap, a touch in the right half takes MIN and one in
                    // the left half takes MAX, so the pair can be pulled away from whichever end
                    // it is stuck at. On a 400 px view, a touch at 350 gives 0.875, which picks
                    // MIN.
                    pressedThumb = mx / getWidth() > 0.5f ? Thumb.MIN : Thumb.MAX;
                } else if (ismin) {
                    pressedThumb = Thumb.MIN;
                } else if (ismax) {
                    pressedThumb = Thumb.MAX;
                } else { // neither is touched
                    pressedThumb = null;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag that did not start on a thumb changes nothing and sends no callback.
                if (null != pressedThumb) {
                    // Value flag: 0 for the min thumb, 1 for the max thumb
                    int valueFlag;
                    if (Thumb.MIN.equals(pressedThumb)) {
                        setMinFraction(xToFraction(event.getX()));
                        valueFlag = 0;
                    } else if (Thumb.MAX.equals(pressedThumb)) {
                        setMaxFraction(xToFraction(event.getX()));
                        valueFlag = 1;
                    } else {
                        valueFlag = 0;
                    }

                    if(listener!=null) {
                        // Both current values are sent even though only one thumb moved; the flag
                        // tells which one.
                        listener.onRangeChanged(fractionToValue(minFraction), fractionToValue(maxFraction),
                        		valueFlag);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressedThumb = null;
                // Redraws so the released thumb shows its normal bitmap again.
                invalidate();
                break;
            default:
                break;
        }
        // Returning true for every event keeps the rest of the gesture coming to this view, even
        // after a down that missed both thumbs.
        return true;
    }


    /**
     * Set the maximum value of the range to the fraction denoted by maximum.
     *
     * @param maximum
     */
    public final void setMaxFraction(final double maximum) {
        // Max is held at or above min, so the thumbs may meet but never cross. With min at 0.4, a
        // request of 0.2 yields 0.4.
        this.maxFraction = Math.max(0.0, Math.min(1.0, Math.max(maximum, minFraction)));
        invalidate();
    }


    /**
     * Set the minimum value of the range to the fraction denoted by minimum.
     * 
     * @param minimum
     */
    public final void setMinFraction(double minimum) {
        // The mirror of setMaxFraction: min is held at or below max and within 0..1.
        this.minFraction = Math.max(0.0, Math.min(1.0, Math.min(minimum, maxFraction)));
        invalidate();
    }


    public final void setListener(TrimRangeListener<T> listener) {
        this.listener = listener;
    }


    public final void setMaxValue(Float value) {
        // if both minimum and maximum are equal only set the maximum value
        if (0 == maxValueDouble - minValueDouble) {
            // On a zero-width range, the max thumb goes to the right end regardless of value.
            setMaxFraction(1d);
        } else {
            setMaxFraction(valueToFraction(value));
        }
    }


    public final void setMinValue(Float value) {
        // if both minimum and maximum are equal only set the minimum value
        if (0 == maxValueDouble - minValueDouble) {
            setMinFraction(0d);
        } else {
            setMinFraction(valueToFraction(value));
        }
    }


    private static enum Thumb {
        MAX, MIN
    }

    private static enum NumberType {
        BIG_DECIMAL, BYTE, DOUBLE, FLOAT, INTEGER, LONG, SHORT;

        /**
         * A null value fails every instanceof check and then throws a NullPointerException at
         * getClass below.
         */
        public static <E extends Number> NumberType fromNumber(
                E value) throws IllegalArgumentException {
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
            throw new IllegalArgumentException("Number class '"
                    + value.getClass().getName() + "' is not supported");
        }

        public static Number toFloatNumber(double value) {
            // Narrows the double to float, so very large or very precise values lose digits.
            return new Float(value);
        }
    }

}
