/*
 * Extends ListView with one optional scroll listener, called after the list's own scroll handling,
 * and with helpers that read a visible row's top edge.
 */
package com.ralnobex.public_transport.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/** A ListView that reports scrolling and the tops of its rows. */
public class CustomListView extends ListView {
    private Common.OnScrollChangedListener onScrollChangedListener;

    public CustomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(Common.OnScrollChangedListener listener) {
        this.onScrollChangedListener = listener;
    }

    /** AbsListView calls this on every list scroll. */
    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (onScrollChangedListener != null)
            onScrollChangedListener.onScrollChanged(left, top, oldLeft, oldTop);
    }

    /** Top of the first visible row relative to the list, 0 when empty. */
    public int getFirstVisiblePositionOffset() {
        return getChildTop(0);
    }

    /**
     * Indexes count visible children, not adapter positions, since ListView keeps views only for
     * rows on screen; a row scrolled 30 px above the list's top gives -30, and a missing child
     * gives 0.
     */
    public int getChildTop(int childIndex) {
        View child = getChildAt(childIndex);
        return child != null ? child.getTop() : 0;
    }
}
