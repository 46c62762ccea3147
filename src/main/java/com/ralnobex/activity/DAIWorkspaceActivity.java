/*
 * Shows a DAI index screen: the current index with its date, a colour-coded circle and trend
 * triangle, and a bar graph that switches between week, month and year views. onCreate builds the
 * fixed label lists and views, wires the toolbar, scroll and graph-button behaviour, then calls
 * requestData(false). The DataManager callback passes each result to onDataLoaded, which stores it
 * in daiObject, updates the header and redraws whichever graph button is selected. The first
 * non-polled successful load registers this activity as polling listener and starts polling, and
 * each onPoll repeats the request silently. Polling stops in onStop, restarts in onStart only
 * while isDaiRunning returns true, and onDestroy calls cancelDai.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnobex.api.DataManager;
import com.ralnobex.model.DAIObject;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.view.GraphView;

import java.util.ArrayList;
import java.util.List;

/**
 * DAIWorkspaceActivity class
 * DAI Workspace Activity Java class - shows DAI Workspace
 */

public class DAIWorkspaceActivity extends WorkspaceActivity implements WorkspaceActivity.IPollingListener {
    /**
     * Swipe gestures are disabled, so this serves only as a progress indicator: non-silent
     * requests turn it on and onDataLoaded or the offline branch turn it off.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private Context context;
    /**
     * Alias of this, handed to setPollingListener so onPoll is called back on this activity.
     */
    private DAIWorkspaceActivity activity;
    /**
     * Created in onCreate on the UI thread; it is used only to clear the refresh indicator after a
     * delay.
     */
    private Handler handler;

    private ScrollView scrollView;
    private LinearLayout currentLayout;
    private LinearLayout centerDescriptionLayout;
    private TextView indexTextView;
    private TextView dateTextView;
    private ImageView increasingTriangle;
    private ImageView decreasingTriangle;
    private ImageView circleImage;
    /**
     * Kept in Monday-to-Sunday order so index i lines up with the value at index i in weekValues.
     */
    private List<String> weekdayLabels;
    private List<String> monthLabels;
    private List<String> yearLabels;
    /**
     * The three value lists are reused buffers, cleared and refilled each time their graph is
     * shown.
     */
    private List<Float> weekValues;
    private List<Float> monthValues;
    private List<Float> yearValues;
    private TextView weekButton;
    private TextView monthButton;
    private TextView yearButton;
    /**
     * Tracks the chosen graph view by identity and starts as the week button; onDataLoaded redraws
     * whichever view this points to.
     */
    private TextView selectedGraphButton;
    private TextView graphEmptyText;
    private DataManager dataManager;
    /**
     * Latest loaded data, null until the first successful load; each show*Graph method hides the
     * graph while it or its section is null.
     */
    private DAIObject daiObject;
    private GraphView graphView;

    private RelativeLayout toolbarLayout;
    private ImageView backArrow, workspaceIcon, workspaceInfo;
    private TextView workspaceTitle;

    /**
     * Scroll offset past which the toolbar icons switch to their inverted images; it is computed
     * in the second layout pass of onCreate.
     */
    private int toolbarSwitchScrollY;
    /**
     * Scroll distance over which the toolbar icon and title fade out, also set in the second
     * layout pass.
     */
    private float headerFadeDistance;
    /**
     * Makes the icon swap happen only when scrollY crosses toolbarSwitchScrollY, not on every
     * scroll event.
     */
    private boolean isToolbarCollapsed = false;

