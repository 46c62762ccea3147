/*
 * Bottom-sheet header for the bus-lines workspace that shows either a generic lines title or the
 * line label followed by the chosen line's name. setupData builds and caches that title, then asks
 * the owning BusLinesWorkspaceActivity which of the two to show. setHeaderTextJustLinesTitle can
 * switch between them later using the cached title.
 */
package com.ralnobex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnobex.activity.BusLinesWorkspaceActivity;
import com.ralnobex.activity.WorkspaceActivity;
import com.ralnobex.model.BusLine;
import com.ralnobex.trnava.R;

public class BottomSheetBusLinesWorkspaceHeader
  extends LinearLayout
{
  /**
   * Null until setupData receives a line with a non-empty name.
   */
  private String                  title;
  private Context                 context;
  private BusLinesWorkspaceActivity activity;
  private TextView                titleView;

  public
    BottomSheetBusLinesWorkspaceHeader(Context context)
  {
    this(context, null);
  }


  public
  BottomSheetBusLinesWorkspaceHeader(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

    this.context = context;

    // The context must be a BusLinesWorkspaceActivity, whose workspace id and sheet state drive
    // setupData.
    activity = (BusLinesWorkspaceActivity) context;
  }


  public
    BottomSheetBusLinesWorkspaceHeader(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }


  @Override
  protected void
    onFinishInflate()
  {
    super.onFinishInflate();

    titleView = findViewById(R.id.tv_bts_header_bus_line_workspace_name);
  }


  public void
    setHeaderTextJustLinesTitle(boolean justLinesTitle)
  {
    titleView.setText(justLinesTitle ? activity.getString(R.string.bus_lines_lines) : title);
  }


  public void
    setupData(BusLine busLine)
  {
    if (busLine != null) {
      // A line without a name leaves both the cached title and the view unchanged.
      if (busLine.getName() != null && busLine.getName().length() > 0) {
        title = context.getString(R.string.bus_lines_line) + " " + busLine.getName();

        // Only the generic lines title is shown when getWorkspaceId() returns 100 and
        // getBottomSheetState() does not return 201.
        if (title.length() <= 0 ||
          (activity.getWorkspaceId() == 100 && activity.getBottomSheetState() != WorkspaceActivity.BS_STATE_VISIBLE))
        {
          setHeaderTextJustLinesTitle(true);
        }
        else {
          if (title.length() > 0) {
            setHeaderTextJustLinesTitle(false);
          }
        }
      }
    }
  }
}
