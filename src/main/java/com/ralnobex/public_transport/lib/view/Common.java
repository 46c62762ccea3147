/*
 * Holds the scroll listener interface through which CustomListView reports its scroll offsets.
 */
package com.ralnobex.public_transport.lib.view;

public class Common {

    public interface OnScrollChangedListener {
        void onScrollChanged(int left, int top, int oldLeft, int oldTop);
    }
}
