/*
 * Draws a left-aligned bar whose width is the given percentage of the view's width.
 */
package com.fenbefen.gps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {

    /**
     * Static, so every ProgressView instance shares one paint.
     */
    static final Paint progressPaint = new Paint();

    static {
        // 0x00ff00 carries an alpha of zero, so without the setAlpha(255) call the green would be
        // fully transparent.
        progressPaint.setColor(0x00ff00);
        progressPaint.setAlpha(255);
    }

    public ProgressView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
    }

    public ProgressView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ProgressView(Context context) {
        super(context);
    }

    float progress = 0.0F;
    final Rect progressRect = new Rect();

    /**
     * Takes a percentage from 0 to 100; invalidate schedules onDraw to redraw with the new width.
     */
    public final void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Zero or below draws nothing. NaN passes this test, but Math.round(NaN) is 0, which
        // leaves a zero-width rect.
        if(!(progress <= 0F)) {
            getDrawingRect(progressRect);
            // For example, a width of 200 at 37.5 gives round(75) = 75, so right becomes left +
            // 75.
            progressRect.right = progressRect.left + Math.round((progressRect.width() * progress) / 100F);
            canvas.drawRect(progressRect, progressPaint);
        }
    }
}
