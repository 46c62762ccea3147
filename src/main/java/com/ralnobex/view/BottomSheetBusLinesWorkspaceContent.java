/*
 * Bottom-sheet body that lays out every bus line as a tappable oval in a centered table, wrapping
 * rows to fit the table's current width. populateOvals inflates one oval per line, tints its
 * background black for the selected line and white otherwise, and tints its foreground with
 * getOvalColor. Taps go to the IBottomSheetCallbacks given to setupCallbacks. ovalSide is fixed in
 * onFinishInflate, while rowWidth is read from the table on each populate call.
 */
package com.ralnobex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.model.BusLine;
import com.ralnobex.model.BusLinesObject;
import com.ralnobex.trnava.R;

public class BottomSheetBusLinesWorkspaceContent
  extends RelativeLayout
{
  private LayoutInflater           inflater;
  private IBottomSheetCallbacks    callbacks;
  private Context                  context;
  private BaseActivity             activity;
  private TableLayout              ovalsTable;

  private int                      rowWidth;
  /**
   * Oval background size plus the smaller padding on both sides, in pixels; the divisor for ovals
   * per row.
   */
  private int                      ovalSide;


  public
    BottomSheetBusLinesWorkspaceContent(Context context)
  {
    this(context, null);
  }


  public
    BottomSheetBusLinesWorkspaceContent(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }


  public
    BottomSheetBusLinesWorkspaceContent(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

    this.context = context;

    // The context must be a BaseActivity, whose inflater creates the ovals.
    activity = (BaseActivity) context;
    inflater = activity.getInflater();
  }


  @Override
  protected void
    onFinishInflate()
  {
    super.onFinishInflate();

    ovalsTable = findViewById(R.id.tl_ovals);

    ovalSide = (int) (getResources().getDimension(R.dimen.bts_bus_lines_oval_side_bg) +
      getResources().getDimension(R.dimen.padding_smaller) * 2);
  }


  public void
    setupCallbacks(IBottomSheetCallbacks callbacks)
  {
    this.callbacks = callbacks;
  }


  public void
    populateOvals(BusLinesObject busLinesObject, final BusLine busLine)
  {
    if (busLinesObject != null) {
      // Before the table is laid out its width is 0, so ovalsPerRow is 0 or less. rowColumns then
      // never matches it, and every oval lands in one row that is added at the last item.
      rowWidth = ovalsTable.getWidth() - ovalsTable.getPaddingStart() - ovalsTable.getPaddingEnd();

      if (busLinesObject.getBusLines() != null && busLinesObject.getBusLines().size() > 0) {
        // Old ovals are cleared only when the new list is non-empty; an empty or null list leaves
        // the previous table on screen.
        ovalsTable.removeAllViews();

        TableRow row = new TableRow(context);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
          TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(lp);
        row.setGravity(Gravity.CENTER);
        int rowColumns = 0;
        int ovalsPerRow = rowWidth / ovalSide;

        for (int i = 0; i < busLinesObject.getBusLines().size(); i++) {
          BusLine iteratorBusLine = busLinesObject.getBusLines().get(i);

          // getOvalColor receives the line number, divides it by 60 and buckets the result.
          int ovalColor = getOvalColor(iteratorBusLine.getLineNumber());

          RelativeLayout oval = (RelativeLayout) inflater.inflate(R.layout.layout_bts_worskapce_bus_lines_oval, null);
          TextView number = oval.findViewById(R.id.tv_bts_bus_lines_workspace_oval_number);
          ImageView bg = oval.findViewById(R.id.iv_bts_bus_lines_workspace_oval_bg);
          ImageView fg = oval.findViewById(R.id.iv_bts_bus_lines_workspace_oval_fg);

          number.setText(iteratorBusLine.getName());

          // The selected line is matched by name, so busLine and each line's name must be non-null
          // for this equals call.
          bg.getBackground().setColorFilter(
            iteratorBusLine.getName().equals(busLine.getName()) ? Color.BLACK : Color.WHITE,
            PorterDuff.Mode.SRC_IN);
          fg.getBackground().setColorFilter(ovalColor, PorterDuff.Mode.SRC_IN);

          // The tag carries the BusLine so the shared click handler can read it back from the
          // tapped view.
          oval.setTag(iteratorBusLine);

          oval.setOnClickListener(new OnClickListener()
          {
            @Override
            public void
              onClick(View v)
            {
              BusLine line = (BusLine) v.getTag();

              // callbacks is read at click time and must have been set by then.
              callbacks.onOvalClick(line);
            }
          });


          row.addView(oval);
          rowColumns++;

          // Example with 7 lines and 3 per row: rows are flushed after items 3 and 6, and the
          // seventh sits in a partial row added by the last-item check. With exactly 6 lines the
          // final row is flushed here, so no empty row follows.
          if (rowColumns == ovalsPerRow) {
            ovalsTable.addView(row);
            row = new TableRow(context);
            lp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
              TableRow.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(lp);
            row.setGravity(Gravity.CENTER);
            rowColumns = 0;
          }
          else {
            if (i == busLinesObject.getBusLines().size() - 1) {
              ovalsTable.addView(row);
            }
          }
        }
      }
    }
  }


  private int
    getOvalColor(int delay)
  {
    // Integer division to minutes: 1500 gives 25 (yellow), 1560 gives 26 (orange), and negative
    // values give white.
    int delayMin = delay / 60;

    int ovalColorResId = 0;

    if (delayMin <= 10) {
      ovalColorResId = R.color.colorAppWhite;
    }
    else if (delayMin > 10 && delayMin <= 25) {
      ovalColorResId = R.color.colorAppBusLinesYellow;
    }
    else if (delayMin > 25 && delayMin <= 45) {
      ovalColorResId = R.color.colorAppBusLinesOrange;
    }
    else if (delayMin > 45) {
      ovalColorResId = R.color.colorAppBusLinesRed;
    }

    // The four branches cover every int, so the resource id is never left at 0.
    return ContextCompat.getColor(context, ovalColorResId);
  }


  /**
   * Implemented by the sheet owner to react to a tapped oval, receiving that oval's line.
   */
  public interface IBottomSheetCallbacks {
    void onOvalClick(BusLine line);
  }
}
