package com.norleno.catalistdigital.mobile.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.norleno.catalistdigital.mobile.R;

/**
 * A bar between two absolute bounds on which the user drags a start thumb and an end thumb. The
 * selection is kept as fractions of the bar (0 at the lower bound, 1 at the upper one); the start
 * never passes the end. The listener hears of every change the user makes by dragging, not of the
 * values set through setSelectedMinValue and setSelectedMaxValue.
 */
public class RangeSeekBar<T extends Number> extends View {

	/**
	 * Told of the selected start and end while the user drags a thumb.
	 */
	public interface OnRangeSeekBarChangeListener<T> {
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	/**
	 * The thumb the current gesture holds. It is NO_THUMB between gestures and after a down that
	 * lands on neither thumb.
	 */
	private static final int NO_THUMB = 0;
	private static final int MIN_THUMB = 1;
	private static final int MAX_THUMB = 2;

	private final T absoluteMinValue;
	private final double absoluteMin;
	private final double absoluteMax;

	/**
	 * Each value is a fraction in 0..1. Dragging keeps the start at or below the end; the setters
	 * only clamp each value to 0..1.
	 */
	private double normalizedMinValue = 0d;
	private double normalizedMaxValue = 1d;

	private int pressedThumb = NO_THUMB;

	private OnRangeSeekBarChangeListener<T> listener;

	private final float thumbRadius;
	private final float barHeight;
	private final int selectedColor;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMin = absoluteMinValue.doubleValue();
		this.absoluteMax = absoluteMaxValue.doubleValue();

		float density = context.getResources().getDisplayMetrics().density;
		// Sizes are given in dp and turned into pixels. At density 2 the thumb radius is 24px and
		// the bar is 8px tall.
		thumbRadius = 12 * density;
		barHeight = 4 * density;
		selectedColor = context.getResources().getColor(R.color.the_orange);
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	/**
	 * Moves the start thumb to the value, kept within the bounds.
	 */
	public void setSelectedMinValue(T value) {
		normalizedMinValue = normalize(value);
		invalidate();
	}

	/**
	 * Moves the end thumb to the value, kept within the bounds.
	 */
	public void setSelectedMaxValue(T value) {
		normalizedMaxValue = normalize(value);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 200px is used only when the parent sets no width limit; under AT_MOST the whole offered
		// width is taken.
		int width = 200;
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		// Tall enough for a whole thumb plus padding, unless the parent fixes the height exactly.
		int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float centerY = getHeight() / 2f;

		// The whole bar in grey, the selected part over it in orange.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		canvas.drawRect(left(), centerY - barHeight / 2, right(), centerY + barHeight / 2, paint);

		paint.setColor(selectedColor);
		canvas.drawRect(toScreen(normalizedMinValue), centerY - barHeight / 2, toScreen(normalizedMaxValue),
				centerY + barHeight / 2, paint);

		drawThumb(canvas, toScreen(normalizedMinValue), centerY, pressedThumb == MIN_THUMB);
		drawThumb(canvas, toScreen(normalizedMaxValue), centerY, pressedThumb == MAX_THUMB);
	}

	private void drawThumb(Canvas canvas, float x, float y, boolean pressed) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(pressed ? selectedColor : Color.WHITE);
		canvas.drawCircle(x, y, thumbRadius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.DKGRAY);
		canvas.drawCircle(x, y, thumbRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}

		// Masking strips the pointer index that multi-touch actions carry.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			pressedThumb = thumbAt(event.getX());
			if (pressedThumb == NO_THUMB) {
				// With no thumb held, the moves and the up of this gesture change nothing.
				return super.onTouchEvent(event);
			}
			setPressed(true);
			if (getParent() != null) {
				// Stops a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			drag(event.getX());
			break;

		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != NO_THUMB) {
				drag(event.getX());
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pressedThumb != NO_THUMB) {
				// A cancel leaves the thumb where the last move put it.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					drag(event.getX());
				}
				pressedThumb = NO_THUMB;
				setPressed(false);
				invalidate();
			}
			break;
		}
		return true;
	}

	/**
	 * The thumb under x: the nearer of the two when both are within reach (the end thumb when they
	 * sit on one another and x is right of them), or none.
	 */
	private int thumbAt(float x) {
		float minDistance = Math.abs(x - toScreen(normalizedMinValue));
		float maxDistance = Math.abs(x - toScreen(normalizedMaxValue));
		// A thumb can be grabbed anywhere within its own diameter of x, so the two reach zones
		// overlap when the thumbs are close.
		boolean minInReach = minDistance <= thumbRadius * 2;
		boolean maxInReach = maxDistance <= thumbRadius * 2;

		if (minInReach && maxInReach) {
			if (minDistance == maxDistance) {
				// Equal distances with the thumbs apart mean x is exactly midway, and the start
				// thumb is chosen.
				return x > toScreen(normalizedMaxValue) ? MAX_THUMB : MIN_THUMB;
			}
			return minDistance < maxDistance ? MIN_THUMB : MAX_THUMB;
		} else if (minInReach) {
			return MIN_THUMB;
		} else if (maxInReach) {
			return MAX_THUMB;
		}
		return NO_THUMB;
	}

	/**
	 * Moves the pressed thumb to x, never past the other thumb, and tells the listener.
	 */
	private void drag(float x) {
		double normalized = toNormalized(x);
		if (pressedThumb == MIN_THUMB) {
			// Clamped to the other thumb, so the two can meet but never cross.
			normalizedMinValue = Math.min(normalized, normalizedMaxValue);
		} else {
			normalizedMaxValue = Math.max(normalized, normalizedMinValue);
		}
		invalidate();

		if (listener != null) {
			listener.onRangeSeekBarValuesChanged(this, valueOf(normalizedMinValue), valueOf(normalizedMaxValue));
		}
	}

	private float left() {
		// Inset by a thumb radius so thumbs at 0 and at 1 are drawn whole.
		return getPaddingLeft() + thumbRadius;
	}

	private float right() {
		return getWidth() - getPaddingRight() - thumbRadius;
	}

	private float toScreen(double normalized) {
		// Example: no padding, width 248, radius 24 gives left 24 and right 224, so 0.5 maps to x
		// 124.
		return (float) (left() + normalized * (right() - left()));
	}

	private double toNormalized(float x) {
		float width = right() - left();
		// Before layout, or when the view is narrower than two thumbs, every touch maps to 0.
		if (width <= 0) {
			return 0d;
		}
		return Math.min(1d, Math.max(0d, (x - left()) / width));
	}

	private double normalize(T value) {
		// Equal bounds put the thumb at the start instead of dividing by zero.
		if (absoluteMax == absoluteMin) {
			return 0d;
		}
		return Math.min(1d, Math.max(0d, (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin)));
	}

	/**
	 * The value at a fraction of the bar, in the number type of the bounds.
	 */
	@SuppressWarnings("unchecked")
	private T valueOf(double normalized) {
		// Example: bounds 0..10000 at fraction 0.25 give 2500.0.
		double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
		if (absoluteMinValue instanceof Long) {
			// Rounded rather than truncated, so a fraction that lands just under a whole value
			// still gives that value.
			return (T) Long.valueOf(Math.round(value));
		} else if (absoluteMinValue instanceof Integer) {
			return (T) Integer.valueOf((int) Math.round(value));
		} else if (absoluteMinValue instanceof Float) {
			return (T) Float.valueOf((float) value);
		}
		// Double bounds, and any number type not tested above, come back as a Double.
		return (T) Double.valueOf(value);
	}

}
