/*
 * Adds nothing to NumberPicker; the constructor only forwards the context and XML attributes so
 * that layouts can name this class.
 */
package com.ralnobex.view.public_transport;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * The NumberPicker of the search-time sheet (date, hour and minute wheels).
 */
public class CustomNumberPicker extends NumberPicker {

    public CustomNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
