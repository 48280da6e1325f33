/*
 * Draws a horizontal two-thumb range selector and turns touch drags into a min and max value
 * between fixed lower and upper bounds. Both thumb positions are held as fractions from 0 to 1,
 * and the two normalized setters keep min at or below max. Every conversion goes through those
 * fractions: pixels become fractions on touch, fractions become pixels on draw, and fractions
 * become bound units for the listeners. A drag reports the range on each move. On release, the min
 * listener first hears the final min if the min thumb was held, then the range is reported once
 * more.
 */
package com.norrerix.videoeditor.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.blueapp.appvideoeditor.R;

import java.math.BigDecimal;

public class MusicRangeSeekBar<T extends Number> extends ImageView {
	private final Paint paint = new Paint();
	/**
	 * The thumb size fields below read this bitmap, which works because field initializers run in
	 * declaration order, after the ImageView constructor and before either constructor body.
	 */
	private final Bitmap thumbImage = BitmapFactory.decodeResource(getResources(),
			R.drawable.vde_trim_thumb);
	private final Bitmap thumbImagePressed = BitmapFactory.decodeResource(
			getResources(), R.drawable.vde_trim_thumb);

	private final float thumbWidth = thumbImage.getWidth();
	private final float thumbHalfWidth = 0.5f * thumbWidth;
	private final float thumbHalfHeight = 0.5f * thumbImage.getHeight();

	/**
	 * The track is 30 percent of half the thumb height, so a 40 px tall thumb gives a 20 px half
	 * height and a 6 px track.
	 */
	private final float trackHeight = 0.3f * thumbHalfHeight;

	/**
	 * Insetting the track by half a thumb width at each end keeps a thumb drawn at fraction 0 or 1
	 * fully inside the view.
	 */
	private final float thumbPadding = thumbHalfWidth;

	/**
	 * Selected fractions of the range; the normalized setters keep 0 <= normalizedMin <=
	 * normalizedMax <= 1.
	 */
	private double normalizedMin = 0d;
	private double normalizedMax = 1d;
	/**
	 * The thumb grabbed by the current gesture, or null when the touch began away from both
	 * thumbs.
	 */
	private Thumb pressedThumb = null;
	@SuppressWarnings("unused")
	private boolean isTracking = false;
	private Float cachedValue = 0F;

	/**
	 * Range bounds in caller units; the double copies are what every conversion uses.
	 */
	private final float rawMin;
	private final float rawMax;
	private final double rawMinDouble;
	private final double rawMaxDouble;
	private final NumberType numberType;

	private OnRangeSeekBarChangeListener<T> rangeListener;
	private OnMinValueChangeListener<T> minListener;
	
	public MusicRangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both branches build the same 0 to 100 range with the whole range selected; attrs is only
		// handed on to ImageView.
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
	 * The range runs from minLength to videoLength. selectedMin and selectedMax are the starting
	 * min and max positions in the same unit, clamped into range. A null minLength or videoLength
	 * fails on unboxing.
	 */
	public MusicRangeSeekBar(Float minLength, Float selectedMin, Float videoLength,
			Float selectedMax, Context context) throws IllegalArgumentException {
		super(context);

		this.rawMin = minLength;
		this.rawMax = videoLength;
		this.rawMinDouble = minLength.doubleValue();
		this.rawMaxDouble = videoLength.doubleValue();
		this.numberType = NumberType.typeOf(minLength);
		// Min is placed first, so if selectedMax lies below selectedMin the max thumb is raised to
		// meet the min.
		this.setMinValue(selectedMin);
		this.setMaxValue(selectedMax);
	}

	/**
	 * Centers the bitmap horizontally on screenCoord and vertically on the view's middle.
	 */
	private void drawThumb(float screenCoord, boolean pressed, Canvas canvas) {
		canvas.drawBitmap(pressed ? thumbImagePressed : thumbImage, screenCoord
				- thumbHalfWidth, 0.5f * getHeight() - thumbHalfHeight, paint);
	}

	/**
	 * A touch hits a thumb when it is within half a thumb width of its center, so a 40 px wide
	 * thumb at x 150 takes touches from 130 to 170.
	 */
	private boolean isInThumbRange(float touchX, double normalizedThumbValue) {
		return Math.abs(touchX - normalizedToPixel(normalizedThumbValue)) <= thumbHalfWidth;
	}

	private Float getSelectedMaxValue() {
		return normalizedToValue(this.normalizedMax);
	}

	private Float getSelectedMinValue() {
		return normalizedToValue(this.normalizedMin);
	}

