/*
 * GridLayout that sets its column count on each measure pass. When a positive column width
 * attribute is set, it fits as many columns of that width as the padded width allows; otherwise it
 * uses the android:columnCount value. Every constructor passes its attributes to loadAttributes,
 * which reads both values and starts the grid at one column until the first measure.
 */
package com.ralnobex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridLayout;

import com.ralnobex.trnava.R;

public class AutoGridLayout extends GridLayout
{
  /**
   * Width in pixels of one column, read from index 0 of the AutoGridLayout styleable. A value of 0
   * means unset and makes onMeasure use maxColumns instead.
   */
  private int columnWidth;
  /**
   * Value of android:columnCount, or 10 when the attribute is absent.
   */
  private int maxColumns;

  public
    AutoGridLayout(Context context)
  {
    super(context);

    // With no AttributeSet, values come only from the theme or the defaults, which are 0 and 10.
    loadAttributes(null, 0);
  }

  private void
    loadAttributes(AttributeSet attrs, int defStyleAttr)
  {
    TypedArray a = getContext()
      .obtainStyledAttributes(attrs, R.styleable.AutoGridLayout, defStyleAttr, 0);
    try {
      columnWidth = a.getDimensionPixelSize(0, 0);

      // android:columnCount is used as the column count when no column width is set
      int[] frameworkAttrs = { android.R.attr.columnCount };

      // The first TypedArray is recycled before the variable is reused for the framework
      // attribute; the finally block recycles whichever array a holds at that point.
      a.recycle();
      a = getContext().obtainStyledAttributes(attrs, frameworkAttrs, defStyleAttr, 0);
      maxColumns = a.getInt(0, 10);
    }
    finally {
      a.recycle();
    }

    // One column until onMeasure computes the real count.
    setColumnCount(1);
  }

  @Override
  protected void
    onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int availableSpace = View.MeasureSpec.getSize(widthMeasureSpec);

    if (columnWidth > 0 && availableSpace > 0) {
      // Example: width 1000, padding 20 on each side, columnWidth 300 gives (1000 - 40) / 300 = 3
      // columns. A width narrower than one column still gives 1.
      int columnCount = availableSpace - getPaddingRight() - getPaddingLeft();
      columnCount = Math.max(1, columnCount / columnWidth);
      setColumnCount(columnCount);
    } else {
      // Reached when no column width is set or when the width spec carries size 0.
      setColumnCount(maxColumns);
    }

    int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

    switch (heightMode) {
      case View.MeasureSpec.EXACTLY:
        heightMeasureSpec =
          View.MeasureSpec.makeMeasureSpec(heightMeasureSpec, View.MeasureSpec.EXACTLY);
        break;
      case View.MeasureSpec.AT_MOST:
        heightMeasureSpec =
          View.MeasureSpec.makeMeasureSpec(heightMeasureSpec, View.MeasureSpec.AT_MOST);
        break;
      case View.MeasureSpec.UNSPECIFIED:
        heightMeasureSpec =
          View.MeasureSpec.makeMeasureSpec(heightMeasureSpec, View.MeasureSpec.UNSPECIFIED);
        break;
    }

    // This second pass measures the children with the column count just set; the first pass above
    // ran with the previous count.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public AutoGridLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadAttributes(attrs, 0);
  }

  public AutoGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    loadAttributes(attrs, defStyleAttr);
  }

  public AutoGridLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    loadAttributes(attrs, defStyleAttr);
  }
}
