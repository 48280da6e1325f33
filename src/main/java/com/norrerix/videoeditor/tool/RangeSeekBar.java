/*
 * Draws a two-thumb range selector over fixed bounds and reports each drag to one listener, with
 * both values and which thumb moved. Thumb positions live as fractions from 0 to 1, and the
 * normalized setters keep min at or below max. Touch input is turned into fractions, drawing turns
 * fractions into pixels, and listener reports turn them into bound units. Release and cancel only
 * clear the grabbed thumb and redraw, so the last report is the one from the final move.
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

public class RangeSeekBar<T extends Number> extends ImageView {

	private final Paint paint = new Paint();
	/**
	 * These initializers run before the constructor bodies, and the size fields below read this
	 * bitmap.
	 */
	private Bitmap thumbImage = BitmapFactory.decodeResource(getResources(),
			R.drawable.vde_trim_thumb);
	private Bitmap thumbImagePressed = BitmapFactory.decodeResource(
			getResources(), R.drawable.vde_trim_thumb);

	private final float thumbWidth = thumbImage.getWidth();
	private final float thumbHalfWidth = 0.5f * thumbWidth;
	private final float thumbHalfHeight = 0.5f * thumbImage.getHeight();

	/**
	 * Track thickness is 30 percent of half the thumb height.
	 */
	private final float trackHeight = 0.3f * thumbHalfHeight;

	/**
	 * Half a thumb of inset at each end lets a thumb at either end stay inside the view.
	 */
	private final float thumbPadding = thumbHalfWidth;

	/**
	 * Fractions of the range, kept within 0..1 with min never above max by the normalized setters.
	 */
	private double normalizedMin = 0d;
	private double normalizedMax = 1d;
	private Thumb pressedThumb = null;
	@SuppressWarnings("unused")
	private boolean isTracking = false;

	/**
	 * Bounds in caller units; conversions use the double copies below.
	 */
	private float rawMax = 100f;
	private float rawMin = 0f;
	
	private final double rawMinDouble;
	private final double rawMaxDouble;
	private final NumberType numberType;


	private OnRangeValueChangeListener<T> listener;
	
	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both branches give bounds 0 and 100 with the full range selected.
		if (attrs == null) {
			this.rawMin = 0f;
			this.rawMax = 100f;
			this.rawMinDouble = this.rawMin;
			this.rawMaxDouble = this.rawMax;
			this.numberType = NumberType
					.typeOf(Float.valueOf(this.rawMin));
			setMinValue((float) 0.0);
			setMaxValue((float) 100.0);

		} else {

			this.rawMin = 0;
			this.rawMax = 100;
			this.rawMinDouble = this.rawMin;
			this.rawMaxDouble = this.rawMax;
			this.numberType = NumberType
					.typeOf(Float.valueOf(this.rawMin));
			setMinValue((float) 0.0);
			setMaxValue((float) 100.0);

		}

	}

	
	/**
	 * selectedMin places the min thumb and selectedMax the max thumb, both in minLength..videoLength
	 * units. Null arguments fail on unboxing.
	 */
	public RangeSeekBar(Float minLength, Float selectedMin, Float videoLength,
			Float selectedMax, Context context) throws IllegalArgumentException {
		super(context);

		this.rawMin = minLength;
		this.rawMax = videoLength;
		this.rawMinDouble = minLength.doubleValue();
		this.rawMaxDouble = videoLength.doubleValue();
		this.numberType = NumberType.typeOf(minLength);
		// The min thumb is placed first, so a selectedMax below selectedMin raises the max thumb to
		// meet it.
		this.setMinValue(selectedMin);
		this.setMaxValue(selectedMax);
	}

	/**
	 * The bitmap is centered on screenCoord and on the view's vertical middle.
	 */
	private void drawThumb(float screenCoord, boolean pressed, Canvas canvas) {
		canvas.drawBitmap(pressed ? thumbImagePressed : thumbImage, screenCoord
				- thumbHalfWidth, 0.5f * getHeight() - thumbHalfHeight, paint);
	}

	/**
	 * True when the touch is no more than half a thumb width from the thumb center.
	 */
	private boolean isInThumbRange(float touchX, double normalizedThumbValue) {
		return Math.abs(touchX - normalizedToPixel(normalizedThumbValue)) <= thumbHalfWidth;
	}

	/**
	 * Example: width 400 and thumbPadding 25 put fraction 0.2 at 25 + 0.2 * 350 = 95.
	 */
	private float normalizedToPixel(double normalized) {
		return (float) (thumbPadding + normalized
				* (getWidth() - 2 * thumbPadding));
	}

	@SuppressWarnings("unchecked")
	private Float normalizedToValue(double normalized) {
		return (Float) this.numberType.fromDouble((this.rawMinDouble + normalized
				* (this.rawMaxDouble - this.rawMinDouble)));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Order matters: the gray full track first, then the selected span painted over it, then
		// the thumbs drawn on top.
		RectF rect = new RectF(thumbPadding,
				0.5f * (getHeight() - trackHeight), getWidth() - thumbPadding,
				0.5f * (getHeight() + trackHeight));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		canvas.drawRect(rect, paint);
		rect.left = normalizedToPixel(normalizedMin);
		rect.right = normalizedToPixel(normalizedMax);
		paint.setColor(0xFF1BB0FF);// middle panel
		canvas.drawRect(rect, paint);
		drawThumb(normalizedToPixel(normalizedMin),
				Thumb.MIN.equals(pressedThumb), canvas);
		drawThumb(normalizedToPixel(normalizedMax),
				Thumb.MAX.equals(pressedThumb), canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for 200 px of width when unconstrained, and is never taller than the thumb bitmap.
		int width = 200;
		if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(widthMeasureSpec)) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		int height = thumbImage.getHeight();
		if (MeasureSpec.UNSPECIFIED != MeasureSpec.getMode(heightMeasureSpec)) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable parcelable) {
		// Expects the Bundle made by onSaveInstanceState; the stored fractions go back unclamped
		// and no listener is told.
		Bundle bundle = (Bundle) parcelable;
		super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
		this.normalizedMin = bundle.getDouble("MIN");
		this.normalizedMax = bundle.getDouble("MAX");
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// Only the two fractions are saved; the bounds are not part of the state.
		bundle.putParcelable("SUPER", super.onSaveInstanceState());
		bundle.putDouble("MIN", normalizedMin);
		bundle.putDouble("MAX", normalizedMax);
		return bundle;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			float x = event.getX();
			// With the thumbs closer than a thumb width, both hit tests can pass.
			boolean pressedMinThumb = isInThumbRange(x, normalizedMin);
			boolean pressedMaxThumb = isInThumbRange(x, normalizedMax);

			// Example: both thumbs at fraction 0 on a 400 px view and a touch at x 30 give 0.075,
			// so MAX is taken.
			if (pressedMinThumb && pressedMaxThumb) {
				// both thumbs overlap: pick the one that can still move
				pressedThumb = (x / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;

			} else if (pressedMinThumb) {
				pressedThumb = Thumb.MIN;
			} else if (pressedMaxThumb) {
				pressedThumb = Thumb.MAX;
			} else {
				// A touch off both thumbs leaves nothing grabbed, and the moves that follow are
				// ignored.
				pressedThumb = null;
			}
			invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			// 0 when the min thumb moved, 1 when the max thumb moved
			int movedThumb = 0;
			if (null != pressedThumb) {
				if (Thumb.MIN.equals(pressedThumb)) {

					setNormalizedMinValue(pixelToNormalized(event.getX()));
					movedThumb = 0;
				} else if (Thumb.MAX.equals(pressedThumb)) {

					setNormalizedMaxValue(pixelToNormalized(event.getX()));
					movedThumb = 1;
				}

				// Reported on every move, even when clamping left the value unchanged.
				if (this.listener != null) {
					this.listener.onRangeChanged(normalizedToValue(normalizedMin),
							normalizedToValue(normalizedMax),movedThumb);
				}
			}
			break;

		case MotionEvent.ACTION_UP:


			// Release sends no report, so listeners hold the values from the last move.
			pressedThumb = null;
			invalidate();

			break;
		case MotionEvent.ACTION_CANCEL:
			pressedThumb = null;
			invalidate();
			break;
		}
		// Returning true keeps the rest of the gesture arriving at this view.
		return true;
	}

	private double pixelToNormalized(float screenCoord) {
		int width = getWidth();
		// A view too narrow for the two paddings maps every x to 0.
		if (width <= 2 * this.thumbPadding)
			return 0.0d;
		else {
			// Example: width 400, padding 25 and x 200 give 175 / 350 = 0.5; an x outside the
			// track clamps to 0 or 1.
			return Math.min(1d,
					Math.max(0d, (screenCoord - this.thumbPadding)
							/ (width - 2 * this.thumbPadding)));
		}
	}


	/**
	 * Max is first raised to the current min, then clamped to 0..1, so min 0.6 and value 0.3 give
	 * 0.6.
	 */
	private void setNormalizedMaxValue(double value) {
		this.normalizedMax = Math.max(0d, Math.min(1d,
				Math.max(value, this.normalizedMin)));
		invalidate();
	}

	private void setNormalizedMinValue(double value) {
		// Min is first lowered to the current max, then clamped to 0..1, so the thumbs may meet
		// but not cross.
		this.normalizedMin = Math.max(0d, Math.min(1d,
				Math.min(value, this.normalizedMax)));
		invalidate();
	}

	public final void setOnRangeSeekBarChangeListener(OnRangeValueChangeListener<T> listener) {
		this.listener = listener;
	}

	private void setMaxValue(Float value) {
		// For equal bounds, the max thumb goes to fraction 1.
		if (0 == (this.rawMaxDouble - this.rawMinDouble)) {
			setNormalizedMaxValue(1d);
		} else {
			setNormalizedMaxValue(valueToNormalized(value));
		}
	}

	private void setMinValue(Float value) {
		// For equal bounds, the min thumb goes to fraction 0.
		if (0 == (this.rawMaxDouble - this.rawMinDouble)) {
			setNormalizedMinValue(0d);
		} else {
			setNormalizedMinValue(valueToNormalized(value));
		}
	}

	/**
	 * Computes (value - rawMin) / (rawMax - rawMin) without clamping: bounds 0 and 120 with value
	 * 30 give 0.25. A null value fails on unboxing.
	 */
	private double valueToNormalized(Float value) {
		if (0 != this.rawMaxDouble - this.rawMinDouble) {
			return (value.doubleValue() - this.rawMinDouble)
					/ (this.rawMaxDouble - this.rawMinDouble);
		}
		return 0.0d;
	}

	private static enum Thumb {
		MAX, MIN;
	}

	private static enum NumberType {
		BIG_DECIMAL, BYTE, DOUBLE, FLOAT, INTEGER, LONG, SHORT;

		/**
		 * Tests the boxed class in a fixed order and throws IllegalArgumentException for any other
		 * Number type.
		 */
		public static <E extends Number> NumberType typeOf(E paramClass)
				throws IllegalArgumentException {
			if (paramClass instanceof Long) {
				return LONG;
			}

			else if (paramClass instanceof Double) {
				return DOUBLE;
			}

			else if (paramClass instanceof Integer) {
				return INTEGER;
			}

			else if (paramClass instanceof Float) {
				return FLOAT;
			}

			else if (paramClass instanceof Short) {
				return SHORT;
			}

			else if (paramClass instanceof Byte) {
				return BYTE;
			}

			else if (paramClass instanceof BigDecimal) {
				return BIG_DECIMAL;
			}

			throw new IllegalArgumentException("Number class '"
					+ paramClass.getClass().getName() + "' is not supported");
		}

		/**
		 * Returns a Float for every constant.
		 */
		public static Number fromDouble(double doubleFloat) {

			return new Float(doubleFloat);
		}
	}


	/**
	 * Called once per drag move with both values in bound units; not called on release, cancel or
	 * construction.
	 */
	public interface OnRangeValueChangeListener<T extends Number> {
		void onRangeChanged(Float minValue, Float maxValue, int minOrMax);

	}
}