	/**
	 * Maps a fraction onto the padded track: with width 300 and thumbPadding 20, fraction 0.5
	 * gives 20 + 0.5 * 260 = 150.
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
		// The full gray track is painted first, then the same rect is narrowed to the span between
		// the thumbs and painted over it, and the thumbs come last so they sit on top.
		RectF rect = new RectF(thumbPadding,
				0.5f * (getHeight() - trackHeight), getWidth() - thumbPadding,
				0.5f * (getHeight() + trackHeight));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xFFAEAEAE);// back panel
		canvas.drawRect(rect, paint);
		rect.left = normalizedToPixel(normalizedMin);
		rect.right = normalizedToPixel(normalizedMax);
		paint.setColor(0xFF009AF2);// middle panel
		canvas.drawRect(rect, paint);
		drawThumb(normalizedToPixel(normalizedMin),
				Thumb.MIN.equals(pressedThumb), canvas);
		drawThumb(normalizedToPixel(normalizedMax),
				Thumb.MAX.equals(pressedThumb), canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width constraint the view asks for 200 px; the height is the thumb bitmap
		// height, shrunk only when the parent allows less.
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
		// The cast expects the Bundle written by onSaveInstanceState; the fractions go back as
		// stored, with no clamping and no listener call.
		Bundle bundle = (Bundle) parcelable;
		super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
		this.normalizedMin = bundle.getDouble("MIN");
		this.normalizedMax = bundle.getDouble("MAX");
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		// Only the two fractions are saved, not the bounds.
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
			// Both hit tests use the same half-width window, so both can pass when the thumbs are
			// closer than a thumb width.
			boolean pressedMinThumb = isInThumbRange(x, normalizedMin);
			boolean pressedMaxThumb = isInThumbRange(x, normalizedMax);

			// Example: both thumbs at fraction 1 on a 300 px view and a touch at x 290 give 290 /
			// 300 = 0.97, so MIN is taken.
			if (pressedMinThumb && pressedMaxThumb) {
				// both thumbs overlap: pick the one that can still move
				pressedThumb = (x / getWidth() > 0.5f) ? Thumb.MIN : Thumb.MAX;

			} else if (pressedMinThumb) {
				pressedThumb = Thumb.MIN;
			} else if (pressedMaxThumb) {
				pressedThumb = Thumb.MAX;
			} else {
				// With nothing grabbed, the moves that follow change no value.
				pressedThumb = null;
			}
			invalidate();
			break;

		case MotionEvent.ACTION_MOVE:
			// Each move sets the held thumb from the finger's x and then reports both current
			// values in bound units.
			if (null != pressedThumb) {
				if (Thumb.MIN.equals(pressedThumb)) {
					setNormalizedMinValue(pixelToNormalized(event.getX()));

				} else if (Thumb.MAX.equals(pressedThumb)) {

					setNormalizedMaxValue(pixelToNormalized(event.getX()));
				}

				if (this.rangeListener != null) {
					this.rangeListener.onRangeChanged(getSelectedMinValue(),
							getSelectedMaxValue());
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The min listener fires whenever the min thumb was the grabbed one at release or
			// cancel, whether it moved or not.
			if (Thumb.MIN.equals(pressedThumb)) {
				if (this.minListener != null) {
					this.minListener.onMinValueChanged(getSelectedMinValue());
				}
			}
			pressedThumb = null;
			invalidate();

			// The range is reported on every release or cancel, even when no thumb was held.
			if (this.rangeListener != null) {
				this.rangeListener.onRangeChanged(getSelectedMinValue(),
						getSelectedMaxValue());
			}

			break;
		}
		// Returning true for every action keeps the move and up events of the gesture coming to
		// this view.
		return true;
	}

	private double pixelToNormalized(float screenCoord) {
		int width = getWidth();
		// When the view is no wider than the two paddings, the track has no length and every touch
		// maps to 0.
		if (width <= 2 * this.thumbPadding)
			return 0.0d;
		else {
			// Inverse of normalizedToPixel, clamped to 0..1: width 300, padding 20 and x 85 give
			// 65 / 260 = 0.25.
			return Math.min(1d,
					Math.max(0d, (screenCoord - this.thumbPadding)
							/ (width - 2 * this.thumbPadding)));
		}
	}

	/**
	 * Selects the whole range, redraws, and reports the new values to the range listener.
	 */
	public final void reset() {
		this.normalizedMin = 0d;
		this.normalizedMax = 1d;
		invalidate();
		if (this.rangeListener != null)
			rangeListener.onRangeChanged(getSelectedMinValue(), getSelectedMaxValue());
	}

	private void setNormalizedMaxValue(double value) {
		// Max is first raised to the current min, then kept within 0..1, so with min 0.4 a request
		// of 0.2 gives 0.4.
		this.normalizedMax = Math.max(0d, Math.min(1d,
				Math.max(value, this.normalizedMin)));
		invalidate();
	}

	private void setNormalizedMinValue(double value) {
		// Min is held at or below the current max, so the thumbs can meet but never cross.
		this.normalizedMin = Math.max(0d, Math.min(1d,
				Math.min(value, this.normalizedMax)));
		invalidate();
	}

	public final void setOnMinValueChangeListener(
			OnMinValueChangeListener<T> listener) {
		this.minListener = listener;
	}

	public final void setOnRangeSeekBarChangeListener(
			OnRangeSeekBarChangeListener<T> listener) {
		this.rangeListener = listener;
	}

	private void setMaxValue(Float value) {
		// A zero-width range has no position to map, so the max thumb goes to the end.
		if (0 == (this.rawMaxDouble - this.rawMinDouble)) {
			setNormalizedMaxValue(1d);
		} else {
			setNormalizedMaxValue(valueToNormalized(value));
		}
	}

	private void setMinValue(Float value) {
		if (0 == (this.rawMaxDouble - this.rawMinDouble)) {
			setNormalizedMinValue(0d);
		} else {
			setNormalizedMinValue(valueToNormalized(value));
		}
	}

	/**
	 * Not clamped here; the normalized setters do that. Bounds 10 and 110 with value 35 give 25 /
	 * 100 = 0.25, and a null value fails on unboxing.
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
		 * Always builds a Float whatever constant was picked, which is what the Float cast in
		 * normalizedToValue depends on.
		 */
		public static Number fromDouble(double doubleFloat) {

			return new Float(doubleFloat);
		}
	}

	/**
	 * Called at release or cancel of the min thumb with the final min in bound units.
	 */
	public interface OnMinValueChangeListener<T extends Number> {
		void onMinValueChanged(Float value);
	}

	/**
	 * Called on each drag move, at every release or cancel, and from reset, with both values in
	 * bound units.
	 */
	public interface OnRangeSeekBarChangeListener<T extends Number> {
		void onRangeChanged(Float minValue, Float maxValue);

	}
}
