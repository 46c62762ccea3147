/*
 * Caps the height a LinearLayout is measured with: onMeasure rewrites the incoming height spec
 * before the normal measuring runs.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout no taller than its max height (none until set).
 */
public class CustomMaxHeightLinearLayout extends LinearLayout {

    /**
     * -1 means no cap; any value 0 or above is applied.
     */
    private int maxHeight = -1;

    public CustomMaxHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (maxHeight >= 0) {
            int size = MeasureSpec.getSize(heightMeasureSpec);
            // An unbounded parent gets the cap itself, otherwise the smaller of the two: an
            // EXACTLY 800 against a cap of 500 becomes AT_MOST 500, and an EXACTLY 300 becomes
            // AT_MOST 300.
            int limit = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? maxHeight : Math.min(size, maxHeight);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
