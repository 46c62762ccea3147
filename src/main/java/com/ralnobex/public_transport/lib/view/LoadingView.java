/*
 * Builds its spinner and text view in code, side by side in the default horizontal orientation and
 * centred, so a layout needs to declare only the LoadingView itself.
 */
package com.ralnobex.public_transport.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A row with a small progress spinner and a text, for list ends that load more. */
public class LoadingView extends LinearLayout {
    private final ProgressBar progressBar;
    private final TextView textView;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        textView = new TextView(context);
        // Converts 8 dp of left padding into pixels, 16 px at density 2, to keep the text off the
        // spinner.
        textView.setPadding(Math.round(8 * getResources().getDisplayMetrics().density), 0, 0, 0);
        addView(progressBar);
        addView(textView);
    }

    public void setProgresBarVisible(boolean visible) {
        // GONE rather than INVISIBLE frees the spinner's space, so the text alone stays centred.
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public TextView getTextView() {
        return textView;
    }
}
