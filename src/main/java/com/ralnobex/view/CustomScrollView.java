/*
 * A plain ScrollView subclass that adds nothing; its constructor only forwards the context and XML
 * attributes.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The app's ScrollView base (TrainOrderingScrollView extends it).
 */
public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
