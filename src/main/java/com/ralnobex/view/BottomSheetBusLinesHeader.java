/*
 * Bottom-sheet header for a selected bus showing the line, vehicle name, delay and occupancy, plus
 * a close button that reports to an IBottomSheetCallbacks listener. Unlike the content view it
 * never hides a field: missing strings and Integer.MIN_VALUE values are replaced with the
 * not-available text. Views are bound in onFinishInflate, so setupCallbacks and setupData depend
 * on inflation having finished.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.Bus;
import com.ralnobex.trnava.R;

import java.util.Locale;

public class BottomSheetBusLinesHeader
  extends LinearLayout
{
  /**
   * Read by the close listener at click time and replaced on each setupCallbacks call.
   */
  private IBottomSheetCallbacks    callbacks;
  private Context                  context;

  private LinearLayout             closeButton;

  private TextView                 delayValueView;
  private TextView                 delayTitleView;
  private TextView                 occupancyValueView;
  private TextView                 busView;
  private TextView                 lineView;


  public
    BottomSheetBusLinesHeader(Context context)
  {
    this(context, null);

  }


  public
    BottomSheetBusLinesHeader(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }


  public
    BottomSheetBusLinesHeader(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

    this.context = context;

    // The cast requires the context to be a BaseActivity; any other context throws
    // ClassCastException during construction.
    BaseActivity activity = (BaseActivity) context;
  }


  @Override
  protected void
    onFinishInflate()
  {
    super.onFinishInflate();

    closeButton = findViewById(R.id.ll_bts_header_bus_line_close);

    delayValueView = findViewById(R.id.tv_bts_bus_lines_delay_value);
    delayTitleView = findViewById(R.id.tv_bts_bus_lines_delay_title);
    occupancyValueView = findViewById(R.id.tv_bts_bus_lines_occupancy_value);
    lineView = findViewById(R.id.tv_bts_bus_lines_line_value);
    busView = findViewById(R.id.tv_bts_bus_lines_bus_value);
  }


  /**
   * The listener is attached only for non-null callbacks and removed for null. It reads the
   * callbacks field when clicked, not the value passed here.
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
          BottomSheetBusLinesHeader.this.callbacks.onClose();
        }
      });
    }
    else {
      closeButton.setOnClickListener(null);
    }
  }


  public void
    setupData(Bus bus)
  {
    if (bus != null) {

      // A null or empty name falls back to the not-available string; the bus name below is handled
      // the same way.
      if (bus.getLineName() != null && bus.getLineName().length() > 0) {
        lineView.setText(bus.getLineName());
      }
      else {
        lineView.setText(context.getString(R.string.string_na));
      }

      if (bus.getBusName() != null && bus.getBusName().length() > 0) {
        busView.setText(bus.getBusName());
      }
      else {
        busView.setText(context.getString(R.string.string_na));
      }

      // Uses the same sentinel and minute/second split as the bus content view: 3725 seconds
      // becomes 62 minutes 5 seconds under the delay title.
      if (bus.getDelaySeconds() > Integer.MIN_VALUE) {

        if (bus.getDelaySeconds() < 0) {
          delayTitleView.setText(context.getString(R.string.bus_lines_ahead));
        }
        else {
          delayTitleView.setText(context.getString(R.string.bus_lines_delay));
        }


        int absDelay = Math.abs(bus.getDelaySeconds());

        // At 60 seconds or less the signed value is printed as it is, so a bus 30 seconds ahead
        // shows -30 under the ahead title.
        String delay = absDelay > 60
          ? String.format(Locale.getDefault(), "%d ", absDelay / 60) +
          context.getString(R.string.bus_lines_min) +
          String.format(Locale.getDefault(), " %d ", absDelay % 60) +
          context.getString(R.string.bus_lines_sec)
          : bus.getDelaySeconds() + " " + context.getString(R.string.bus_lines_sec);
        delayValueView.setText(delay);
      }
      else {
        // Only the value switches to not available; the title keeps whatever text it had before.
        delayValueView.setText(context.getString(R.string.string_na));
      }

      if (bus.getOccupancy() > Integer.MIN_VALUE) {
        occupancyValueView.setText(String.valueOf(bus.getOccupancy()));
      }
      else {
        occupancyValueView.setText(context.getString(R.string.string_na));
      }
    }
  }


  /**
   * Implemented by the sheet owner to react to the close button.
   */
  public interface IBottomSheetCallbacks {
    void onClose();
  }
}
