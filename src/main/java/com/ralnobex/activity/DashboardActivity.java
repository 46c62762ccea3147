/*
 * Shows the app's home screen as a grid of coloured tiles, each of which opens a feature screen
 * when tapped, and keeps the tiles fresh from the shared DataManager. A load is started from
 * onResume or when connectivity returns, and its callback rebuilds the shared tiles list in
 * showDashboard, which also restarts the 30-second PollingDataTask after each manual load. Polling
 * is stopped in onPause and onStop, and pending loads are cancelled in onPause and onDestroy. When
 * the device is offline, the screen shows an empty-state text and a one-shot connectivity receiver
 * triggers a manual load once a connection is back. The integer tile type is the single key that
 * picks both a tile's colour and icon in TileAdapter and its target screen in the click listener.
 */
package com.ralnobex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnobex.activity.base.BaseActivityWithLocation;
import com.ralnobex.api.DataManager;
import com.ralnobex.common.SharedPreferencesManager;
import com.ralnobex.model.Dashboard;
import com.ralnobex.model.DashboardTile;
import com.ralnobex.public_transport.activity.SearchActivity;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.view.ExpandableHeightGridView;

import java.util.ArrayList;

public class DashboardActivity extends BaseActivityWithLocation implements BaseActivityWithLocation.ILocationListener {
    private Context activityContext;

    /**
     * Created once in onCreate and reused for the activity's lifetime; start and stop are called
     * from the lifecycle methods, from showDashboard and from loadDashboard.
     */
    private DashboardActivity.PollingDataTask pollingTask;

    private DataManager dataManager;
    private SharedPreferencesManager preferencesManager;

    private RelativeLayout toolbar;
    private ImageView infoButton;

    private ExpandableHeightGridView tilesGrid;
    /**
     * The same list instance is handed to TileAdapter, so showDashboard clearing and refilling it
     * changes what the adapter reads even before notifyDataSetChanged is called.
     */
    private ArrayList<DashboardTile> tiles;
    private TileAdapter tileAdapter;

    private TextView emptyDataText;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Non-null only while a receiver is registered; registerConnectionReceiver uses this to avoid
     * a second registration, and onReceive and onDestroy set it back to null after unregistering.
     */
    private DashboardActivity.NetworkConnectionStateChangeReceiver connectionReceiver;

