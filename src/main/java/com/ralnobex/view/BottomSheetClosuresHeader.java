/*
 * Bottom-sheet header for a closure entry. It shows the title, a date or date range formatted by
 * Utils.formatDate, and a close button wired to an IBottomSheetCallbacks listener. Views come from
 * onFinishInflate, so both setup methods depend on inflation having finished. A missing title or
 * missing dates fall back to the not-available text.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.ClosureRoadworkTrafficInfo;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;

public class BottomSheetClosuresHeader
  extends LinearLayout
{
  private IBottomSheetCallbacks    callbacks;
  private Context                  context;
  private BaseActivity             activity;
  private LinearLayout             closeButton;
  private TextView                 nameView;
  private TextView                 dateView;


  public
    BottomSheetClosuresHeader(Context context)
  {
    this(context, null);
  }


  public
    BottomSheetClosuresHeader(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }


  public
    BottomSheetClosuresHeader(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

    this.context = context;

    // The context must be a BaseActivity; the cast throws for any other context.
    activity = (BaseActivity) context;
  }


  @Override
  protected void
    onFinishInflate()
  {
    super.onFinishInflate();

    nameView = findViewById(R.id.tv_bts_header_closures_name);
    closeButton = findViewById(R.id.ll_bts_header_closures_close);
    dateView = findViewById(R.id.tv_bts_header_closures_date);
  }


  /**
   * The listener is attached only for non-null callbacks, removed for null, and reads the field
   * on each click.
   */
  public void
    setupCallbacks(IBottomSheetCallbacks callbacks)
  {
    this.callbacks = callbacks;

    if (this.callbacks != null) {
      closeButton.setOnClickListener(new OnClickListener()
      {
        @Override
        public void
          onClick(View v)
        {
          BottomSheetClosuresHeader.this.callbacks.onClose();
        }
      });
    }
    else {
      closeButton.setOnClickListener(null);
    }
  }


  public void
    setupData(final ClosureRoadworkTrafficInfo closure)
  {
    if (closure != null) {

      if (closure.getTitle() != null && closure.getTitle().length() > 0) {
        nameView.setText(closure.getTitle());
      }
      else {
        nameView.setText(activity.getString(R.string.string_na));
      }

      // The result depends on which ends are set. Both give the from date and the to date joined
      // by an en dash, one alone gives that single date, and neither gives not available. A single
      // date does not say whether it is the start or the end.
      String dateFromTo;

      if (closure.getFrom() != null && closure.getTo() != null) {
        dateFromTo = Utils.formatDate(closure.getFrom(), context) +
          " – " + Utils.formatDate(closure.getTo(), context);
      }
      else if (closure.getFrom() != null && closure.getTo() == null) {
        dateFromTo = Utils.formatDate(closure.getFrom(), context);
      }
      else if (closure.getFrom() == null && closure.getTo() != null) {
        dateFromTo = Utils.formatDate(closure.getTo(), context);
      }
      else {
        dateFromTo = activity.getString(R.string.string_na);
      }
      dateView.setText(dateFromTo);
    }
  }


  /**
   * Implemented by the sheet owner to react to the close button.
   */
  public interface IBottomSheetCallbacks {
    void onClose();
  }
}
