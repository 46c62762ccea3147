/*
 * Scroll view that intercepts touch events from its children only for mostly vertical scrolls,
 * leaving horizontal gestures to them.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ralnobex.view.CustomScrollView;

public class TrainOrderingScrollView extends CustomScrollView
{
    private GestureDetector gestureDetector;

    public TrainOrderingScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.gestureDetector = new GestureDetector(context, new YScrollDetector());
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Both must agree: the superclass must want the event and the detector must report a
        // vertical scroll; because of &&, the detector only sees events the superclass would
        // intercept.
        return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
    }

    // Return false if we're scrolling in the x direction
    class YScrollDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Vertical wins when the Y distance, weighted by 1.5, exceeds the X distance; for
            // example, dx 10 and dy 8 give 12 > 10, so the scroll counts as vertical.
            return Math.abs(distanceY) * 1.5f > Math.abs(distanceX);
        }
    }
}
