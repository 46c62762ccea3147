/*
 * Adds no behaviour of its own: inflation passes the context and XML attributes straight to the
 * closures header, which does all the work.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Header of a traffic event's sheet: the closure header (title, date range, close button) under
 * the traffic-information screen's name, with the same view ids.
 */
public class BottomSheetTrafficInformationHeader extends BottomSheetClosuresHeader {

    public BottomSheetTrafficInformationHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