    /**
     * Inflated on the first info click and reused on later clicks.
     */
    private LinearLayout bottomSheetHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dai_workspace);

        context = this;
        activity = this;
        handler = new Handler();
        dataManager = DataManager.getInstance();

        // Seven short weekday names, Monday first, matching the order in which showWeekGraph fills
        // weekValues.
        weekdayLabels = new ArrayList<>();
        weekdayLabels.add(getString(R.string.monday_short));
        weekdayLabels.add(getString(R.string.tuesday_short));
        weekdayLabels.add(getString(R.string.wednesday_short));
        weekdayLabels.add(getString(R.string.thursday_short));
        weekdayLabels.add(getString(R.string.friday_short));
        weekdayLabels.add(getString(R.string.saturday_short));
        weekdayLabels.add(getString(R.string.sunday_short));

        // Twelve short month names, January first, matching the order in which showMonthGraph
        // fills monthValues.
        monthLabels = new ArrayList<>();
        monthLabels.add(getString(R.string.dai_january_short));
        monthLabels.add(getString(R.string.dai_february_short));
        monthLabels.add(getString(R.string.dai_march_short));
        monthLabels.add(getString(R.string.dai_april_short));
        monthLabels.add(getString(R.string.dai_may_short));
        monthLabels.add(getString(R.string.dai_jun_short));
        monthLabels.add(getString(R.string.dai_july_short));
        monthLabels.add(getString(R.string.dai_august_short));
        monthLabels.add(getString(R.string.dai_september_short));
        monthLabels.add(getString(R.string.dai_october_short));
        monthLabels.add(getString(R.string.dai_november_short));
        monthLabels.add(getString(R.string.dai_december_short));

        // empty labels that will be later filled with resolved labels
        yearLabels = new ArrayList<>();

        weekValues = new ArrayList<>();
        monthValues = new ArrayList<>();
        yearValues = new ArrayList<>();

        currentLayout = findViewById(R.id.ll_dai_current);
        centerDescriptionLayout = findViewById(R.id.ll_dai_center_description_info);

        scrollView = findViewById(R.id.scv_dai);

        indexTextView = findViewById(R.id.tv_dai_index);
        dateTextView = findViewById(R.id.tv_dai_date);
        increasingTriangle = findViewById(R.id.iv_dai_triangle_increasing);
        decreasingTriangle = findViewById(R.id.iv_dai_triangle_decreasing);
        circleImage = findViewById(R.id.iv_dai_circle);
        yearButton = findViewById(R.id.tv_dai_graph_button_year);
        monthButton = findViewById(R.id.tv_dai_graph_button_month);
        weekButton = findViewById(R.id.tv_dai_graph_button_week);

        graphEmptyText = findViewById(R.id.tv_dai_graph_empty);

        selectedGraphButton = weekButton;

        graphView = findViewById(R.id.graph_dai);

        // Eleven gradient drawables, numbered 0 to 10, are handed to the graph for its bars.
        graphView.setGraphBarsBackgroundDrawable(new Integer[]{
                R.drawable.dai_graph_gradient_0,
                R.drawable.dai_graph_gradient_1,
                R.drawable.dai_graph_gradient_2,
                R.drawable.dai_graph_gradient_3,
                R.drawable.dai_graph_gradient_4,
                R.drawable.dai_graph_gradient_5,
                R.drawable.dai_graph_gradient_6,
                R.drawable.dai_graph_gradient_7,
                R.drawable.dai_graph_gradient_8,
                R.drawable.dai_graph_gradient_9,
                R.drawable.dai_graph_gradient_10});
        graphView.setGraphBarsTitlesColor(ContextCompat.getColor(context, R.color.colorAppGreyLighterTransparent50));

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // Disabled, so a pull gesture never triggers a refresh; only setRefreshing shows or hides
        // the spinner.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorAppDAI), ContextCompat.getColor(context, R.color.colorAppDAI));
        // The spinner travels from offset 0 down to swipe_refresh_layout_height.
        swipeRefreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(R.dimen.swipe_refresh_layout_height));

        // Of the toolbar callbacks only onInfoClick does anything; the location and zoom callbacks
        // are empty.
        setupToolbar(R.drawable.ic_back_icon_black,
                false,
                R.drawable.ic_workspace_tile_dai,
                getString(R.string.title_dai_workspace),
                R.color.colorAppWhite,
                R.drawable.ic_dashboard_icon_info_black,
                false,
                -1, false, -1, false, new WorkspaceActivity.IWorkspaceToolbarClickListener() {
                    @Override
                    public void onMyLocationClick() {

                    }

                    @Override
                    public void onInfoClick() {
                        // On the first info click the header is inflated and its close button
                        // wired to hideBottomSheet; later clicks reuse that view.
                        if (bottomSheetHeader == null) {
                            bottomSheetHeader = (LinearLayout) getInflater().inflate(R.layout.layout_bts_dai_workspace_header, null);

                            LinearLayout btsDaiClose = bottomSheetHeader.findViewById(R.id.ll_bts_header_dai_close);
                            btsDaiClose.setOnClickListener(view -> hideBottomSheet());
                        }

                        showContent(bottomSheetHeader, null, 100, null);

                        // The header is handed to the bottom sheet first, then toggleBottomSheet
                        // is called.
                        toggleBottomSheet();
                    }

                    @Override
                    public void onZoomOutClick() {

                    }
                });

        // Waits for the toolbar's first layout so its height is known, then caches the toolbar
        // child views that the scroll listener uses.
        ViewUtils.runOnceOnGlobalLayout(getToolbarLayout(), () -> {
            toolbarLayout = getToolbarLayout();

            backArrow = toolbarLayout.findViewById(R.id.iv_back_arrow);
            workspaceIcon = toolbarLayout.findViewById(R.id.iv_workspace_icon);
            workspaceTitle = toolbarLayout.findViewById(R.id.tv_workspace_title);
            workspaceInfo = toolbarLayout.findViewById(R.id.iv_workspace_info);

            // Pushes the header below the overlaid toolbar and status bar while keeping its own
            // top padding, e.g. existing padding 16, toolbar 56, status bar 24 gives a top padding
            // of 96.
            currentLayout.setPadding(
                    0,
                    currentLayout.getPaddingTop() + getToolbarLayout().getHeight() + (int) getResources().getDimension(R.dimen.status_bar_height),
                    0,
                    0);

            // A second one-time layout wait, so the new padding has taken effect before
            // currentLayout's height is read.
            ViewUtils.runOnceOnGlobalLayout(getToolbarLayout(), () -> {
                // Recovers the header's own padding by subtracting what was just added, e.g. 96 -
                // 56 - 24 = 16.
                int headerHeight = currentLayout.getPaddingTop()
                        - getToolbarLayout().getHeight()
                        - (int) getResources().getDimension(R.dimen.status_bar_height);

                // For example, headerHeight 16 and toolbar bottom padding 8 give (16 + 8) * 1.6 =
                // 38.4 px of fade distance.
                headerFadeDistance = (headerHeight + toolbarLayout.getPaddingBottom()) * 1.6f;
                // The switch point is the header height plus the description's top margin, minus
                // the band taken by the back arrow, toolbar top padding and status bar, e.g. 400 +
                // 20 - (48 + 8 + 24) = 340.
                toolbarSwitchScrollY = currentLayout.getHeight()
                        + ((ViewGroup.MarginLayoutParams) centerDescriptionLayout.getLayoutParams()).topMargin
                        - (backArrow.getHeight()
                        + toolbarLayout.getPaddingTop()
                        + (int) getResources().getDimension(R.dimen.status_bar_height));
            });
        });

        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {

            int scrollY = scrollView.getScrollY();
            // Alpha falls linearly with scroll: with headerFadeDistance 38.4 and scrollY 19 it is
            // about 0.5, and it reaches 0 at scrollY 38.4.
            float alpha = 1 - scrollY / headerFadeDistance;

            workspaceIcon.setAlpha(alpha);
            workspaceTitle.setAlpha(alpha);

            // Past the switch point the back and info icons take their inverted images; the flag
            // makes each swap happen once per crossing.
            if (scrollY > toolbarSwitchScrollY) {
                if (!isToolbarCollapsed) {
                    backArrow.setImageResource(R.drawable.ic_back_icon_white_invert);

                    workspaceInfo.setImageResource(R.drawable.ic_dashboard_icon_info_white_invert);

                    isToolbarCollapsed = true;
                }
            } else {
                if (isToolbarCollapsed) {
                    backArrow.setImageResource(R.drawable.ic_back_icon_black);

                    // On the way back the black back icon is reloaded and then tinted white,
                    // matching the white info icon set below.
                    DrawableCompat.setTint(backArrow.getDrawable(), ContextCompat.getColor(context, R.color.colorAppWhite));

                    workspaceInfo.setImageResource(R.drawable.ic_dashboard_icon_info_white);

                    isToolbarCollapsed = false;
                }
            }
        });

        // Each graph button ignores clicks while already selected. Otherwise it records the
        // selection before drawing, so later data loads redraw the same view, and it passes true
        // for customDuration.
        yearButton.setOnClickListener(view -> {
            if (selectedGraphButton != yearButton) {
                selectedGraphButton = yearButton;

                showYearGraph(true);
            }
        });
        monthButton.setOnClickListener(view -> {
            if (selectedGraphButton != monthButton) {
                selectedGraphButton = monthButton;

                showMonthGraph(true);
            }
        });
        weekButton.setOnClickListener(view -> {
            if (selectedGraphButton != weekButton) {
                selectedGraphButton = weekButton;

                showWeekGraph(true);
            }
        });

        // The first load is non-silent, so it shows the spinner and reports a missing connection
        // in a dialog.
        requestData(false);
    }

    @Override
    protected void onDestroy() {
        // Null-guarded, then cancelDai is called before the activity is torn down.
        if (dataManager != null) {
            dataManager.cancelDai();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Polling resumes on start only while isDaiRunning returns true; the very first start
        // comes from onDataLoaded instead.
        if (dataManager != null) {
            if (dataManager.isDaiRunning()) {
                startPolling();
            }
        }
    }

    @Override
    public void onStop() {
        // Polling is stopped whenever the activity leaves the screen, and onStart decides whether
        // to resume it.
        stopPolling();

        super.onStop();
    }

    @Override
    public void onPoll() {
        // Polled requests are silent: no spinner and no offline dialog.
        requestData(true);
    }

    /**
     * This is static method to create {@link Intent} for this activity.
     */
    public static Intent createIntent(Context context){
        return new Intent(context, DAIWorkspaceActivity.class);
    }

    /**
     * Puts all three buttons back to the unselected style; every show*Graph method calls this and
     * then highlights its own button.
     */
    private void resetGraphButtons() {
        yearButton.setBackground(ContextCompat.getDrawable(context, R.drawable.dai_rectangle_transp_bg_with_borders));
        yearButton.setTextColor(ContextCompat.getColor(context, R.color.colorAppWhite));

        monthButton.setBackground(ContextCompat.getDrawable(context, R.drawable.dai_rectangle_transp_bg_with_borders));
        monthButton.setTextColor(ContextCompat.getColor(context, R.color.colorAppWhite));

        weekButton.setBackground(ContextCompat.getDrawable(context, R.drawable.dai_rectangle_transp_bg_with_borders));
        weekButton.setTextColor(ContextCompat.getColor(context, R.color.colorAppWhite));
    }

    /**
     * Swaps the graph for the empty-state text; it is used both when a section is missing and when
     * hasValues rejects the values.
     */
    private void hideGraph() {
        graphView.setVisibility(View.GONE);
        graphEmptyText.setVisibility(View.VISIBLE);
    }

    private void showWeekGraph(boolean customDuration) {
        // The week button is highlighted even when there is no weekly data to draw.
        resetGraphButtons();

        weekButton.setBackground(ContextCompat.getDrawable(context, R.drawable.dai_rectangle_light_bg_with_borders));
        weekButton.setTextColor(ContextCompat.getColor(context, R.color.colorAppDAIBtnsText));

        if (daiObject != null && daiObject.getWeekly() != null) {
            graphView.setVisibility(View.VISIBLE);
            graphEmptyText.setVisibility(View.GONE);

            // Refills the seven values Monday to Sunday, in the same order as weekdayLabels.
            weekValues.clear();
            weekValues.add(daiObject.getWeekly().getMonday());
            weekValues.add(daiObject.getWeekly().getTuesday());
            weekValues.add(daiObject.getWeekly().getWednesday());
            weekValues.add(daiObject.getWeekly().getThursday());
            weekValues.add(daiObject.getWeekly().getFriday());
            weekValues.add(daiObject.getWeekly().getSaturday());
            weekValues.add(daiObject.getWeekly().getSunday());

            // Values are passed to the graph only when hasValues accepts them; otherwise the empty
            // text is shown.
            if (graphView.hasValues(weekValues)) {
                graphView.setData(weekdayLabels, weekValues, customDuration);
            } else {
                hideGraph();
            }
        } else {
            hideGraph();
        }
    }

    private void showMonthGraph(boolean customDuration) {
        resetGraphButtons();

        monthButton.setBackground(ContextCompat.getDrawable(context, R.drawable.dai_rectangle_light_bg_with_borders));
        monthButton.setTextColor(ContextCompat.getColor(context, R.color.colorAppDAIBtnsText));

        if (daiObject != null && daiObject.getMonthly() != null) {
            graphView.setVisibility(View.VISIBLE);
            graphEmptyText.setVisibility(View.GONE);

            // Refills the twelve values January to December, in the same order as monthLabels.
            monthValues.clear();
            monthValues.add(daiObject.getMonthly().getJanuary());
            monthValues.add(daiObject.getMonthly().getFebruary());
            monthValues.add(daiObject.getMonthly().getMarch());
            monthValues.add(daiObject.getMonthly().getApril());
            monthValues.add(daiObject.getMonthly().getMay());
            monthValues.add(daiObject.getMonthly().getJune());
            monthValues.add(daiObject.getMonthly().getJuly());
            monthValues.add(daiObject.getMonthly().getAugust());
            monthValues.add(daiObject.getMonthly().getSeptember());
            monthValues.add(daiObject.getMonthly().getOctober());
            monthValues.add(daiObject.getMonthly().getNovember());
            monthValues.add(daiObject.getMonthly().getDecember());

            if (graphView.hasValues(monthValues)) {
                graphView.setData(monthLabels, monthValues, customDuration);
            } else {
                hideGraph();
            }
        } else {
            hideGraph();
        }
    }

    private void showYearGraph(boolean customDuration) {
        resetGraphButtons();

        yearButton.setBackground(ContextCompat.getDrawable(context, R.drawable.dai_rectangle_light_bg_with_borders));
        yearButton.setTextColor(ContextCompat.getColor(context, R.color.colorAppDAIBtnsText));

        if (daiObject != null && daiObject.getYearly() != null) {
            graphView.setVisibility(View.VISIBLE);
            graphEmptyText.setVisibility(View.GONE);

            // Unlike week and month, both the labels and the values for the year view come from
            // the loaded data.
            yearLabels.clear();
            yearValues.clear();

            yearLabels.addAll(daiObject.getYearly().getLabels());
            yearValues.addAll(daiObject.getYearly().getValues());

            // Only the values are passed to hasValues; the label and value counts are not compared
            // here.
            if (graphView.hasValues(yearValues)) {
                graphView.setData(yearLabels, yearValues, customDuration);
            } else {
                hideGraph();
            }
        } else {
            hideGraph();
        }
    }

    private void requestData(boolean silent) {
        // When online, a non-silent call shows the spinner before loadDai runs.
        if (Utils.isNetworkAvailable(context)) {
            if (!silent) {
                swipeRefreshLayout.setRefreshing(true);
            }

            // The callback passes data and the polled flag to onDataLoaded, and is dropped once
            // the activity is finishing, so views of a closing screen are not updated.
            dataManager.loadDai(silent, (data, polled, cached) -> {
                if (!isFinishing()) {
                    onDataLoaded(data, polled);
                }
            });

        } else {
            // When offline, a silent poll does nothing, and a user-visible request clears the
            // spinner and shows a no-connection dialog.
            if (!silent) {
                swipeRefreshLayout.setRefreshing(false);

                showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
            }
        }
    }

    private void onDataLoaded(DAIObject data, boolean polled) {
        // Nothing is shown or changed when the data is null while polled is true; only a null
        // result with polled false shows the no-data dialog.
        if (data != null || polled == false) {
            if (data == null) {
                showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), 89);
            } else {
                // Polling is started here only when polled is false. The same flag also makes the
                // graph use a custom animation duration and, further down, stops the refresh
                // indicator.
                if (!polled) {
                    setPollingListener(activity);
                    startPolling();
                }

                // Stored before the header is updated because the show*Graph methods read this
                // field rather than the parameter.
                daiObject = data;

                if (daiObject.getCurrent() != null) {
                    // Only a positive index is shown as a number; 0 or below shows the n/a string,
                    // e.g. index 0 shows n/a while 7 shows "7".
                    indexTextView.setText(daiObject.getCurrent().getIndex() > 0 ? String.valueOf(daiObject.getCurrent().getIndex()) : getString(R.string.string_na));
                    // The date is formatted by Utils.formatDate when present and falls back to n/a
                    // otherwise.
                    dateTextView.setText(daiObject.getCurrent().getDate() != null ? Utils.formatDate(daiObject.getCurrent().getDate(), context) : getString(R.string.string_na));

                    int colorId;

                    // Indices 1 to 10 each map to their own colour and any other value falls to
                    // grey, e.g. index 7 gives colorAppDAI_7 and 0 or 11 gives colorAppGrey.
                    switch (daiObject.getCurrent().getIndex()) {
                        case 1:
                            colorId = R.color.colorAppDAI_1;

                            break;
                        case 2:
                            colorId = R.color.colorAppDAI_2;

                            break;
                        case 3:
                            colorId = R.color.colorAppDAI_3;

                            break;
                        case 4:
                            colorId = R.color.colorAppDAI_4;

                            break;
                        case 5:
                            colorId = R.color.colorAppDAI_5;

                            break;
                        case 6:
                            colorId = R.color.colorAppDAI_6;

                            break;
                        case 7:
                            colorId = R.color.colorAppDAI_7;

                            break;
                        case 8:
                            colorId = R.color.colorAppDAI_8;

                            break;
                        case 9:
                            colorId = R.color.colorAppDAI_9;

                            break;
                        case 10:
                            colorId = R.color.colorAppDAI_10;

                            break;
                        default:
                            colorId = R.color.colorAppGrey;

                            break;
                    }

                    // The same colour tints both triangles and the circle, so whichever triangle
                    // is visible matches the circle.
                    DrawableCompat.setTint(increasingTriangle.getDrawable(), ContextCompat.getColor(context, colorId));
                    DrawableCompat.setTint(decreasingTriangle.getDrawable(), ContextCompat.getColor(context, colorId));
                    DrawableCompat.setTint(circleImage.getDrawable(), ContextCompat.getColor(context, colorId));

                    // The trend is matched exactly and case-sensitively against the two strings;
                    // any other value, including null, hides both triangles.
                    if ("Increasing".equals(daiObject.getCurrent().getTrend())) {
                        increasingTriangle.setVisibility(View.VISIBLE);
                        decreasingTriangle.setVisibility(View.INVISIBLE);
                    } else if ("Decreasing".equals(daiObject.getCurrent().getTrend())) {
                        increasingTriangle.setVisibility(View.INVISIBLE);
                        decreasingTriangle.setVisibility(View.VISIBLE);
                    } else {
                        increasingTriangle.setVisibility(View.INVISIBLE);
                        decreasingTriangle.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // With no current section the triangles are hidden, but the index text, date
                    // and tints keep their values from the previous load.
                    increasingTriangle.setVisibility(View.INVISIBLE);
                    decreasingTriangle.setVisibility(View.INVISIBLE);
                }

                // Only the selected view is redrawn, and only when its section is present; if it
                // is missing, the graph keeps whatever it last showed. Passing !polled makes user
                // and first loads use the custom duration while polls do not.
                if (daiObject != null) {
                    if (selectedGraphButton == weekButton && daiObject.getWeekly() != null) {
                        showWeekGraph(!polled);
                    } else if (selectedGraphButton == monthButton && daiObject.getMonthly() != null) {
                        showMonthGraph(!polled);
                    } else if (selectedGraphButton == yearButton && daiObject.getYearly() != null) {
                        showYearGraph(!polled);
                    }
                }
            }
        }

        // The refresh indicator is cleared after a 400 ms delay, and only when polled is false.
        if (!polled) {
            handler.postDelayed(() -> swipeRefreshLayout.setRefreshing(false), 400);
        }
    }
}
