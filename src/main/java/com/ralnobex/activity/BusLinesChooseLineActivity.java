/*
 * Screen that lists bus lines as colored ovals in a table of centered rows and, on a tap, saves
 * the line's name to preferences before opening the workspace screen. Data comes from
 * DataManager.loadBusLines, whose callback feeds showLines. PollingDataTask reschedules itself
 * every 30 seconds and triggers silent reloads after its first run. onResume either loads at once
 * or restarts polling, onStop halts polling and onDestroy cancels a pending load. The
 * swipe-refresh view has its gesture disabled and is used only as a progress spinner.
 */
package com.ralnobex.activity;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.api.DataManager;
import com.ralnobex.common.SharedPreferencesManager;
import com.ralnobex.model.BusLine;
import com.ralnobex.model.BusLinesObject;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;

public class BusLinesChooseLineActivity extends BaseActivity {

    private Context context;
    /**
     * Pixel width one oval needs, including padding on both sides; the usable table width is
     * divided by it to get ovals per row.
     */
    private int ovalWidth;
    private ImageView backArrow;
    private ImageView transitionImage;
    private ScrollView scrollView;
    private TableLayout ovalsTable;
    /**
     * Last non-null data passed to showLines.
     */
    private BusLinesObject lines;
    private SwipeRefreshLayout swipeRefresh;
    private DataManager dataManager;
    private SharedPreferencesManager preferences;
    /**
     * Used only to delay hiding the spinner; PollingDataTask schedules on its own Handler.
     */
    private Handler handler;
    private PollingDataTask pollingTask;
    private int containerWidth;

