/*
 * Bottom-sheet body for a single bus that shows its delay and occupancy rows and hides either row
 * when its value is missing. Child views are looked up in onFinishInflate, so setupData depends on
 * inflation having finished. Integer.MIN_VALUE from Bus marks a missing delay or occupancy.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.model.Bus;
import com.ralnobex.trnava.R;

import java.util.Locale;

public class BottomSheetBusLinesContent
  extends LinearLayout
{
  private Context                  context;
  private LinearLayout             delayContainer;
  private TextView                 delayValueView;
  private TextView                 delayTitleView;
  private LinearLayout             occupancyContainer;
  private TextView                 occupancyValueView;


  public
    BottomSheetBusLinesContent(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }


  public
    BottomSheetBusLinesContent(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

    this.context = context;
  }


  @Override
  protected void
    onFinishInflate()
  {
    super.onFinishInflate();

    delayContainer = findViewById(R.id.ll_bts_bus_lines_delay);
    occupancyContainer = findViewById(R.id.ll_bts_bus_lines_occupancy);

    delayValueView = delayContainer.findViewById(R.id.tv_bts_bus_lines_delay_value);
    delayTitleView = delayContainer.findViewById(R.id.tv_bts_bus_lines_delay_title);
    occupancyValueView = occupancyContainer.findViewById(R.id.tv_bts_bus_lines_occupancy_value);
  }


  public void
    setupData(Bus bus)
  {
    // A null bus leaves every view as it was.
    if (bus != null) {
      // Integer.MIN_VALUE means no delay. Excluding it also keeps Math.abs below from returning a
      // negative number, which it does for that one value.
      if (bus.getDelaySeconds() > Integer.MIN_VALUE) {
        delayContainer.setVisibility(View.VISIBLE);

        // A negative delay means the bus is ahead of schedule. The value row then shows the size
        // of the difference.
        if (bus.getDelaySeconds() < 0) {
          delayTitleView.setText(context.getString(R.string.bus_lines_ahead));
        }
        else {
          delayTitleView.setText(context.getString(R.string.bus_lines_delay));
        }


        int absDelay = Math.abs(bus.getDelaySeconds());

        // Over 60 seconds the value splits into minutes and seconds: -150 gives abs 150, shown as
        // 2, the minutes label, 30 and the seconds label. At 60 or below the raw signed seconds
        // are printed, so -45 shows -45 and 60 shows 60 before the seconds label.
        String delay = absDelay > 60
          ? String.format(Locale.getDefault(), "%d ", absDelay / 60) +
            context.getString(R.string.bus_lines_min) +
            String.format(Locale.getDefault(), " %d ", absDelay % 60) +
            context.getString(R.string.bus_lines_sec)
          : bus.getDelaySeconds() + " " + context.getString(R.string.bus_lines_sec);
        delayValueView.setText(delay);
      }
      else {
        delayContainer.setVisibility(View.GONE);
      }

      if (bus.getOccupancy() > Integer.MIN_VALUE) {
        occupancyContainer.setVisibility(View.VISIBLE);
        occupancyValueView.setText(String.valueOf(bus.getOccupancy()));
      }
      else {
        occupancyContainer.setVisibility(View.GONE);
      }
    }
  }
}
