/*
 * Bottom-sheet body that shows a closure's description, falling back to the not-available text
 * when it is null or empty. The text view is bound in onFinishInflate, so setupData must come
 * after inflation.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.ClosureRoadworkTrafficInfo;
import com.ralnobex.trnava.R;

public class BottomSheetClosuresContent
  extends LinearLayout
{
  private BaseActivity             activity;
  private TextView                 descriptionView;


  public
    BottomSheetClosuresContent(Context context)
  {
    this(context, null);
  }


  public
    BottomSheetClosuresContent(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }


  public
    BottomSheetClosuresContent(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

    // The context must be a BaseActivity, which supplies the fallback string.
    activity = (BaseActivity) context;
  }


  @Override
  protected void
    onFinishInflate()
  {
    super.onFinishInflate();

    descriptionView = findViewById(R.id.tv_bts_content_description);
  }


  public void
    setupData(final ClosureRoadworkTrafficInfo closure)
  {
    // A null closure leaves the previous description shown.
    if (closure != null) {
      if (closure.getDescription() != null && closure.getDescription().length() > 0) {
        descriptionView.setText(closure.getDescription());
      }
      else {
        descriptionView.setText(activity.getString(R.string.string_na));
      }
    }
  }
}
