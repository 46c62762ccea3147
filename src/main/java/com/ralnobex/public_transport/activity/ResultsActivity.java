/*
 * Shows a scrollable list of public transport connections from a search result passed in the
 * launching Intent, and lets the user page to earlier or later connections. onCreate reads the
 * result, builds a one-day time window, fills the Adapter and wires the swipe-refresh, scroll and
 * row-click listeners. The Adapter's canLoadTop and canLoadBottom start named tasks on the
 * TaskFragment. Their results come back through onResult, which prepends, appends or replaces rows
 * and updates the adapter's load flags. A minute-change receiver is registered in onResume and
 * unregistered in onPause; while registered it redraws the rows each minute.
 */
package com.ralnobex.public_transport.activity;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.collect.ImmutableList;

import com.ralnobex.activity.WorkspaceActivity;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.public_transport.activity.ConnectionActivity.JourneyMapConnIdsList;
import com.ralnobex.public_transport.crws.CrwsConnections.CrwsConnectionInfo;
import com.ralnobex.public_transport.crws.CrwsConnections.CrwsGetConnectionParam;
import com.ralnobex.public_transport.crws.CrwsConnections.CrwsGetConnectionsPageParam;
import com.ralnobex.public_transport.crws.CrwsConnections.CrwsGetConnectionsPageResult;
import com.ralnobex.public_transport.crws.CrwsConnections.CrwsSearchConnectionsResult;
import com.ralnobex.public_transport.crws.CrwsTrains.CrwsFixedCodeInfo;
import com.ralnobex.public_transport.crws.CrwsTrains.CrwsLegend;
import com.ralnobex.public_transport.lib.adapter.base.BaseAdapterInfiniteStartEnd;
import com.ralnobex.public_transport.lib.base.BaseBroadcastReceivers.OnMinuteChangeReceiver;
import com.ralnobex.public_transport.lib.base.Exceptions.NotImplementedException;
import com.ralnobex.public_transport.lib.task.TaskFragment;
import com.ralnobex.public_transport.lib.task.TaskFragment.ITaskFragmentActivity;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResult;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResultListener;
import com.ralnobex.utils.TimeAndDistanceUtils;
import com.ralnobex.public_transport.lib.view.Common;
import com.ralnobex.public_transport.lib.view.CustomListView;
import com.ralnobex.public_transport.lib.view.LoadingView;
import com.ralnobex.public_transport.style.CustomHtml;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.view.SwipeRefreshLayout;
import com.ralnobex.view.public_transport.ConnectionView;
import com.ralnobex.view.public_transport.ConnectionView.FjResultJourneyViewCache;

import java.util.ArrayList;
import java.util.HashSet;

import org.joda.time.Interval;

public class ResultsActivity extends WorkspaceActivity implements ITaskResultListener, ITaskFragmentActivity {

    private GlobalContext globalContext;
    private Context context;

    private CrwsSearchConnectionsResult searchResult;
    private String fromName;
    private String toName;

    /**
     * Rebinds every visible row once a minute. It dereferences adapter, which is only assigned in
     * onCreate; onResume registers the receiver after that point.
     */
    private final OnMinuteChangeReceiver minuteChangeReceiver = new OnMinuteChangeReceiver() {
        @Override
        public void onMinuteChange() {
            adapter.notifyDataSetChanged();
        }
    };

    private RelativeLayout rootLayout;
    private CustomListView listView;
    private Adapter adapter;
    private FjResultJourneyViewCache viewCache;
    private SwipeRefreshLayout swipeRefresh;
    private TaskFragment taskFragment;
    /**
     * Day-long window. Each ConnectionView receives it when bound, and its start is handed to the
     * detail screen.
     */
    private Interval interval;
    /**
     * Server handle of this search. A value of 0 makes canLoadTop and canLoadBottom report that
     * nothing more can be loaded.
     */
    private int searchId;

    /**
     * Elapsed-realtime timestamp of the last scroll that moved away from the very top.
     * canStartAnim compares against it to suppress the pull-to-refresh animation.
     */
    private long lastScrollTime;

    private LinearLayout legendView;
    private TableLayout legendTable;

