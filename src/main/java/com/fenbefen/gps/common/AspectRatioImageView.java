package com.fenbefen.gps.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that keeps a fixed aspect ratio. When the width is measured EXACTLY the height
 * is derived from it; otherwise the width is derived from the measured height. The extra width
 * and height are added to the measured size.
 */

public class AspectRatioImageView extends ImageView
{
    /**
     * Width-to-height ratio applied in onMeasure
     */
    double aspectRatio = 1.0;
    
    /**
     * These are added after the ratio is applied. For example, an exact width of 300 with ratio
     * 1.5 and extraHeight 10 measures as 300 + extraWidth by 210.
     */
    int extraWidth;
    int extraHeight;

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int measureWidthMode = MeasureSpec.getMode(widthMeasureSpec);

        if (measureWidthMode == MeasureSpec.EXACTLY)
        {
            // Measure the width exactly and derive the height
            // from the aspect ratio
            int setWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
            // The derived height is cast to int, so fractions are dropped.
            setMeasuredDimension(setWidth + extraWidth, (int) (setWidth / aspectRatio + extraHeight));
        }
        else
        {
            // Measure the height and derive the width
            // from the aspect ratio
            int setHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
            // This branch is also taken for AT_MOST and UNSPECIFIED widths, so a non-exact width
            // always follows the measured height.
            setMeasuredDimension((int) (setHeight * aspectRatio + extraWidth), setHeight + extraHeight);
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
