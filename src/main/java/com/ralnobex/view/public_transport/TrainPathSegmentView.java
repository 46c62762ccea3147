/*
 * Draws one vertical segment of a route diagram: an optional line from the vertical centre up to
 * the top edge, an optional line from the centre down to the bottom edge, and a filled dot at the
 * centre. Everything drawn comes from one immutable PathSegmentState. setState swaps in a new
 * state and requests a redraw only when it differs from the current one, so binding the same
 * values again causes no redraw.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.ralnobex.utils.ViewUtils;

public class TrainPathSegmentView extends View {

    /**
     * Immutable value for one segment. equals compares all five fields, so two states built from
     * the same numbers are interchangeable.
     */
    public static class PathSegmentState {
        // Line types: 0 = no line, 1 = thin line, anything else = thick line.
        public final int topType;
        public final int bottomType;
        public final int topColor;
        public final int circleColor;
        public final int bottomColor;
        public PathSegmentState(int topType, int bottomType, int topColor, int circleColor, int bottomColor) {
            this.topType = topType;
            this.bottomType = bottomType;
            this.topColor = topColor;
            this.circleColor = circleColor;
            this.bottomColor = bottomColor;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof PathSegmentState)) {
                return false;
            }

            PathSegmentState t = (PathSegmentState) o;
            if (t == null) {
                return false;
            }

            return topType == t.topType
                    && bottomType == t.bottomType
                    && topColor == t.topColor
                    && circleColor == t.circleColor
                    && bottomColor == t.bottomColor;
        }

        @Override
        public int hashCode() {
            // Folds in the same five fields that equals compares, with multiplier 29, so equal
            // states always give equal hashes.
            int result = 17;
            result = 29 * result + topType;
            result = 29 * result + bottomType;
            result = 29 * result + topColor;
            result = 29 * result + circleColor;
            result = 29 * result + bottomColor;
            return result;
        }
    }

    /**
     * One paint serves both lines. onDraw sets its colour and stroke width before each line, so
     * the top line's settings never carry over to the bottom one.
     */
    private final Paint linePaint = new Paint();
    private final Paint circlePaint;
    /**
     * Reused for both lines and rewound before each one, so the second drawPath does not redraw
     * the first line's segment.
     */
    private final Path path;

    private final int radius;

    private PathSegmentState state;

    public TrainPathSegmentView(Context context) {
        this(context, null);
    }

    public TrainPathSegmentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrainPathSegmentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        linePaint.setDither(true);
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);

        circlePaint = new Paint();
        circlePaint.setDither(true);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        path = new Path();
        // Dot radius in pixels, converted once from 3.5dp at construction.
        radius = ViewUtils.dpToPx(context, 3.5f);

        // Until setState is called, the view shows thick red lines in both directions and a red
        // dot.
        state = new PathSegmentState(2, 2, Color.RED, Color.RED, Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float w = getWidth();
        final float h = getHeight();
        final float centerX = w / 2;
        final float centerY = h / 2;

        if (state.topType != 0) {
            // Type 1 gives a 1dp stroke and any other non-zero type gives 2dp; types 2 and 5, for
            // example, both draw at 2dp.
            final float strokeWidthDp = state.topType == 1 ? 1.0f : 2.0f;

            linePaint.setColor(state.topColor);
            linePaint.setStrokeWidth(ViewUtils.dpToPx(getContext(), strokeWidthDp));
            path.rewind();
            path.moveTo(centerX, centerY);
            path.lineTo(centerX, 0);
            canvas.drawPath(path, linePaint);
        }

        if (state.bottomType != 0) {
            final float strokeWidthDp = state.bottomType == 1 ? 1.0f : 2.0f;

            linePaint.setColor(state.bottomColor);
            linePaint.setStrokeWidth(ViewUtils.dpToPx(getContext(), strokeWidthDp));
            path.rewind();
            path.moveTo(centerX, centerY);
            path.lineTo(centerX, h);
            canvas.drawPath(path, linePaint);
        }

        // The dot is drawn after the lines so it covers the point where they meet at the centre.
        circlePaint.setColor(state.circleColor);
        canvas.drawCircle(centerX, centerY, radius, circlePaint);
    }

    /**
     * The argument must not be null, because onDraw reads its fields on every draw.
     */
    public void setState(PathSegmentState newState) {
        if (!this.state.equals(newState)) {
            this.state = newState;

            invalidate();
        }
    }
}
