/*
 * Draws a flat progress bar, centred vertically. A full-width bar in fillPaint takes
 * barHeightPercent of the view's height, and a bar in progressPaint, half as tall, fills
 * progress/max of the width.
 */
package com.fenbefen.gps.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.fenbefen.gps.free.R;

public class FProgressBar extends View
{
	final Paint trackPaint = new Paint();
	final Paint fillPaint = new Paint();
	final Paint progressPaint = new Paint();
	final Paint textPaint = new Paint();

	int max = 1000;
	int progress = 500;
	int barHeightPercent = 20;

	final Rect drawingRect = new Rect();

	public FProgressBar(Context context)
	{
		super(context);
		initPaints();
	}

	public FProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaints();
	}

	public FProgressBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints()
	{
		trackPaint.setColor(0xFF000000);
		trackPaint.setAlpha(120);
		fillPaint.setColor(getContext().getResources().getColor(R.color.std_blue));
		progressPaint.setColor(getContext().getResources().getColor(R.color.std_yellow));
		textPaint.setColor(0xFFFFFFFF);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		getDrawingRect(drawingRect);
		final int bottom = drawingRect.bottom;
		final int top = drawingRect.top;
		final int left = drawingRect.left;
		final int right = drawingRect.right;

		textPaint.setTextSize(bottom - top - 4);

		// Example: a height of 50, a width of 200 and progress of 500 out of 1000 give a bar at
		// rows 20 to 30 and an inner bar at rows 23 to 27, ending 100 px from the left.
		int barHeight = (bottom-top) * barHeightPercent / 100;
		int middle = (bottom + top) / 2;
		int fillRight = (right - left) * progress / max + left;
		canvas.drawRect(left, middle - barHeight/2, right, middle + barHeight/2, fillPaint);
		canvas.drawRect(left, middle - barHeight/2/2, fillRight, middle + barHeight/2/2, progressPaint);

		String text = "" + (progress * 100 / max) + "%";

		// drawingRect is reused here as output, and getDrawingRect refills it at the start of each
		// draw.
		textPaint.getTextBounds(text, 0, text.length(), drawingRect);
	}

	public final void setProgress(int progress)
	{
		// Redraws only when the value actually changes.
		if (this.progress != progress)
		{
			this.progress = progress;
			invalidate();
		}
	}
}