    /**
     * Lazily finds or creates the fragment. The Adapter's load methods and onResult call this
     * getter rather than the field, so they never see a null fragment.
     */
    public TaskFragment getTaskFragment() {
        if (taskFragment == null)
            taskFragment = TaskFragment.findOrCreate(this);
        return taskFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transport_results);

        setupToolbar(R.drawable.ic_back_icon_black, false,
                R.drawable.ic_workspace_tile_searchconnections, getString(R.string.title_public_transport),
                R.color.colorAppWhite, -1, false, -1,
                false, -1, false,
                new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onMyLocationClick() {

                    }

                    @Override
                    public void onZoomOutClick() {

                    }

                    @Override
                    public void onInfoClick() {
                    // The legend sheet is built on the first info click and then reused. It only
                    // gathers legend entries of connections loaded at that moment, so rows paged
                    // in later add nothing to it. The HashSet drops repeats as far as CrwsLegend
                    // equality allows.
                    if (legendView == null) {
                        legendView = (LinearLayout) getInflater().inflate(R.layout.layout_bts_transport_results_legend, null);
                        legendTable = legendView.findViewById(R.id.info_content);

                        LinearLayout llHeader = legendView.findViewById(R.id.ll_header);
                        llHeader.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideBottomSheet();
                            }
                        });

                        HashSet<CrwsLegend> legends = new HashSet<>();

