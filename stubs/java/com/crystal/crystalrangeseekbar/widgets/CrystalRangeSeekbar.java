/*
 * Small working replacement for the range seekbar library's widget, which is not served: a bar
 * over 0..maxValue with two thumbs, drawn as plain shapes. The selection starts as the whole
 * range; dragging a thumb reports valueChanged while it moves and finalValue when it is let go.
 */
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends View
{
	private static final float THUMB_RADIUS = 24f;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float maxValue = 100f, selectedMin = 0f, selectedMax = 100f;
	private boolean draggingMin, draggingMax;
	private OnRangeSeekbarChangeListener changeListener;
	private OnRangeSeekbarFinalValueListener finalValueListener;

	public CrystalRangeSeekbar(Context context)
	{
		super(context);
	}

	/**
	 * This stub passes the layout attributes only to View and reads none of its own, such as min
	 * and max values or colours. The library's widget reads those custom attributes from the
	 * layout.
	 */
	public CrystalRangeSeekbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CrystalRangeSeekbar setMaxValue(float maxValue)
	{
		this.maxValue = maxValue;
		selectedMax = maxValue;
		selectedMin = Math.min(selectedMin, maxValue);
		invalidate();
		return this;
	}

	public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener)
	{
		changeListener = listener;
	}

	public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener)
	{
		finalValueListener = listener;
	}

	private float barWidth()
	{
		return Math.max(1f, getWidth() - 2 * THUMB_RADIUS);
	}

	private float toX(float value)
	{
		return THUMB_RADIUS + (maxValue > 0 ? value / maxValue : 0) * barWidth();
	}

	private float toValue(float x)
	{
		float fraction = Math.max(0f, Math.min(1f, (x - THUMB_RADIUS) / barWidth()));
		return fraction * maxValue;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
		{
			return false;
		}
		float x = event.getX();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				// The nearer thumb is taken; on a tie, the one on the side of the touch.
				float toMin = Math.abs(x - toX(selectedMin)), toMax = Math.abs(x - toX(selectedMax));
				draggingMin = toMin < toMax || (toMin == toMax && x < toX(selectedMin));
				draggingMax = !draggingMin;
				moveThumb(x);
				return true;
			case MotionEvent.ACTION_MOVE:
				moveThumb(x);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				moveThumb(x);
				draggingMin = draggingMax = false;
				if (finalValueListener != null)
				{
					finalValueListener.finalValue(Math.round(selectedMin), Math.round(selectedMax));
				}
				return true;
		}
		return false;
	}

	private void moveThumb(float x)
	{
		float value = toValue(x);
		if (draggingMin)
		{
			selectedMin = Math.min(value, selectedMax);
		}
		else if (draggingMax)
		{
			selectedMax = Math.max(value, selectedMin);
		}
		invalidate();
		if (changeListener != null)
		{
			changeListener.valueChanged(Math.round(selectedMin), Math.round(selectedMax));
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float y = getHeight() / 2f;
		paint.setStrokeWidth(8f);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(THUMB_RADIUS, y, THUMB_RADIUS + barWidth(), y, paint);
		paint.setColor(isEnabled() ? Color.rgb(0x3F, 0x51, 0xB5) : Color.GRAY);
		canvas.drawLine(toX(selectedMin), y, toX(selectedMax), y, paint);
		canvas.drawCircle(toX(selectedMin), y, THUMB_RADIUS, paint);
		canvas.drawCircle(toX(selectedMax), y, THUMB_RADIUS, paint);
	}
}
