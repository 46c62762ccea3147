/*
 * Table layout that clips rows tagged as intermediate stops so they draw only below the second
 * child. A row shifted upward by a translation therefore disappears behind that edge instead of
 * covering the rows above it.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;

import com.ralnobex.trnava.R;

public class TrainStopsTableLayout extends TableLayout {

    public TrainStopsTableLayout(Context context) {
        this(context, null);
    }

    public TrainStopsTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Tagged rows are drawn inside a clip whose top edge is the bottom of child 1. save and
        // restore keep the clip to this one child, and untagged children draw without clipping.
        if (child.getTag(R.id.fj_detail_trip_intermediate_stop) != null) {
            canvas.save();
            canvas.clipRect(0, getChildAt(1).getBottom(), child.getWidth(), getBottom());
            final boolean superResult = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
            return superResult;
        } else {
            return super.drawChild(canvas, child, drawingTime);
        }
    }
}