    /**
     * Maps the value to a color by integer-dividing by 60 and banding the quotient: up to 10
     * white, up to 25 yellow, up to 45 orange, above that red. For example, 659 gives 10 (white),
     * 1500 gives 25 (yellow) and 2760 gives 46 (red). Zero and negative values fall in the first
     * band.
     */
    private int getLineColor(int lineNumber) {
        int lineMinutes = lineNumber / 60;
        int lineColorId;
        if (lineMinutes <= 10) {
            lineColorId = R.color.colorAppWhite;
        } else if (lineMinutes <= 25) {
            lineColorId = R.color.colorAppBusLinesYellow;
        } else if (lineMinutes <= 45) {
            lineColorId = R.color.colorAppBusLinesOrange;
        } else {
            lineColorId = R.color.colorAppBusLinesRed;
        }
        return ContextCompat.getColor(context, lineColorId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bus_lines_choose_line);
        context = this;
        preferences = new SharedPreferencesManager(context);
        handler = new Handler();

        dataManager = DataManager.getInstance();

        backArrow = (ImageView) findViewById(R.id.iv_toolbar_choose_line_back_arrow);
        transitionImage = (ImageView) findViewById(R.id.iv_choose_line_lines_transition);
        scrollView = (ScrollView) findViewById(R.id.sv_choose_line);
        ovalsTable = (TableLayout) findViewById(R.id.tl_choose_line_ovals);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        // Disables the pull gesture; the spinner appears only through the setRefreshing calls in
        // this class.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorAppBusLines),
                                          ContextCompat.getColor(context, R.color.colorAppBusLines));
        // The spinner's start offset is 0 and its end offset is the swipe_refresh_layout_height
        // dimension.
        swipeRefresh.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(R.dimen.swipe_refresh_layout_height));

        pollingTask = new PollingDataTask();

        // width taken by one oval including its padding
        ovalWidth = (int) (getResources().getDimension(R.dimen.bts_bus_lines_oval_side_bg) +
                getResources().getDimension(R.dimen.padding_smaller) * 2);

        // Add a click event to go back
        backArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Shows the transition image whenever the list is scrolled away from the top and hides it
        // again at scroll position 0.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scrollView.getScrollY() > 0) {
                    transitionImage.setVisibility(View.VISIBLE);
                } else {
                    transitionImage.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending bus lines load.
        if (dataManager != null) {
            dataManager.cancelBusLines();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // load right away when the data manager has no data,
        // otherwise resume polling
        if ((dataManager != null) && !dataManager.isBusLinesRunning()) {
            // Runs when the data manager reports no bus-lines load in progress; otherwise polling
            // is restarted below.
            loadData(false);
        } else {
            if (pollingTask != null) {
                pollingTask.start();
            } else {
                loadData(false);
            }
        }
    }

    /**
     * Stops polling so no silent reloads run while the screen is not visible; onResume starts it
     * again.
     */
    @Override
    public void onStop() {
        if (pollingTask != null) {
            pollingTask.stop();
        }
        super.onStop();
    }

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, BusLinesChooseLineActivity.class);
        return intent;
    }

    private void loadData(boolean silentUpdate) {
        // Without a network connection no request is made at all.
        if (Utils.isNetworkAvailable(context)) {
            if (!silentUpdate) {
                // The spinner is shown only for user-visible loads, never for silent polls.
                swipeRefresh.setRefreshing(true);
            }
            dataManager.loadBusLines(silentUpdate, (data, wasUpdated, ignored) -> {
                // A result that arrives after the activity started finishing is dropped, so no
                // views are updated on a closing screen. The callback's second value is passed on
                // as showLines' silentUpdate flag.
                if (!isFinishing()) {
                    showLines(data, wasUpdated);
                }
            });
        } else {
            // don't display warning if automatically refreshing
            if (silentUpdate) {
                // A silent poll without a network connection ends quietly, leaving the spinner and
                // dialogs untouched.
                return;
            }

            swipeRefresh.setRefreshing(false);
            showMessageDialog(getString(R.string.dialog_error),
                              getString(R.string.err_no_internet_connection),
                              90);
        }
    }

    /**
     * Show message dialog
     *
     * @param title title
     * @param msg   message
     * @param requestCode value passed on to the dialog builder
     */
    @Override
    public void showMessageDialog(String title, String msg, int requestCode) {
        b.a.a.a.g.a_2.d_2 dialog = b.a.a.a.g.a_2.a(context, getSupportFragmentManager());
        dialog.b(title);
        dialog.a(msg);
        dialog.c(R.string.dialog_ok);
        dialog.a(requestCode);
        if (dialog != null) {
            dialog.c();
        }
    }

    /**
     * Handles three cases. Null data during a silent update returns at once. Null data otherwise
     * shows a no-data dialog and hides the spinner. Non-null data rebuilds the whole table from
     * scratch.
     */
    private void showLines(BusLinesObject loadedLines, boolean silentUpdate) {
        if (loadedLines == null && silentUpdate) {
            // nothing to show during a silent update
            return;
        } else if (loadedLines == null) {
            // show "no data" msg
            showMessageDialog(getString(R.string.dialog_no_data_title),
                              getString(R.string.dialog_no_data_msg),
                              90);

            swipeRefresh.setRefreshing(false);
        } else {
            if (!silentUpdate) {
                // Restarts polling so the next scheduled run is a full 30 seconds away. start()
                // calls run() immediately, so once firstRun has been cleared, this restart also
                // fires a silent load right away.
                pollingTask.stop();
                pollingTask.start();
            }

            // if loadedLines is not null, display lines
            lines = loadedLines;

            // usable width of the table
            containerWidth = ovalsTable.getWidth();
            // Subtracts the start and end padding so that only the space the ovals can use is
            // divided.
            containerWidth -= (ovalsTable.getPaddingStart() + ovalsTable.getPaddingEnd());

            if (lines.getBusLines() != null && lines.getBusLines().size() > 0) {
                // Clears the previous ovals before adding the new set, so repeated loads do not
                // append duplicates.
                ovalsTable.removeAllViews();

                // rows are centered
                TableRow tr = new TableRow(context);
                TableRow.LayoutParams trParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                tr.setLayoutParams(trParams);
                tr.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                // for each line create a new oval layout
                int ovalsPerRow = containerWidth / ovalWidth;
                int ovalsInCurrentRow = 0;
                for (int i = 0; i < lines.getBusLines().size(); i++) {
                    BusLine busLine = lines.getBusLines().get(i);

                    // The counter is incremented before the row-full check, so it equals
                    // ovalsPerRow exactly when the current oval fills the row.
                    ovalsInCurrentRow++;

                    // get the line's color
                    int ovalColor = getLineColor(busLine.getLineNumber());

                    // inflate an oval layout and add it to the table row
                    RelativeLayout ovalLayout = (RelativeLayout) getInflater().inflate(R.layout.layout_bts_worskapce_bus_lines_oval, null);
                    TextView ovalNumber = (TextView) ovalLayout.findViewById(R.id.tv_bts_bus_lines_workspace_oval_number);
                    final ImageView foreground = (ImageView) ovalLayout.findViewById(R.id.iv_bts_bus_lines_workspace_oval_fg);
                    final ImageView background = (ImageView) ovalLayout.findViewById(R.id.iv_bts_bus_lines_workspace_oval_bg);
                    ovalNumber.setText(busLine.getName());
                    // Tints only the foreground drawable; the background stays untinted until the
                    // oval is tapped.
                    foreground.getBackground().setColorFilter(ovalColor, PorterDuff.Mode.SRC_IN);

                    // add a click listener
                    ovalLayout.setTag(busLine.getName());
                    // On a tap, turns the oval's background black and saves the line name stored
                    // in the view's tag. It then finishes this screen and starts a new workspace
                    // activity.
                    ovalLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            background.getBackground()
                                    .setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                            String lineName = (String) v.getTag();

                            // save the line in preferences
                            preferences.setLastSelectedBusLine(lineName);

                            // return to workspace and start selected line
                            finish();
                            // create a new workspace activity
                            startActivity(BusLinesWorkspaceActivity.createIntent(context));
                        }
                    });

                    // add the view to the row
                    tr.addView(ovalLayout);

                    // add row to table if row full, otherwise continue
                    if (ovalsInCurrentRow == ovalsPerRow) {
                        // A full row is added at once. If the last line completes a row, this
                        // branch adds it, and the fresh empty row created next is never attached.
                        ovalsTable.addView(tr);

                        // start a new row
                        tr = new TableRow(context);
                        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                        tr.setLayoutParams(params);
                        tr.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        // Resets the count for the new row so that the next full-row check starts
                        // from zero.
                        ovalsInCurrentRow = 0;
                    } else if (i == (lines.getBusLines().size() - 1)) {
                        // last line reached, add the partial row
                        ovalsTable.addView(tr);
                    }
                }
            }
        }

        // Only non-silent updates hide the spinner, after a 400 ms delay. The null-and-silent case
        // never gets here because it returns earlier.
        if (!silentUpdate) {
            // stop refreshing
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            }, 400);
        }
    }

    /**
     * Self-rescheduling poller with a running flag and a firstRun flag. Its Handler is created
     * when the activity builds it in onCreate and posts to that thread's looper.
     */
    public class PollingDataTask implements Runnable{
        public Handler handler = new Handler();
        public boolean running = false;
        /**
         * Skips the load on the very first run, so the first poll-driven fetch happens 30 seconds
         * after the first start.
         */
        public boolean firstRun = true;

        public void start() {
            running = true;
            // a run still queued (paused but not stopped) is dropped, so only one callback is ever
            // queued
            handler.removeCallbacks(this);
            run();
        }

        public void stop() {
            running = false;
            // Removing the queued callback ensures no further reload fires after stop; a stray run
            // would also do nothing, because running is now false.
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (running) {
                if (!firstRun) {
                    // Polling reloads are silent: no spinner and no dialog if the network is
                    // missing.
                    loadData(true);
                }
                firstRun = false;
                // Schedules the next run 30,000 ms ahead on the uptime clock, which does not
                // advance while the device is in deep sleep.
                handler.postAtTime(this, SystemClock.uptimeMillis() + 30000);
            }
        }
    }
}