                        for (int i = 0; i < adapter.getDataCount(); i++) {
                            legends.addAll(adapter.getDataItem(i).getLegend());
                        }
                        for (CrwsLegend item : legends) {
                            // Prefers the tt text, run through CustomHtml.prepareText. If that
                            // text is null or empty (TextUtils.isEmpty treats both alike), it
                            // falls back to the plain text, which skips the prepareText step.
                            String rawCaption = item.getTtText();
                            if (!TextUtils.isEmpty(rawCaption))
                                rawCaption = CustomHtml.prepareText(rawCaption);
                            else
                                rawCaption = item.getText();

                            View itemView = getInflater().inflate(R.layout.legend_row, legendTable, false);
                            ((TextView) itemView.findViewById(R.id.txt_caption)).setText(CustomHtml.fromHtml(context, CustomHtml.applyStyle(rawCaption, CrwsFixedCodeInfo.isPlatformText(item.getDesc()))));

                            ((TextView) itemView.findViewById(R.id.txt_value)).setText(item.getDesc());

                            legendTable.addView(itemView);

                        }
                    }
                    // The sheet content must be set before the bottom sheet is toggled open.
                    showContent(legendView, null, 100, null);
                    //show bottom sheet
                    toggleBottomSheet();
                }

            });

        this.context = this;
        this.globalContext = GlobalContext.getInstance();
        this.taskFragment = getTaskFragment();
        this.viewCache = new FjResultJourneyViewCache(globalContext, this);

        this.searchResult = getIntent().getParcelableExtra("connectionsResult");
        this.fromName = getIntent().getStringExtra("from");
        this.toName = getIntent().getStringExtra("to");

        // Without the search result nothing can be shown. Finishing inside onCreate makes Android
        // skip onResume and onPause, which both use the adapter that is never built on this path.
        if (searchResult == null) {
            finish();
            return;
        }

        // A departure time equal to zeroSpan is treated as "now". Either way, the time is then
        // truncated to midnight so the window always covers a whole calendar day.
        org.joda.time.DateTime startTime = TimeAndDistanceUtils.zeroSpan.equals(searchResult.getParam().getDepartureTime()) ?
                new org.joda.time.DateTime() :
                searchResult.getParam().getDepartureTime();
        startTime = startTime.withTimeAtStartOfDay();

        // Arrival searches whose time is exactly midnight shift the window back one day. For
        // example, arriving at 00:00 on day D gives a window from 00:00 on day D-1 to 00:00 on day
        // D, rather than D to D+1.
        if (searchResult.getParam().isDeparture() == false) {
            if (searchResult.getParam().getDepartureTime().getMinuteOfDay() == 0) {
                startTime = startTime.minusDays(1);
            }
        }

        // End is exactly one day after start, so the window spans 24 hours.
        this.interval = new Interval(startTime, startTime.plusDays(1));

        this.rootLayout = findViewById(R.id.rl_activity_transport_results);
        this.swipeRefresh = findViewById(R.id.swipe_refresh_layout);
        this.listView = findViewById(R.id.list);

        this.searchId = searchResult.getSearchInfo().getHandle();

        this.adapter = new Adapter(listView);
        listView.setAdapter(adapter);

        // This fires on every layout pass and is never removed. Each pass re-pads the root below
        // the toolbar plus status bar, keeping the list clear of it if the toolbar height changes.
        getToolbarLayout().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootLayout.setPadding(
                        0,
                        getToolbarLayout().getHeight() + getStatusBarHeight(),
                        0,
                        rootLayout.getPaddingBottom());

                getToolbarLayout().setBackgroundColor(ContextCompat.getColor(context, R.color.colorAppPublicTransport));
            }
        });

        // Initial paging limits come from the search result. Later pages and refreshes update them
        // in onResult.
        if (searchResult.getSearchInfo().getConnInfo().isAllowPrev() == false)
            adapter.setCanLoadTop(false);
        if (searchResult.getSearchInfo().getConnInfo().isAllowNext() == false)
            adapter.setCanLoadBottom(false);
        // The scroll argument differs by direction: 1 for departure searches, 2 for arrival
        // searches. onResume and the refresh result pass 0.
        adapter.replaceItemsWithScroll(searchResult.getSearchInfo().getConnInfo().getConnections(), searchResult.getParam().isDeparture() ? 1 : 2);

        lastScrollTime = 0;

        // The threshold is negative. A scroll counts as leaving the top once the first visible row
        // is past index 0, or its top sits more than 8 dp above the list. At a density of 2 the
        // threshold is -16 px, so an offset of -20 counts and -10 does not.
        final int scrollThreshold = ViewUtils.dpToPx(this, -8.0F);
        listView.setOnScrollChangedListener(new Common.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
                if (listView.getFirstVisiblePosition() > 0 || listView.getFirstVisiblePositionOffset() < scrollThreshold) {
                    lastScrollTime = SystemClock.elapsedRealtime();
                }
            }
        });

        swipeRefresh.setColorSchemeResources(
                R.color.colorAppPublicTransport,
                R.color.colorAppPublicTransportTransparent,
                R.color.colorAppPublicTransport,
                R.color.colorAppPublicTransportTransparent
        );

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When the adapter declines to load earlier rows, nothing will later stop the
                // spinner, so it is stopped here. On success the spinner is stopped in onResult
                // when TASK_LOAD_PREV_JOURNEYS returns.
                if (!adapter.loadTop()) {
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(context, R.string.results_no_prev_journeys, Toast.LENGTH_SHORT).show();
                }

            }
        });
        swipeRefresh.setOnCanStartAnimListener(new SwipeRefreshLayout.OnCanStartAnimListener() {
            @Override
            public boolean canStartAnim() {
                // Blocks the pull animation for 400 ms after a qualifying scroll. This keeps a
                // fling back to the top from immediately triggering a refresh.
                return Math.abs(SystemClock.elapsedRealtime() - lastScrollTime) > 400;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Both CrwsGetConnectionParam objects carry the same handle and connection id.
                // They differ only in the last flag. The direction flag is the inverse of
                // isDeparture in both.
                CrwsConnectionInfo conn = adapter.getDataItem(index);
                startActivity(ConnectionActivity.createIntent(context, new ConnectionActivity.JourneyDetailActivityParam(
                        new CrwsGetConnectionParam(searchId, conn.getId(), !searchResult.getParam().isDeparture(), false),
                        !searchResult.getParam().isDeparture(),
                        interval.getStart(), new CrwsGetConnectionParam(searchResult.getSearchInfo().getHandle(), conn.getId(), !searchResult.getParam().isDeparture(), true),
                        false, createJourneyMapIds(index)), fromName, toName));
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Balances the register call in onResume so no receiver outlives the visible activity.
        minuteChangeReceiver.unregister(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Copies the current rows and replaces them with scroll mode 0. This rebinds every row on
        // return to the screen without changing the list contents.
        ArrayList<CrwsConnectionInfo> connections = new ArrayList<>();
        for (CrwsConnectionInfo conn : adapter.getItems()) {
            connections.add(conn);
        }
        adapter.replaceItemsWithScroll(connections, 0);

        minuteChangeReceiver.register(this, true);

        // The info icon is set only when some loaded connection carries legend entries. Nothing in
        // this class hides it again.
        if (hasLegend())
            setInfoIcon(R.drawable.ic_dashboard_icon_info_black, false);
    }

    /**
     * Collects the ids of all loaded connections in adapter order and pairs them with the tapped
     * index. The detail screen uses this list to know which connections were listed.
     */
    private JourneyMapConnIdsList createJourneyMapIds(int index) {
        ImmutableList.Builder list = ImmutableList.builder();
        for (int i = 0; i < adapter.getDataCount(); i++)
            list.add(Integer.valueOf(adapter.getDataItem(i).getId()));
        return new JourneyMapConnIdsList(list.build(), index);
    }

    private boolean hasLegend() {
        for (int i = 0; i < adapter.getDataCount(); i++) {
            if (adapter.getDataItem(i).getLegend().size() > 0)
                return true;
        }
        return false;
    }

    /**
     * The extra keys here must match the ones read in onCreate: "connectionsResult", "from" and
     * "to".
     */
    public static Intent createIntent(Context context, CrwsSearchConnectionsResult result, String from, String to) {
        return new Intent(context, ResultsActivity.class)
                .putExtra("connectionsResult", result)
                .putExtra("from", from)
                .putExtra("to", to);
    }

    /**
     * Infinite list with loading rows at both ends. canLoadTop and canLoadBottom are its hooks for
     * fetching more rows.
     */
    private class Adapter extends BaseAdapterInfiniteStartEnd<CrwsConnectionInfo> {
        public Adapter(CustomListView listView) {
            super(
                    listView,
                    getString(R.string.loading),
                    getString(R.string.results_no_prev_journeys),
                    getString(R.string.results_no_next_journeys));
        }

        @Override
        protected View getItemView(int position, View itemView, ViewGroup parent) {
            CrwsConnectionInfo conn = getItem(position);
            ConnectionView view = (ConnectionView) itemView;
            if (view == null) {
                view = new ConnectionView(ResultsActivity.this);
                view.setViewCache(viewCache);
            }
            view.setConnection(conn, interval);
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Adds one view type to those of the base adapter.
            return super.getViewTypeCount() + 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows of view type 2 are never enabled, so they ignore clicks.
            return getItemViewType(position) != 2 && super.isEnabled(position);
        }

        @Override
        protected boolean canLoadTop() {
            // Returns true while a previous-page task is already running, meaning the caller
            // should keep waiting. Otherwise it needs a non-zero search handle and first-item id
            // to anchor the request. It then starts a page request in direction 1 from the first
            // item. If either id is 0, it returns false to report that nothing more can be loaded.
            if (getTaskFragment().hasTask("TASK_LOAD_PREV_JOURNEYS", null) == false) {
                CrwsConnectionInfo firstItem = getDataItem(0);
                if (searchId != 0 && firstItem.getId() != 0) {
                    CrwsGetConnectionsPageParam param = new CrwsGetConnectionsPageParam(searchId, firstItem.getId(), 1, 0);
                    getTaskFragment().executeTask("TASK_LOAD_PREV_JOURNEYS", param, null, true, null);
                    return true;
                } else {
                    //no more can be loaded
                    return false;
                }
            } else {
                //waiting
                return true;
            }
        }

        @Override
        protected boolean canLoadBottom() {
            // Mirrors canLoadTop. It anchors on the last item and requests direction 2 under the
            // TASK_LOAD_NEXT_JOURNEYS name, which keeps at most one next-page task running at a
            // time.
            if (getTaskFragment().hasTask("TASK_LOAD_NEXT_JOURNEYS", null) == false) {
                CrwsConnectionInfo lastItem = getDataItem(getDataCount() - 1);
                if (searchId != 0 && lastItem.getId() != 0) {
                    CrwsGetConnectionsPageParam param = new CrwsGetConnectionsPageParam(searchId, lastItem.getId(), 2, 0);
                    getTaskFragment().executeTask("TASK_LOAD_NEXT_JOURNEYS", param, null, true, null);
                    return true;
                } else {
                    //no more can be loaded
                    return false;
                }
            } else {
                //waiting
                return true;
            }

        }

        @Override
        protected void onBindLoadingView(LoadingView loadingView, boolean topView) {
            super.onBindLoadingView(loadingView, topView);

            // Restyles the loading row text after the base class has bound it, so these colour and
            // size settings win over the defaults.
            loadingView.getTextView().setTextColor(ContextCompat.getColor(context, R.color.colorAppGreyDarker));
            loadingView.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_medium));
        }
    }


    @Override
    public void onResult(String task, ITaskResult taskResult, Bundle args) {
        // Dispatches on the task name given when the task was started. Any unknown name throws at
        // the end.
        if (task.equals("TASK_LOAD_PREV_JOURNEYS")) {
            swipeRefresh.setRefreshing(false);

            if (taskResult.isValidResult()) {
                CrwsGetConnectionsPageResult result = (CrwsGetConnectionsPageResult) taskResult;
                // An empty page shows a toast but leaves top loading enabled, so the user can try
                // again later.
                if (result.getConnectionList().getConnections().size() == 0) {
                    Toast.makeText(this, R.string.results_no_prev_journeys, Toast.LENGTH_SHORT).show();
                    adapter.setCanLoadTop(true);
                } else {
                    // Further loading is disabled only when the server says no more earlier pages
                    // exist; the rows are prepended in either case.
                    if (!result.getConnectionList().isAllowPrev())
                        adapter.setCanLoadTop(false);
                    adapter.prependItems(result.getConnectionList().getConnections(), false);
                }
            } else {
                // After a failed request, top loading is re-enabled so another pull can retry it.
                adapter.setCanLoadTop(true);
                taskResult.getError().showToast(globalContext);
            }

        } else if (task.equals("TASK_LOAD_NEXT_JOURNEYS")) {
            if (taskResult.isValidResult()) {
                CrwsGetConnectionsPageResult result = (CrwsGetConnectionsPageResult) taskResult;
                if (result.getConnectionList().getConnections().size() == 0) {
                    Toast.makeText(this, R.string.results_no_next_journeys, Toast.LENGTH_SHORT).show();
                    // An empty page leaves bottom loading enabled, matching the handling of an
                    // empty previous page.
                    adapter.setCanLoadBottom(true);
                } else {
                    if (!result.getConnectionList().isAllowNext())
                        adapter.setCanLoadBottom(false);
                    adapter.appendItems(result.getConnectionList().getConnections());
                }
            } else {
                // After a failed request, bottom loading is re-enabled so scrolling to the end
                // retries it.
                adapter.setCanLoadBottom(true);
                taskResult.getError().showToast(globalContext);
            }
        } else if (task.equals("TASK_REFRESH_JOURNEYS")) {
            swipeRefresh.setRefreshing(false);

            if (taskResult.isValidResult()) {

                // Pending page requests are anchored on rows the refresh is about to replace.
                // Cancelling them stops stale pages from being merged into the new list.
                getTaskFragment().cancelTask("TASK_LOAD_PREV_JOURNEYS", null);
                getTaskFragment().cancelTask("TASK_LOAD_NEXT_JOURNEYS", null);

                CrwsGetConnectionsPageResult result = (CrwsGetConnectionsPageResult) taskResult;
                if (!result.getConnectionList().isAllowPrev())
                    adapter.setCanLoadTop(false);
                if (!result.getConnectionList().isAllowNext())
                    adapter.setCanLoadBottom(false);

                // Replaces the whole list, using the same scroll mode 0 as onResume.
                adapter.replaceItemsWithScroll(result.getConnectionList().getConnections(), 0);

            } else {
                taskResult.getError().showToast(globalContext);
            }

        } else {
            // Reached only for a task name this activity never handles.
            throw new NotImplementedException();
        }

        // Any result may have added rows with legends, so the info icon is re-checked after each
        // result.
        if (hasLegend())
            setInfoIcon(R.drawable.ic_dashboard_icon_info_black, false);

    }


}
