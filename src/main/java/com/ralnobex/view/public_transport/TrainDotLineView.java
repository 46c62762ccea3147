/*
 * Draws a vertical column of evenly spaced filled dots, centred horizontally within the padding.
 * The column fills the view's height plus bottomOverdraw, so a positive overdraw extends the dots
 * below the view's bottom edge. Radius and spacing are fixed at 1.2 dp and 3 dp when the view is
 * built.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralnobex.trnava.R;
import com.ralnobex.utils.ViewUtils;

public class TrainDotLineView extends View
{
    private final Paint paint = new Paint();
    private final int dotRadius;
    private final int dotSpacing;
    private int bottomOverdraw = 0;

    public TrainDotLineView(Context context)
    {
        this(context, null);
    }

    public TrainDotLineView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TrainDotLineView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(context.getResources().getColor(R.color.dot_line));

        dotRadius = ViewUtils.dpToPx(context, 1.2f);
        dotSpacing = ViewUtils.dpToPx(context, 3.0f);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float w = getWidth();
        float h = getHeight() + bottomOverdraw;

        float x = (w - getPaddingLeft() - getPaddingRight()) / 2.0f + getPaddingLeft();

        int occupied = dotRadius * 2 + dotSpacing;
        // Each dot takes its diameter plus one spacing; adding one spacing to the height lets the
        // last dot go without trailing space. Example: radius 2, spacing 6 and height 100 give
        // occupied 10 and n = 106 / 10 = 10 dots.
        int n = ((int)h - getPaddingTop() - getPaddingBottom() + dotSpacing) / occupied;
        // Centres the column vertically by splitting the leftover height top and bottom, then adds
        // the radius to reach the first centre; in the example above the leftover is 0, so the
        // centres fall at 2, 12, ..., 92.
        float topInset = (h - getPaddingTop() - getPaddingBottom() - (occupied * n)) / 2.0f + getPaddingTop() + dotRadius;

        for (int i = 0; i < n; ++i)
            canvas.drawCircle(x, topInset + i * occupied, dotRadius, paint);
    }

    public void setBottomOverdraw(int pixels)
    {
        // Redraws only when the value actually changes.
        if (bottomOverdraw != pixels)
        {
            this.bottomOverdraw = pixels;
            invalidate();
        }
    }
}
