/*
 * Draws a position marker at the horizontal centre of the view, at a y coordinate supplied from
 * outside. The marker is a white filled circle with a coloured ring stroked over it. Nothing is
 * drawn until setPositionAndColor has provided a y. A redraw is requested only when the y or the
 * ring colour actually changes.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.ralnobex.trnava.R;
import com.ralnobex.utils.ViewUtils;

public class TrainPositionCircleView extends View {

    /**
     * Integer.MIN_VALUE means no position has been set yet, and onDraw skips drawing while it
     * holds.
     */
    private int circleY = Integer.MIN_VALUE;

    private final int outerRadius;
    private final int innerRadius;

    /**
     * Besides drawing the ring, this paint holds the current ring colour, which
     * setPositionAndColor compares against to skip redraws that would change nothing.
     */
    private final Paint ringPaint = new Paint();

    private final Paint backgroundPaint;

    public TrainPositionCircleView(Context context) {
        this(context, null);
    }

    public TrainPositionCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrainPositionCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ringPaint.setDither(true);
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ViewUtils.dpToPx(context, 2.2f));

        backgroundPaint = new Paint();
        backgroundPaint.setDither(true);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.colorAppWhite));

        outerRadius = ViewUtils.dpToPx(context, 4.2f);
        innerRadius = ViewUtils.dpToPx(context, 4.2f);
    }

    public void setPositionAndColor(int y, int ringColor) {
        if (this.circleY != y || ringColor != ringPaint.getColor()) {
            this.circleY = y;
            ringPaint.setColor(ringColor);

            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (circleY != Integer.MIN_VALUE) {
            final float cx = getWidth() / 2;
            final float cy = circleY;

            // The fill is drawn first so the ring, stroked 2.2dp wide and centred on the circle's
            // edge, stays visible on top of it.
            canvas.drawCircle(cx, cy, outerRadius, backgroundPaint);
            canvas.drawCircle(cx, cy, innerRadius, ringPaint);
        }
    }
}