    /**
     * Created on the UI thread in onCreate, so the delayed spinner reset posted by showDashboard
     * runs on that thread.
     */
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);

        activityContext = this;

        mainHandler = new Handler();

        preferencesManager = new SharedPreferencesManager(activityContext);


        dataManager = DataManager.getInstance();

        toolbar = findViewById(R.id.rl_dashboard_toolbar);
        infoButton = toolbar.findViewById(R.id.iv_dashboard_info);

        tilesGrid = findViewById(R.id.gv_tiles);

        emptyDataText = findViewById(R.id.tv_data);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // With the swipe gesture disabled the layout cannot be pulled by the user, so it serves
        // only as a progress indicator driven through setRefreshing.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(activityContext, R.color.colorAppSplashscreen), ContextCompat.getColor(activityContext, R.color.colorAppSplashscreen));
        swipeRefreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(R.dimen.swipe_refresh_layout_height));

        // polling task
        pollingTask = new PollingDataTask();

        // initialize tile grid
        tiles = new ArrayList<DashboardTile>();

        // TileAdapter keeps its own reference to the list created just above, so the activity's
        // field and the adapter always point at the same tiles.
        tileAdapter = new TileAdapter(this, tiles);
        tilesGrid.setAdapter(tileAdapter);
        tilesGrid.setExpanded(true);
        // The click handler reads the tile type straight from the tiles list by position, because
        // TileAdapter.getItem returns null; a type outside 0 to 13 matches no case and the tap
        // does nothing.
        tilesGrid.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
            switch (tiles.get(position).getType()) {
                case 0:
                    startActivity(DAIWorkspaceActivity.createIntent(activityContext));
                    break;
                case 1:
                    startActivity(LevelOfServiceWorkspaceActivity.newIntent(activityContext));
                    break;
                case 2:
                    startActivity(PharmaciesWorkspaceActivity.createIntent(activityContext));
                    break;
                case 3:
                    startActivity(WeatherWorkspaceActivity.createIntent(activityContext));
                    break;
                case 4:
                    startActivity(PedestrianZoneWorkspaceActivity.createIntent(activityContext));
                    break;
                case 5:
                    startActivity(SearchActivity.createIntent(activityContext));
                    break;
                case 6:
                    startActivity(ClosuresWorkspaceActivity.newIntent(activityContext));
                    break;
                case 7:
                    startActivity(TrafficInformationWorkspaceActivity.createIntent(activityContext));
                    break;

                case 8:
                    startActivity(ParkingWorkspaceActivity.createIntent(activityContext));
                    break;

                case 9:
                    startActivity(CamerasWorkspaceActivity.createIntent(activityContext));
                    break;

                case 10:
                    // no bus line selected yet
                    if (preferencesManager.getLastSelectedBusLine() == null) {
                        startActivity(BusLinesChooseLineActivity.newIntent(activityContext));
                    } else {
                        startActivity(BusLinesWorkspaceActivity.createIntent(activityContext));
                    }
                    break;

                case 11:
                    startActivity(CityInformationWorkspaceActivity.createIntent(activityContext));
                    break;

                case 12:
                    startActivity(EnvironmentWorkspaceActivity.newIntent(activityContext));
                    break;

                case 13:
                    startActivity(SmartBinsWorkspaceActivity.createIntent(activityContext));
                    break;
            }
        });

        infoButton.setOnClickListener((View v) -> startActivity(AboutActivity.newIntent(activityContext)));

        // Only the permission result is used, in onLocationResult; the delivered location itself
        // is never read here.
        addLocationListener(this);
    }

    @Override
    protected void onDestroy() {
        // The receiver may still be registered if connectivity never came back while the screen
        // was open, so it is released here before the activity goes away.
        if (connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }

        if (dataManager != null) {
            dataManager.cancelDashboard();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stopping removes the pending 30-second callback, so no background reload fires while the
        // screen is not in the foreground.
        if (pollingTask != null) {
            pollingTask.stop();
        }

        if (dataManager != null) {
            dataManager.cancelDashboardOnly();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If no dashboard load is in progress, a manual load starts, and its result restarts
        // polling through showDashboard. If a load is still running, only polling is resumed, so
        // two loads are not started.
        if (dataManager != null && !dataManager.isDashboardRunning()) {
            loadDashboard(false);
        } else if (pollingTask != null) {
            pollingTask.start();
        } else {
            loadDashboard(false);
        }
    }

    @Override
    public void onStop() {
        // Repeats the stop done in onPause; calling stop twice is harmless because it only clears
        // the flag and removes callbacks that are already gone.
        if (pollingTask != null) {
            pollingTask.stop();
        }

        super.onStop();
    }

    @Override
    public void onLocationResult(Location location, boolean permissionGranted, boolean timeout) {
        // Only a denied permission produces a reaction, a dialog; the location and the timeout
        // flag are ignored.
        if (!permissionGranted) {
            showMessageDialog(getString(R.string.dialog_location_permission_title), getString(R.string.dialog_location_permission_msg), -1);
        }
    }

    /**
     * Binds DashboardTile objects to the tile layout, choosing background colour and icon from the
     * tile type with the same 0 to 13 numbering that the activity's click listener uses.
     */
    public class TileAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<DashboardTile> tiles;

        public TileAdapter(Context context,
                           ArrayList<DashboardTile> tiles) {
            this.context = context;
            this.tiles = tiles;
        }

        /**
         * Only swaps the reference; the caller must call notifyDataSetChanged afterwards for the
         * grid to redraw.
         */
        public void setTiles(ArrayList<DashboardTile> tiles) {
            this.tiles = tiles;
        }

        @Override
        public int getCount() {
            return tiles.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v = convertView;

            DashboardTile tile = tiles.get(position);

            // A ViewHolder is created only for newly inflated views and stored as the view's tag;
            // recycled views reuse it, which avoids repeating the findViewById lookups on every
            // bind.
            if (v == null) {
                v = getInflater().inflate(R.layout.layout_dashboard_tile, null);

                holder = new ViewHolder();
                holder.titleView = v.findViewById(R.id.tv_tile_title);
                holder.subtitleView = v.findViewById(R.id.tv_sub_title);
                holder.valueView = v.findViewById(R.id.tv_tile_value);
                holder.valueUnitView = v.findViewById(R.id.tv_tile_value_unit);
                holder.iconView = v.findViewById(R.id.iv_tile_icon);
                holder.rootLayout = v.findViewById(R.id.ll_root);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            if (tile != null) {
                holder.titleView.setText(tile.getTitle());
                holder.valueView.setText(tile.getValue());
                holder.valueUnitView.setText(tile.getValueUnit());
                holder.subtitleView.setText(tile.getSubTitle());
                // The title colour is reset to white on every bind because type 11 switches it to
                // black; without the reset, a recycled view that last showed type 11 would keep a
                // black title.
                holder.titleView.setTextColor(ContextCompat.getColor(activityContext, R.color.colorAppWhite));

                // Visibility is set in both branches because views are recycled; setting only GONE
                // would leave a field hidden for a later tile that does have a unit or subtitle.
                if (tile.getValueUnit() == null || tile.getValueUnit().isEmpty()) {
                    holder.valueUnitView.setVisibility(View.GONE);
                } else {
                    holder.valueUnitView.setVisibility(View.VISIBLE);
                }

                if (tile.getSubTitle() == null || tile.getSubTitle().isEmpty()) {
                    holder.subtitleView.setVisibility(View.GONE);
                } else {
                    holder.subtitleView.setVisibility(View.VISIBLE);
                }

                // Types with no case keep whatever background and icon the recycled view last
                // showed, or the layout's defaults for a fresh view.
                switch (tile.getType()) {
                    case 0:
                        holder.rootLayout.setBackgroundColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppDAI), 1f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_dashboard_tileicns_dai));
                        break;

                    case 1:
                        holder.rootLayout.setBackgroundColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppLevelOfService), 1f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_dashboard_tileicns_level_of_service));
                        break;

                    case 2:
                        holder.rootLayout.setBackgroundColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppPharmacy), 1f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_dashboard_tileicns_pharmacies));
                        break;

                    case 3:
                        holder.rootLayout.setBackgroundColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppWeather), 1f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_dashboard_tileicns_weather));
                        break;

                    case 4:
                        holder.rootLayout.setBackgroundColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppPedestrianZones), 1f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_dashboard_tileicns_pedestrianzones));
                        break;

                    case 5:
                        holder.rootLayout.setBackgroundColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppPublicTransport), 1f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_dashboard_tileicns_searchconnections));
                        break;

                    case 6:
                        holder.rootLayout.setBackgroundColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppClosures), 1f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_dashboard_tileicns_closures));
                        break;

                    case 7:
                        holder.rootLayout.setBackgroundColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppTrafficInformation), 1f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_dashboard_tileicns_traffic_information));
                        break;

                    case 8:
                        holder.rootLayout.setBackgroundColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppParking), 1f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_dashboard_tileicns_parking));
                        break;

                    case 9:
                        holder.rootLayout.setBackgroundColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppCamerasTile), 1f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_dashboard_tileicns_cameras));
                        break;

                    case 10:
                        holder.rootLayout.setBackgroundColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppBusLinesTile), 1f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_dashboard_tileicn_buslines));
                        break;

                    case 11:
                        holder.rootLayout.setBackgroundColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppCityInformationTile), 1f));
                        // This is the only case that touches the icon's visibility; the other
                        // cases leave it as it is.
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_dashboard_tileicon_twitter));
                        holder.titleView.setTextColor(ContextCompat.getColor(activityContext, R.color.colorAppBlack));
                        break;

                    case 12:
                        holder.rootLayout.setBackgroundColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppEnvironment), 1f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_dashboard_tileicns_cameras));
                        break;

                    case 13:
                        holder.rootLayout.setBackgroundColor(ViewUtils.adjustAlpha(ContextCompat.getColor(context, R.color.colorAppSmartBins), 1f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(activityContext, R.drawable.ic_dashboard_tileicns_cameras));
                        break;
                }
            }

            return v;
        }
    }

    /**
     * Caches the child views of one inflated tile so getView can rebind them without looking them
     * up again.
     */
    class ViewHolder {
        RelativeLayout rootLayout;
        TextView titleView, subtitleView, valueView, valueUnitView;
        ImageView iconView;
    }

    /**
     * Rebuilds the tiles when a dashboard arrives. A null result from a background refresh
     * (autoRefresh true) leaves the current tiles on screen, while a null result from a manual
     * load shows the empty state. In every case the refresh spinner is cleared 400 ms later
     * through mainHandler.
     */
    private void showDashboard(Dashboard dashboard, boolean autoRefresh, boolean cached) {
        if (dashboard != null) {
            // save last load time
            preferencesManager.setLastDashboardDataTime(System.currentTimeMillis());

            // show content
            tiles.clear();

            // The tiles are rebuilt in a fixed order: environment first, level of service only
            // when the dashboard has it, smart bins last. This method adds only types 12, 1 and
            // 13, so the grid ends up with two or three tiles.
            tiles.add(new DashboardTile(12,
                    getString(R.string.title_environment),
                    null,
                    null,
                    null));

            if (dashboard.getLevelOfService() != null) {
                String value = "";
                String subTitle = null;

                // Integer.MIN_VALUE is treated as "no level". In that case the value stays "" and
                // the subtitle stays null, so getView hides the subtitle and the tile shows only
                // its title.
                if (dashboard.getLevelOfService().getLevel() > Integer.MIN_VALUE) {
                    value = String.valueOf(dashboard.getLevelOfService().getLevel());

                    subTitle = DashboardTile.getLevelOfServiceSubTitle(activityContext, dashboard.getLevelOfService().getLevel());
                }

                tiles.add(new DashboardTile(1,
                        getString(R.string.title_level_of_service),
                        value,
                        null,
                        subTitle));
            }

            tiles.add(new DashboardTile(13,
                    getString(R.string.title_smart_bins),
                    null,
                    null,
                    null));

            // The list passed in is the adapter's own list, so this call changes nothing by
            // itself; notifyDataSetChanged is what makes the grid redraw.
            tileAdapter.setTiles(tiles);
            tileAdapter.notifyDataSetChanged();

            tilesGrid.setVisibility(View.VISIBLE);
            emptyDataText.setVisibility(View.GONE);

            // Only a manual load restarts polling. Background refreshes come from the polling task
            // itself, which has already scheduled its next run, so restarting here would add a
            // second schedule.
            if (!autoRefresh) {
                pollingTask.stop();
                pollingTask.start();
            }
        } else if (!autoRefresh) {
            tilesGrid.setVisibility(View.GONE);
            emptyDataText.setVisibility(View.VISIBLE);
            emptyDataText.setText(getString(R.string.task_data_empty));

            // start listening for internet connection
            if (cached) {
                registerConnectionReceiver();
            }
        }

        // stop refreshing
        mainHandler.postDelayed(() -> swipeRefreshLayout.setRefreshing(false), 400L);
    }

    /**
     * Manual loads (autoRefresh false) show the spinner and, when offline, switch straight to the
     * empty state. A polling refresh that finds no network is tolerated for a while instead, so
     * recent data stays on screen.
     */
    private void loadDashboard(boolean autoRefresh) {
        if (Utils.isNetworkAvailable(activityContext)) {
            if (!autoRefresh) {
                // start refreshing
                swipeRefreshLayout.setRefreshing(true);
            }

            // The lambda passes the auto and cached flags from the load through to showDashboard,
            // which uses them to choose between rebuilding, keeping and emptying the grid.
            dataManager.loadDashboard(autoRefresh,
                    (Dashboard result, boolean auto, boolean cached) -> {
                        // Results that arrive after the activity has started finishing are
                        // dropped, so no views are updated on a closing screen.
                        if (!isFinishing()) {
                            showDashboard(result, auto, cached);
                        }
                    });

        } else if (!autoRefresh) {
            // show empty state
            showEmptyState();
        } else {
            // check time since last load
            long currentTime = System.currentTimeMillis();

            // 300000 ms is five minutes. For example, data last loaded 240000 ms ago is kept on
            // screen while the app waits for connectivity with polling stopped. Data last loaded
            // 360000 ms ago fails the check, and the empty state is shown.
            if ((currentTime - getAppPreferences().getLastDashboardDataTime()) < 300000L) {
                // wait for connectivity and stop polling
                registerConnectionReceiver();
                // Polling is stopped so it does not keep retrying while offline; the connectivity
                // receiver's manual load later restarts it through showDashboard.
                if (pollingTask != null) {
                    pollingTask.stop();
                }
            } else {
                // show empty state
                showEmptyState();
            }
        }
    }

    /**
     * A self-rescheduling Runnable that triggers a background dashboard refresh every 30 seconds
     * while running is true.
     */
    public class PollingDataTask implements Runnable {
        public Handler handler = new Handler();
        public boolean running = false;
        public boolean firstRun = true;

        /**
         * Runs synchronously on the caller's thread. For the first start the immediate run only
         * schedules the next tick; because firstRun is cleared and never reset, every later start
         * performs a refresh at once.
         */
        public void start() {
            running = true;

            run();
        }

        /**
         * Clearing running also stops a run that is already dequeued from rescheduling itself, and
         * removeCallbacks drops any tick that is still pending.
         */
        public void stop() {
            running = false;

            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (running) {
                // The first run skips loading because the manual load that started polling has
                // just delivered fresh data.
                if (!firstRun) {
                    loadDashboard(true);
                }

                firstRun = false;

                // The time is based on uptimeMillis, so the 30-second interval does not advance
                // while the device is in deep sleep.
                handler.postAtTime(this, SystemClock.uptimeMillis() + 30000L);
            }
        }
    }

    /**
     * Registered only by registerConnectionReceiver, which stores the instance in
     * connectionReceiver.
     */
    public class NetworkConnectionStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast that finds the device connected is acted on. It triggers one full
            // load and then unregisters, so later connectivity changes are ignored until
            // registerConnectionReceiver registers again.
            if (Utils.isNetworkAvailable(activityContext)) {
                loadDashboard(false);

                // Unregisters itself through the activity's field, which
                // registerConnectionReceiver set to this instance when it registered it.
                unregisterReceiver(connectionReceiver);
                connectionReceiver = null;
            }
        }
    }

    /**
     * The null check keeps at most one receiver registered, even though the empty-state path,
     * showDashboard and loadDashboard can all call this.
     */
    private void registerConnectionReceiver() {
        if (connectionReceiver == null) {
            // subscribe for network state
            IntentFilter intentFilter = new IntentFilter();
            // The platform's connectivity-change broadcast action;
            // NetworkConnectionStateChangeReceiver re-checks the network state itself rather than
            // reading the intent extras.
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

            connectionReceiver = new NetworkConnectionStateChangeReceiver();
            registerReceiver(connectionReceiver, intentFilter);
        }
    }

    /**
     * Unlike showDashboard, this clears the spinner at once and always starts listening for
     * connectivity, with no dependence on a cached flag.
     */
    private void showEmptyState() {
        swipeRefreshLayout.setRefreshing(false);
        tilesGrid.setVisibility(View.GONE);
        emptyDataText.setVisibility(View.VISIBLE);
        emptyDataText.setText(getString(R.string.task_data_empty));

        // start listening for internet connection
        registerConnectionReceiver();
    }
}
