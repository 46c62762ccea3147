/*
 * Wraps the support SwipeRefreshLayout so the host can veto a pull. Both the touch-intercept path
 * and the nested-scroll path ask one listener first, and they keep the normal behaviour only when
 * it agrees.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A SwipeRefreshLayout whose pull may start only when its OnCanStartAnimListener allows it.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    public interface OnCanStartAnimListener {
        boolean canStartAnim();
    }

    private OnCanStartAnimListener onCanStartAnimListener;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCanStartAnimListener(OnCanStartAnimListener listener) {
        this.onCanStartAnimListener = listener;
    }

    private boolean canStartAnim() {
        // With no listener set, pulls are always allowed.
        return onCanStartAnimListener == null || onCanStartAnimListener.canStartAnim();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The listener is asked before the parent, so when it refuses, the parent never receives
        // this event.
        return canStartAnim() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return canStartAnim() && super.onStartNestedScroll(child, target, nestedScrollAxes);
    }
}
