/*
 * Static helpers for views: converting dp to whole pixels, scaling a colour's alpha, and hooking
 * one-shot or repeated callbacks into a view's ViewTreeObserver. The two observer helpers register
 * anonymous listeners on the tree observer current at call time. The line-count listener stays
 * registered and keeps its last count in its own field.
 */
package com.ralnobex.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class ViewUtils {

    public interface OnLineCountChangedListener {
        void onLineCountChanged(TextView textView, int newLineCount);
    }

    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel, so at density 1.5 a value of 3 dp (4.5 px) gives 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /** The color with its alpha multiplied by factor. */
    public static int adjustAlpha(int color, float factor) {
        // Only alpha changes; for example alpha 255 with factor 0.5 gives 127.5, rounded to 128.
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Calls the listener once, after the next layout pass of the view's tree. */
    public static void runOnceOnGlobalLayout(final View view, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed before the listener runs, so a layout that the listener itself triggers
                // cannot call it a second time.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                listener.onGlobalLayout();
            }
        });
    }

    /** Tells the listener each time the text view is drawn with another line count than before. */
    public static void observeLineCount(final TextView textView, final OnLineCountChangedListener listener) {
        textView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // Starts at -1, which no real line count equals, so the first pre-draw always reports.
            private int lineCount = -1;

            @Override
            public boolean onPreDraw() {
                int newLineCount = textView.getLineCount();
                if (newLineCount != lineCount) {
                    lineCount = newLineCount;
                    listener.onLineCountChanged(textView, newLineCount);
                }
                // Returning true lets every draw go ahead; the listener only watches.
                return true;
            }
        });
    }

    public static void setBackground(View view, int drawableResId) {
        view.setBackgroundResource(drawableResId);
    }
}
