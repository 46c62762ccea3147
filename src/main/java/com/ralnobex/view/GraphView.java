/*
 * Draws a simple bar chart straight onto the canvas. setGraphBarsBackgroundDrawable and
 * setGraphBarsTitlesColor set the look. setData copies the titles and values and either draws them
 * at once or animates progress from 0 to 1 over 500 ms. onDraw splits the padded width into equal
 * slots, one bar and title per value. hasValues does not use the view's state; it only tests the
 * series it is given.
 */
package com.ralnobex.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Bar chart: one bar per value on a 0-10 scale, with its title below. A bar takes the drawable
 * whose index is its rounded value (the last one for higher values).
 */
public class GraphView extends View {

    /**
     * Values are clamped to the range 0 through this before they are scaled or pick a drawable.
     */
    private static final float SCALE_MAX = 10f;

    private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable[] barDrawables = new Drawable[0];
    private List<String> titles = new ArrayList<>();
    private List<Float> values = new ArrayList<>();
    /**
     * Fraction of each bar's height that is drawn, 1 when not animating; the animator updates it
     * and redraws on every frame.
     */
    private float progress = 1f;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setGraphBarsBackgroundDrawable(Integer[] drawableResIds) {
        barDrawables = new Drawable[drawableResIds.length];
        for (int i = 0; i < drawableResIds.length; i++) {
            barDrawables[i] = ContextCompat.getDrawable(getContext(), drawableResIds[i]);
        }
        invalidate();
    }

    public void setGraphBarsTitlesColor(int color) {
        titlePaint.setColor(color);
        invalidate();
    }

    /** True when the series holds a value above 0. */
    public boolean hasValues(List<Float> values) {
        if (values != null) {
            for (Float value : values) {
                if (value != null && value > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Shows the bars, growing from the bottom when animate is set. */
    public void setData(List<String> titles, List<Float> values, boolean animate) {
        // The lists are copied, so later changes to the caller's lists do not reach the chart; a
        // null list throws NullPointerException here.
        this.titles = new ArrayList<>(titles);
        this.values = new ArrayList<>(values);
        if (animate) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(500);
            animator.addUpdateListener(animation -> {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            progress = 1f;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = values.size();
        if (count == 0) {
            return;
        }
        // Example: 400 px of inner width with 4 values gives 100 px slots, and the second is
        // centred at the left padding plus 150.
        float slot = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
        // Reserves one and a half text sizes below the bars for the titles.
        float titleHeight = titlePaint.getTextSize() * 1.5f;
        float barBottom = getHeight() - getPaddingBottom() - titleHeight;
        float barAreaHeight = barBottom - getPaddingTop();
        for (int i = 0; i < count; i++) {
            // Null values draw no bar, and a value of 12 is drawn as 10.
            float value = values.get(i) != null ? Math.max(0f, Math.min(values.get(i), SCALE_MAX)) : 0f;
            float centerX = getPaddingLeft() + slot * (i + 0.5f);
            if (barDrawables.length > 0 && value > 0) {
                // With 5 drawables, a value of 2.4 picks index 2 and 7.6 picks index 4, the last
                // one. A bar is half a slot wide, and for a value of 5 at full progress its top
                // sits halfway up the bar area.
                Drawable bar = barDrawables[Math.min(Math.round(value), barDrawables.length - 1)];
                bar.setBounds(Math.round(centerX - slot / 4), Math.round(barBottom - barAreaHeight * value / SCALE_MAX * progress),
                        Math.round(centerX + slot / 4), Math.round(barBottom));
                bar.draw(canvas);
            }
            if (i < titles.size()) {
                // Values without a title draw no text, and titles beyond the value count are never
                // drawn. The baseline sits a quarter text size above the bottom padding.
                canvas.drawText(titles.get(i), centerX, getHeight() - getPaddingBottom() - titlePaint.getTextSize() * 0.25f, titlePaint);
            }
        }
    }
}
