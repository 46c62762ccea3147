/*
 * Collects the from and to places, travel mode, search time, vehicle filter and transfer options
 * for a journey search, restores each of them from SharedPreferencesManager in onCreate and writes
 * changes back as they happen. The search button calls search(): in public transport mode it hands
 * a parameter object to the task fragment and gets the answer in onResult, while in the other two
 * modes it starts RouteByGoogleTask on a background thread. Place pickers report back through
 * onActivityResult, and handlePlaceFlags chains them so that unknown or ambiguous places are
 * resolved one after another before the search runs again. While the screen is resumed, a handler
 * loop refreshes the my-location labels every few seconds.
 */
package com.ralnobex.public_transport.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import b.a.a.a.g.a_2;
import com.google.common.collect.ImmutableList;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.activity.WorkspaceActivity;
import com.ralnobex.api.GoogleApi;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.common.SharedPreferencesManager;
import com.ralnobex.model.Route;
import com.ralnobex.public_transport.activity.StopsActivity.AcActivityParam;
import com.ralnobex.public_transport.activity.StopsActivity.AcActivityResult;
import com.ralnobex.public_transport.activity.StopsMapActivity.StopsMapActivityParam;
import com.ralnobex.public_transport.activity.StopsMapActivity.StopsMapActivityResult;
import com.ralnobex.public_transport.crws.CrwsConnections;
import com.ralnobex.public_transport.crws.CrwsEnums;
import com.ralnobex.public_transport.crws.CrwsPlaces.CrwsObjectName;
import com.ralnobex.public_transport.lib.dialog.ProgressDialog;
import com.ralnobex.public_transport.lib.dialog.ProgressDialog.OnProgressDialogCancel;
import com.ralnobex.public_transport.lib.location.GetLocationFragment;
import com.ralnobex.public_transport.lib.location.LocPointEx;
import com.ralnobex.public_transport.lib.task.TaskFragment;
import com.ralnobex.public_transport.lib.task.TaskFragment.ITaskFragmentActivity;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResult;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskResultListener;
import com.ralnobex.public_transport.lib.utils.ActivityUtils;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.utils.TimeAndDistanceUtils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.JsonUtils;
import com.ralnobex.view.public_transport.BottomSheetSearchTime;
import com.ralnobex.view.public_transport.BottomSheetVehicles;

import java.util.HashSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A screen to input search parameters and start the search for connections.
 */
public class SearchActivity extends WorkspaceActivity implements ITaskResultListener, ITaskFragmentActivity, OnProgressDialogCancel {

    private ImageView publicTransportIcon;
    private ImageView vehicleIcon;
    private ImageView footIcon;
    private Button fromButton;
    private Button toButton;
    private ImageView fromMapIcon;
    private ImageView toMapIcon;
    private ImageView switchDirectionIcon;
    private LinearLayout moreParamsLayout;
    private Button searchTimeButton;
    private ImageView clearSearchTimeIcon;
    private LinearLayout vehiclesLayout;
    private ImageView busIcon;
    private ImageView tramIcon;
    private ImageView metroIcon;
    private ImageView shipIcon;
    private ImageView trainIcon;
    private ImageView clearVehiclesIcon;
    private RelativeLayout onlyDirectConnLayout;
    private RelativeLayout mtftLayout;
    private TextView mtftValueView;
    private SwitchCompat onlyDirectConnSwitch;
    private Button searchButton;
    private ProgressDialog progressDialog;
    private Animator runningAnimator;
    private Handler handler;
    /**
     * Travel mode: 0 is public transport, 1 is vehicle and 2 is on foot, as set by the three mode
     * icons. It decides which icon is opaque, whether the extra parameters are shown and which
     * search path search() takes.
     */
    private int transportMode;
    /**
     * Replaced by setFromPlace, but search() and the map icon also rename this object in place to
     * a coordinate string when it holds the my-location label.
     */
    private CrwsObjectName fromPlace = CrwsObjectName.EMPTY;
    private CrwsObjectName toPlace = CrwsObjectName.EMPTY;
    private boolean isDeparture = true;
    /**
     * TimeAndDistanceUtils.zeroSpan stands for "now"; setSearchTime shows the now label for it and
     * compares times by their millis.
     */
    private DateTime searchDateTime = TimeAndDistanceUtils.zeroSpan;
    /**
     * An empty set means no vehicle filter; setVehicleTypes then shows every vehicle icon and
     * hides the clear icon.
     */
    private HashSet<Integer> vehicleTypes = new HashSet<>();
    /**
     * -1 means the standard minimum transfer time; any other value is a minute count picked from
     * the popup menu.
     */
    private int transferTime = -1;
    /**
     * True when the standard label should use its short string, set once the label wraps onto a
     * second line.
     */
    private boolean mtftShort = false;
    private Context context;
    private GlobalContext globalContext;
    private TaskFragment taskFragment;
    private SharedPreferencesManager preferences;
    /**
     * Milliseconds between two runs of locationUpdater.
     */
    private int locationRefreshDelay = 5000;
    /**
     * Zero is treated as "no position yet": every use of these coordinates first checks that both
     * are non-zero.
     */
    private double myLatitude = 0;
    private double myLongitude = 0;

    // Persist the selected vehicle types when the sheet reaches state 200.
    private IWorkspaceBottomSheetChangeListener sheetChangeListener = new IWorkspaceBottomSheetChangeListener() {
        @Override
        public void onStateChanged(int workspaceId, int newState) {
            // This listener is only passed to the vehicles sheet by showVehiclesSheet. Because
            // onVehiclesChanged only updates the field, the chosen set reaches preferences at the
            // moment the sheet hides.
            if (newState == BS_STATE_HIDDEN) {
                preferences.setTransportVehicles(vehicleTypes);
            }
        }
    };
    private BottomSheetSearchTime searchTimeSheet;
    private BottomSheetVehicles vehiclesSheet;
    private RelativeLayout contentLayout;
    /**
     * The last started route search, kept so that onDestroy and a cancelled progress dialog can
     * stop it.
     */
    private RouteByGoogleTask routeTask;

    /**
     * Runs a car or walking route search through GoogleApi off the main thread and turns the first
     * route of the JSON answer into a Route, which onPostExecute either opens in
     * RouteResultActivity or reports as not found.
     */
    private class RouteByGoogleTask extends AsyncTask<Void, Void, Route> {

        @Override
        protected void onPreExecute() { }

        @Override
        protected Route doInBackground(Void... unused) {
            Route route = null;
            try {
                // A place whose name starts with the my-location label is sent as
                // "latitude,longitude" from the last fix, any other place by its name. Mode 2 asks
                // for walking with no departure time or traffic model; modes 0 and 1 ask for
                // driving with "now" and "pessimistic".
                JsonObject response = GoogleApi.getAdapter(0, 0, null, 0, fromPlace.getName().startsWith(getResources().getString(R.string.my_location)) ? myLatitude + "," + myLongitude : fromPlace.getName(), toPlace.getName().startsWith(getResources().getString(R.string.my_location)) ? myLatitude + "," + myLongitude : toPlace.getName(), String.valueOf(false), "TR", (transportMode == 2) ? "walking" : "driving", (transportMode == 2) ? null : "now", (transportMode == 2) ? null : "pessimistic").create(GoogleApi.GetRoute.class).getRoute();
                if (response != null) {
                    JsonArray routes = JsonUtils.getJsonArray(response, "routes");
                    String startName = null;
                    String endName = null;
                    String polyline = null;
                    String summary = null;
                    int duration = 0;
                    int length = 0;
                    LatLng startCoor = null;
                    LatLng endCoor = null;
                    LatLngBounds latlngBounds = null;
                    // Only the first route and its first leg are read. An empty routes array still
                    // yields a Route with null names and polyline and zero length, which
                    // onPostExecute then reports as not found.
                    if (routes.size() > 0) {
                        JsonObject firstRoute = routes.get(0).getAsJsonObject();
                        JsonArray legs = JsonUtils.getJsonArray(firstRoute, "legs");
                        if (legs.size() > 0) {
                            JsonObject leg = legs.get(0).getAsJsonObject();
                            startName = leg.get("start_address").getAsString();
                            endName = leg.get("end_address").getAsString();
                            JsonObject startLocation = JsonUtils.getJsonObjectOrEmpty(leg, "start_location");
                            startCoor = new LatLng(startLocation.get("lat").getAsFloat(), startLocation.get("lng").getAsFloat());
                            JsonObject endLocation = JsonUtils.getJsonObjectOrEmpty(leg, "end_location");
                            endCoor = new LatLng(endLocation.get("lat").getAsFloat(), endLocation.get("lng").getAsFloat());
                            // Distance and duration come from the "value" fields of the leg, not
                            // from their display text.
                            JsonObject distance = JsonUtils.getJsonObjectOrEmpty(leg, "distance");
                            length = distance.get("value").getAsInt();
                            JsonObject durationObj = JsonUtils.getJsonObjectOrEmpty(leg, "duration");
                            duration = durationObj.get("value").getAsInt();
                        }
                        JsonObject jsonBounds = JsonUtils.getJsonObjectOrEmpty(firstRoute, "bounds");
                        JsonObject northeast = JsonUtils.getJsonObjectOrEmpty(jsonBounds, "northeast");
                        LatLng bNorthEast = new LatLng(northeast.get("lat").getAsFloat(), northeast.get("lng").getAsFloat());
                        JsonObject southWest = JsonUtils.getJsonObjectOrEmpty(jsonBounds, "southwest");
                        LatLng bSouthWest = new LatLng(southWest.get("lat").getAsFloat(), southWest.get("lng").getAsFloat());
                        // LatLngBounds takes the south-west corner first, so the two corners are
                        // read into separate points before being combined.
                        latlngBounds = new LatLngBounds(bSouthWest, bNorthEast);
                        JsonObject overview_polyline = JsonUtils.getJsonObjectOrEmpty(firstRoute, "overview_polyline");
                        polyline = overview_polyline.get("points").getAsString();
                        summary = firstRoute.get("summary").getAsString();
                    }
                    route = new Route(startName, endName, startCoor, endCoor, latlngBounds, length, duration, polyline, summary);
                }
            } catch (Exception ex) {
                timber.log.Timber.e(ex);
            }

            return route;
        }

        @Override
        protected void onPostExecute(Route route) {

            // The progress dialog is closed before either outcome is shown so it never stays on
            // top of the result screen or the message.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // A result counts only when a route came back and its polyline is non-empty; only then
            // are the places saved as the next defaults.
            if (route != null) {
                // Save search parameters
                preferences.setTransportFrom(fromPlace);
                preferences.setTransportTo(toPlace);
                if (route.getPolyline() != null && route.getPolyline().length() > 0) {
                    // The second flag passes whether the search was in vehicle mode, the third
                    // whether the start point is the user's own position.
                    startActivity(RouteResultActivity.createIntent(context, route, transportMode == 1, fromPlace.getName().startsWith(getResources().getString(R.string.my_location))));
                } else {
                    a_2.d_2 dialog = a_2.a(SearchActivity.this, SearchActivity.this.getSupportFragmentManager());
                    dialog.d(R.string.dialog_error);
                    dialog.a(getResources().getString(R.string.route_no_found));
                    dialog.c(R.string.dialog_ok);
                    if (dialog != null) {
                        dialog.c();
                    }
                }
            } else {
                // A null route, from a failed request or an unreadable answer, ends in the same
                // not-found message as a route without a polyline.
                a_2.d_2 dialog = a_2.a(SearchActivity.this, SearchActivity.this.getSupportFragmentManager());
                dialog.d(R.string.dialog_error);
                dialog.a(getResources().getString(R.string.route_no_found));
                dialog.c(R.string.dialog_ok);
                if (dialog != null) {
                    dialog.c();
                }
            }
        }
    }

    /**
     * Refreshes the my-location labels on the from and to buttons from the latest location fix and
     * reschedules itself, so one run from startLocationUpdates keeps the loop going until
     * stopLocationUpdates.
     */
    Runnable locationUpdater = new Runnable() {
        @Override public void run() {
            try {
                // isValid tells whether a usable fix exists; without one, the last stored
                // coordinates are kept.
                LocPointEx locPoint = GetLocationFragment.getLocation(SearchActivity.this);
                if (locPoint.isValid()) {
                    // The accuracy is truncated to whole metres, so an accuracy of 12.7 shows as
                    // "(±12 m)".
                    String myLocation = getResources().getString(R.string.my_location) + " (±" + (int)locPoint.getAccuracy() + " m)";
                    myLatitude = locPoint.getLocPoint().getLatitude();
                    myLongitude = locPoint.getLocPoint().getLongitude();
                    // Only a button that already shows the my-location label is rewritten, so a
                    // stop chosen by name is never replaced by the position.
                    if (getFromText().startsWith(getResources().getString(R.string.my_location))) {
                        setFromPlace(new CrwsObjectName(myLocation, false, 0, 0, true));
                    }
                    if (getToText().startsWith(getResources().getString(R.string.my_location))) {
                        setToPlace(new CrwsObjectName(myLocation, false, 0, 0, true));
                    }
                } else {
                    // Without a fix the label loses its accuracy suffix, while myLatitude and
                    // myLongitude keep their last values.
                    String myLocation = getResources().getString(R.string.my_location);
                    if (getFromText().startsWith(getResources().getString(R.string.my_location))) {
                        setFromPlace(new CrwsObjectName(myLocation, false, 0, 0, true));
                    }
                    if (getToText().startsWith(getResources().getString(R.string.my_location))) {
                        setToPlace(new CrwsObjectName(myLocation, false, 0, 0, true));
                    }
                }
            } finally {
                // Posting in finally keeps the loop alive even when reading the location throws.
                handler.postDelayed(locationUpdater, locationRefreshDelay);
            }
        }
    };

    /**
     * Return the text of the departure point button.
     *
     * @return The name of the departure point.
     */
    public String getFromText() {
        return (fromButton != null) ? fromButton.getText().toString() : "";
    }

    public TaskFragment getTaskFragment() {
        // Created on first use, so the field may be read before onCreate has assigned it.
        if (taskFragment == null) {
            taskFragment = TaskFragment.findOrCreate(this);
        }
        return taskFragment;
    }

    /**
     * Return the text of the arrival point button.
     *
     * @return The name of the arrival point.
     */
    public String getToText() {
        return (toButton != null) ? toButton.getText().toString() : "";
    }

    void startLocationUpdates() {
        // The first refresh runs at once on the calling thread; later refreshes come from the
        // handler every locationRefreshDelay ms.
        locationUpdater.run();
    }

    void stopLocationUpdates() {
        // Removes the pending refresh so no updates run while paused; onResume starts the loop
        // again.
        handler.removeCallbacks(locationUpdater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 1000 is the request code used by openStops.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK && intent != null) {
                AcActivityResult result = (AcActivityResult) ActivityUtils.getResultParcelable(intent);
                if (result != null) {
                    if (result.startRoute) {
                        // The picked coordinates replace the stored position only for the start
                        // place and only when both are non-zero.
                        if (result.latitude != 0 && result.longitude != 0) {
                            myLatitude = result.latitude;
                            myLongitude = result.longitude;
                        }
                        setFromPlace(result.objectName);
                        // Stage 1 tells handlePlaceFlags that the from place is settled, so it
                        // next checks the to bits or runs the search again.
                        handlePlaceFlags(1, result.placeFlags);
                    } else {
                        setToPlace(result.objectName);
                        // Stage 3 tells handlePlaceFlags that both places are settled, so any
                        // remaining non-zero flags run the search again.
                        handlePlaceFlags(3, result.placeFlags);
                    }
                }
            }
        } else if (requestCode == 1001) {
            // 1001 is the request code used by openStopsMap; map picks carry no flags, so no
            // search follows them.
            if (resultCode == RESULT_OK && intent != null) {
                StopsMapActivityResult result = (StopsMapActivityResult) ActivityUtils.getResultParcelable(intent);
                if (result != null) {
                    if (result.param.startRoute) {
                        if (result.objectName.getCoorX() != 0 && result.objectName.getCoorY() != 0) {
                            // getCoorX is taken as latitude and getCoorY as longitude.
                            myLatitude = result.objectName.getCoorX();
                            myLongitude = result.objectName.getCoorY();
                        }
                        setFromPlace(result.objectName);
                    } else {
                        setToPlace(result.objectName);
                    }
                }
            }
        }
    }

    /**
     * Invoked when this activity is being created.
     *
     * @param savedInstanceState In case of restoring after Android's recent apps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content view.
        this.setContentView(R.layout.activity_public_transport);

        // Set up the toolbar.
        setupToolbar(R.drawable.ic_back_icon_black,
                false,
                R.drawable.ic_workspace_tile_searchconnections,
                getString(R.string.title_public_transport),
                R.color.colorAppWhite,
                -1, false, -1, false, -1, false,
                new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onZoomOutClick() {
                        // Not applicable
                    }

                    @Override
                    public void onMyLocationClick() {
                        // Not applicable
                    }

                    @Override
                    public void onInfoClick() {
                        // Not applicable
                    }
                });

        // Keep the bottom sheet hidden on this page.
        this.hideBottomSheet();

        this.context = this;
        this.globalContext = GlobalContext.getInstance();
        // Fetches or creates the task fragment that runs the journey search and delivers its
        // result to onResult.
        this.taskFragment = getTaskFragment();
        this.preferences = SharedPreferencesManager.getInstance(this.context);

        // The root content layout, padded later so it starts below the toolbar.
        this.contentLayout = findViewById(R.id.activity_public_transport);

        // Look up all views we need
        this.publicTransportIcon = findViewById(R.id.iv_by_publictransport);
        this.vehicleIcon = findViewById(R.id.iv_by_vehicle);
        this.footIcon = findViewById(R.id.iv_by_foot);
        this.fromButton = findViewById(R.id.btn_from);
        this.toButton = findViewById(R.id.btn_to);
        this.fromMapIcon = findViewById(R.id.iv_map_from);
        this.toMapIcon = findViewById(R.id.iv_map_to);
        this.switchDirectionIcon = findViewById(R.id.iv_switch_direction);
        this.moreParamsLayout = findViewById(R.id.ll_more_params);
        this.searchTimeButton = findViewById(R.id.btn_search_time);
        this.clearSearchTimeIcon = findViewById(R.id.iv_clear_search_time);
        this.vehiclesLayout = findViewById(R.id.ll_vehicles);
        this.busIcon = findViewById(R.id.iv_bus);
        this.tramIcon = findViewById(R.id.iv_tram);
        this.metroIcon = findViewById(R.id.iv_metro);
        this.shipIcon = findViewById(R.id.iv_ship);
        this.trainIcon = findViewById(R.id.iv_train);
        this.clearVehiclesIcon = findViewById(R.id.iv_clear_vehicles);
        this.onlyDirectConnLayout = findViewById(R.id.rl_only_direct_conn);
        this.mtftLayout = findViewById(R.id.rl_mtft);
        this.mtftValueView = findViewById(R.id.tv_mtft_value);
        this.onlyDirectConnSwitch = findViewById(R.id.sc_only_direct_conn);
        this.searchButton = findViewById(R.id.btn_search);

        // Initialize the state from the preferences.
        setTransportMode(this.preferences.getSearchBy());

        // The toolbar height is only known after layout, so the top padding is set once on the
        // first layout pass: toolbar height plus status bar height, because the content is drawn
        // behind the status bar.
        ViewUtils.runOnceOnGlobalLayout(getToolbarLayout(), new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentLayout.setPadding(
                        contentLayout.getPaddingStart(),
                        getToolbarLayout().getHeight() + getStatusBarHeight(),
                        contentLayout.getPaddingEnd(),
                        contentLayout.getPaddingBottom());
            }
        });

        this.publicTransportIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the mode already active does nothing. A real change persists the mode
                // and clears both places, including the stored ones.
                if (transportMode != 0) {
                    setTransportMode(0);
                    preferences.setSearchBy(0);
                    resetPlaces();
                }
            }
        });

        this.vehicleIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transportMode != 1) {
                    setTransportMode(1);
                    preferences.setSearchBy(1);
                    resetPlaces();
                }
            }
        });

        this.footIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (transportMode != 2) {
                    setTransportMode(2);
                    preferences.setSearchBy(2);
                    resetPlaces();
                }
            }
        });

        // setFromPlace and setToPlace ignore null, so a missing stored place leaves
        // CrwsObjectName.EMPTY in place.
        setFromPlace(this.preferences.getTransportFrom());
        setToPlace(this.preferences.getTransportTo());

        this.fromButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty name and zero flags open the stop search without a pre-filled text or a
                // place error.
                openStops(true, "", 0);
            }
        });

        this.toButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openStops(false, "", 0);
            }
        });

        this.fromMapIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A my-location start with a known position is renamed to a coordinate string
                // rounded to six decimals before the map opens; for example 48.37745126 gives
                // Math.round(48377451.26) = 48377451, then 48.377451.
                if (myLatitude != 0 && myLongitude != 0 && fromPlace.getName().startsWith(getResources().getString(R.string.my_location))) {
                    fromPlace.setName(CrwsEnums.COORDINATES_PREFIX + " " + (Math.round(myLatitude*1000000)/1000000.00) + " " + (Math.round(myLongitude*1000000)/1000000.00));
                }
                openStopsMap(true, getString(R.string.transport_from), fromPlace.getName());
            }
        });

        this.toMapIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same conversion as for the start place, applied to the destination.
                if (myLatitude != 0 && myLongitude != 0 && toPlace.getName().startsWith(getResources().getString(R.string.my_location))) {
                    toPlace.setName(CrwsEnums.COORDINATES_PREFIX + " " + (Math.round(myLatitude*1000000)/1000000.00) + " " + (Math.round(myLongitude*1000000)/1000000.00));
                }
                openStopsMap(false, getString(R.string.transport_to), toPlace.getName());
            }
        });

        this.switchDirectionIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                swapPlaces();
            }
        });

        this.searchTimeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The sheet is inflated once and reused on later taps.
                if (searchTimeSheet == null) {
                    searchTimeSheet = (BottomSheetSearchTime)getInflater().inflate(R.layout.layout_bts_searchtime, null);
                }
                // With no time chosen the sheet opens on the current time; changes come back
                // through onDateTimeChanged and are applied by setSearchTime.
                searchTimeSheet.bind(
                        TimeAndDistanceUtils.zeroSpan.equals(searchDateTime) ? new DateTime() : searchDateTime,
                        isDeparture, new BottomSheetSearchTime.IBottomSheetCallbacks() {
                            @Override
                            public void onCancel() {
                                // Hide the bottom sheet.
                                hideBottomSheet();
                            }

                            @Override
                            public void onDateTimeChanged(boolean isDeparture, DateTime dateTime) {
                                setSearchTime(isDeparture, dateTime);
                            }
                        });
                showSearchTimeSheet();
            }
        });

        // The stored time is read back as UTC millis, and setSearchTime compares by millis, so the
        // time zone does not change whether a write is needed.
        setSearchTime(this.preferences.getTransportIsDeparture(), new DateTime(this.preferences.getTransportSearchTimeInMillis(), DateTimeZone.UTC));

        this.clearSearchTimeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide the bottom sheet.
                hideBottomSheet();
                // Clearing returns to departure at "now", which setSearchTime persists, and the
                // sheet is reset so it next opens in departure mode.
                setSearchTime(true, TimeAndDistanceUtils.zeroSpan);
                if (searchTimeSheet == null) {
                    searchTimeSheet = (BottomSheetSearchTime)getInflater().inflate(R.layout.layout_bts_searchtime, null);
                }
                searchTimeSheet.resetToDeparture();
            }
        });

        // Restores the vehicle filter before any sheet is shown.
        this.setVehicleTypes(this.preferences.getTransportVehicles());
        this.vehiclesLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (vehiclesSheet == null) {
                    vehiclesSheet = (BottomSheetVehicles)getInflater().inflate(R.layout.layout_bts_vehicles, null);
                }
                // The sheet starts from the stored set; its changes update the field at once and
                // reach preferences through sheetChangeListener when the sheet hides.
                vehiclesSheet.bind(
                        preferences.getTransportVehicles(),
                        new BottomSheetVehicles.IBottomSheetCallbacks() {
                            @Override
                            public void onCancel() {
                                // Hide the bottom sheet.
                                hideBottomSheet();
                            }

                            @Override
                            public void onVehiclesChanged(HashSet<Integer> vehicleTypes) {
                                setVehicleTypes(vehicleTypes);
                            }
                        });
                showVehiclesSheet();
            }
        });

        this.clearVehiclesIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBottomSheet();
                // Clearing writes the empty set to preferences immediately, unlike edits made in
                // the sheet.
                HashSet<Integer> vehicleTypes = new HashSet<>();
                setVehicleTypes(vehicleTypes);
                preferences.setTransportVehicles(vehicleTypes);
            }
        });

        // The switch is set before its listener is attached, so restoring the stored value does
        // not write it back.
        this.onlyDirectConnSwitch.setChecked(preferences.getTransportOnlyDirectConn());
        this.onlyDirectConnLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row toggles the switch, which fires the listener below.
                onlyDirectConnSwitch.performClick();
            }
        });
        this.onlyDirectConnSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.setTransportOnlyDirectConn(isChecked);
            }
        });

        this.mtftLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMtftMenu();
            }
        });
        // Restores the minimum transfer time with the long label.
        this.setTransferTime(this.preferences.getTransportMinTimeForTransfer(), false);
        // Switch to the short label once the value wraps to more than one line.
        ViewUtils.observeLineCount(this.mtftValueView, new ViewUtils.OnLineCountChangedListener() {
            @Override
            public void onLineCountChanged(TextView textView, int newLineCount) {
                // Once the text wraps onto more lines, the same value is redrawn with the short
                // label. Because the value is unchanged, setTransferTime does not write it to
                // preferences.
                if (newLineCount > 1 && !mtftShort) {
                    setTransferTime(transferTime, true);
                }
            }
        });

        this.searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        // After the activity is recreated, a progress dialog still on screen is found again by its
        // tag so it can be dismissed later.
        this.progressDialog = (ProgressDialog)getSupportFragmentManager().findFragmentByTag(ProgressDialog.DIALOG_TAG);

        // The handler must exist before onResume calls startLocationUpdates, which posts to it.
        this.handler = new Handler();

        // Lay the content out behind a transparent status bar.
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Setting the status bar colour needs API 21 or higher; on older systems only the layout
        // flags apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a task that has not finished is cancelled; a cancelled AsyncTask does not call
        // onPostExecute, so no dialog or activity is started after the screen is gone.
        if (routeTask != null && (routeTask.getStatus() == android.os.AsyncTask.Status.PENDING || routeTask.getStatus() == android.os.AsyncTask.Status.RUNNING)) {
            routeTask.cancel(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.progressDialog != null) {
            // dismissAllowingStateLoss is used because the instance state may already be saved at
            // this point; clearing the field makes the next search create a new dialog.
            this.progressDialog.dismissAllowingStateLoss();
            this.progressDialog = null;
        }
    }

    /**
     * Views must already be looked up, since this both stores the mode and updates the icons: the
     * chosen icon gets alpha 1 and the others 0.5, and the extra parameters show only for mode 0.
     */
    private void setTransportMode(int transportMode) {
        this.transportMode = transportMode;
        this.moreParamsLayout.setVisibility((transportMode == 0) ? View.VISIBLE : View.GONE);
        this.publicTransportIcon.setAlpha((transportMode == 0) ? 1f : 0.5f);
        this.vehicleIcon.setAlpha((transportMode == 1) ? 1f : 0.5f);
        this.footIcon.setAlpha((transportMode == 2) ? 1f : 0.5f);
    }

    /**
     * A null place is ignored. A name starting with the coordinate prefix is shown as the
     * my-location label, with the fix accuracy appended when a valid fix exists; other names are
     * shown as they are.
     */
    private void setToPlace(CrwsObjectName toPlace) {
        if (toPlace != null) {
            this.toPlace = toPlace;
            LocPointEx locPoint = GetLocationFragment.getLocation(this);
            float accuracy = -1;
            if (locPoint.isValid()) {
                accuracy = locPoint.getAccuracy();
            }
            this.toButton.setText(toPlace.getName().startsWith(CrwsEnums.COORDINATES_PREFIX) ? getResources().getString(R.string.my_location) + ((accuracy != -1) ? " (±" + (int)accuracy +  " m)" : "") : toPlace.getName());
        }
    }

    /**
     * Redraws only when the value or the label style changes, and writes to preferences only when
     * the value changes. For example, going from -1 to 5 shows the plural text for 5 minutes and
     * stores 5, while (5, true) after (5, false) only redraws.
     */
    private void setTransferTime(int transferTime, boolean mtftShort) {
        boolean valueChanged = (this.transferTime != transferTime);
        if (valueChanged || this.mtftShort != mtftShort) {
            this.transferTime = transferTime;
            this.mtftShort = mtftShort;
            this.mtftValueView.setText((transferTime < 0) ? getResources().getString(mtftShort ? R.string.transport_mtft_standard_short : R.string.transport_mtft_standard) : getResources().getQuantityString(R.plurals.minute_short, transferTime, transferTime));
            if (valueChanged) {
                this.preferences.setTransportMinTimeForTransfer(transferTime);
            }
        }
    }

    /**
     * Builds the transfer time menu: item id 1000 is the standard choice and maps to -1, while
     * each minute entry uses its minute count as the item id, which cannot clash with 1000 for the
     * listed values.
     */
    private void showMtftMenu() {
        PopupMenu popupMenu = new PopupMenu(this.mtftLayout.getContext(), this.mtftValueView);
        Menu menu = popupMenu.getMenu();
        menu.add(0, 1000, 0, getResources().getString(R.string.transport_mtft_standard));
        Resources resources = getResources();
        for (int mtftValue : new int[] { 0, 1, 2, 3, 4, 5, 10, 20, 30, 60 }) {
            menu.add(
                    0,
                    mtftValue,
                    0,
                    resources.getQuantityString(R.plurals.minute_short, mtftValue, mtftValue));
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                setTransferTime((item.getItemId() == 1000) ? -1 : item.getItemId(), false);
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Hides any open sheet, then after 200 ms shows the time sheet as workspace content 102 and
     * resets the bottom sheet.
     */
    private void showSearchTimeSheet() {
        hideBottomSheet();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showContent(searchTimeSheet, null, 102, null);
                resetBottomSheet();
            }
        }, 200);
    }

    /**
     * Same sequence as the time sheet, but as content 103 and with sheetChangeListener attached,
     * which is how vehicle choices get saved.
     */
    private void showVehiclesSheet() {
        hideBottomSheet();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showContent(vehiclesSheet, null, 103, sheetChangeListener);
                resetBottomSheet();
            }
        }, 200);
    }

    /**
     * Clears both places on screen and in preferences, so a mode change starts with empty fields.
     */
    public void resetPlaces() {
        setFromPlace(CrwsObjectName.EMPTY);
        setToPlace(CrwsObjectName.EMPTY);
        this.preferences.setTransportFrom(CrwsObjectName.EMPTY);
        this.preferences.setTransportTo(CrwsObjectName.EMPTY);
    }

    private void swapPlaces() {
        // Ending an animation that is still running fires its onAnimationEnd, which performs that
        // earlier swap before this one starts; a fast double tap therefore swaps twice.
        if (this.runningAnimator != null) {
            // Ensure the buttons are back in their places.
            this.runningAnimator.end();
            this.runningAnimator = null;
        }

        // The two buttons trade places visually: with the from button at y 100 and the to button
        // at y 220, the offset is 120, so from moves down 120 and to moves up 120 in 200 ms.
        float offset = toButton.getY() - fromButton.getY();

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet
                .playTogether(ObjectAnimator.ofFloat(fromButton, View.TRANSLATION_Y, offset),
                        ObjectAnimator.ofFloat(toButton, View.TRANSLATION_Y, -offset));
        animatorSet.setDuration(200);
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Translations go back to zero because the place texts themselves are swapped
                // next, leaving each button in its own position with the other text.
                fromButton.setTranslationY(0f);
                toButton.setTranslationY(0f);
                CrwsObjectName newToPlace = fromPlace;
                setFromPlace(toPlace);
                setToPlace(newToPlace);
                runningAnimator = null;
            }
        });
        this.runningAnimator = animatorSet;
        animatorSet.start();
    }

    /**
     * Same display rule as setToPlace: null is ignored and coordinate names show as the
     * my-location label with accuracy when available.
     */
    private void setFromPlace(CrwsObjectName fromPlace) {
        if (fromPlace != null) {
            this.fromPlace = fromPlace;
            LocPointEx locPoint = GetLocationFragment.getLocation(this);
            float accuracy = -1;
            if (locPoint.isValid()) {
                accuracy = locPoint.getAccuracy();
            }
            this.fromButton.setText(fromPlace.getName().startsWith(CrwsEnums.COORDINATES_PREFIX) ? getResources().getString(R.string.my_location) + ((accuracy != -1) ? " (±" + (int)accuracy +  " m)" : "") : fromPlace.getName());
        }
    }

    /** Return true if the error was handled in some UI way. */
    private boolean handlePlaceFlags(int stage, int placeFlags) {
        // Returns true when the flags were handled by a UI action or by a new search. The stage
        // is a threshold: 0 checks both the from bits and the to bits, 1 checks only
        // the to bits, and 3 checks neither, so with 3 any non-zero flags lead straight to
        // search(). Zero flags always return false.
        if (placeFlags != 0) {
            int titleId;
            boolean handled;
            boolean notUnique = false;
            // With flags 0x840 at stage 0, the from bit 0x40 matches first: the stop search opens
            // for the start place with a not-unique toast. When it returns, stage 1 finds 0x800
            // and opens the destination; stage 3 after that runs the search.
            if (stage < 1 && (placeFlags & 0x60) != 0) {
                titleId = R.string.transport_from;
                // Within the from bits, 0x40 means not unique; if only the other bit of 0x60 is
                // set the place is reported as not existing.
                notUnique = ((placeFlags & 0x40) != 0);
                String placeName =  this.fromButton.getText().toString();
                openStops(true, placeName, placeFlags);
                handled = true;
            } else if (stage < 3 && (placeFlags & 0xc00) != 0) {
                titleId = R.string.transport_to;
                // Within the to bits, 0x800 means not unique; otherwise the place is reported as
                // not existing.
                notUnique = ((placeFlags & 0x800) != 0);
                String placeName =  this.toButton.getText().toString();
                openStops(false, placeName, placeFlags);
                handled = true;
            } else if (stage < 1) {
                // At stage 0 with no place bits, false lets onResult show the error dialog chosen
                // from the status bits.
                titleId = 0;
                handled = false;
            } else {
                // For a non-zero stage and no matching place bits, the search is simply run
                // again.
                search();
                titleId = 0;
                handled = true;
            }
            if (titleId != 0) {
                // The message text has its "^d^" placeholder replaced by the from or to title, so
                // the toast names the place that needs fixing.
                Toast.makeText(globalContext.getAndroidContext(),
                        getString((notUnique) ? R.string.param_err_place_not_unique : R.string.param_err_place_not_existing)
                                .replace("^d^", getString(titleId)), Toast.LENGTH_LONG).show();
            }
            return handled;
        }
        return false;
    }

    /**
     * Set the selected vehicle types and show the matching vehicle icons.
     * @param vehicleTypes The vehicle types to display.
     */
    public void setVehicleTypes(HashSet<Integer> vehicleTypes) {
        // The passed set is kept as it is, not copied, and is what search() reads. Icons map type
        // 1 to train, 2 bus, 3 tram, 5 metro and 6 ship.
        this.vehicleTypes = vehicleTypes;
        boolean noVehicles = vehicleTypes.size() == 0;
        this.busIcon.setVisibility((noVehicles || vehicleTypes.contains(2)) ? View.VISIBLE : View.GONE);
        this.tramIcon.setVisibility((noVehicles || vehicleTypes.contains(3)) ? View.VISIBLE : View.GONE);
        this.metroIcon.setVisibility((noVehicles || vehicleTypes.contains(5)) ? View.VISIBLE : View.GONE);
        this.shipIcon.setVisibility((noVehicles || vehicleTypes.contains(6)) ? View.VISIBLE : View.GONE);
        this.trainIcon.setVisibility((noVehicles || vehicleTypes.contains(1)) ? View.VISIBLE : View.GONE);
        this.clearVehiclesIcon.setVisibility(noVehicles ? View.GONE : View.VISIBLE);
    }

    /**
     * Create an intent that starts this activity.
     *
     * @param context The context to start the activity from.
     */
    public static Intent createIntent(Context context) {
        // The intent carries no extras; all screen state is restored from preferences in onCreate.
        Intent intent = new Intent(context, SearchActivity.class);
        return intent;
    }

    private void search() {
        // The checks read the button texts rather than the place fields, so a place counts as
        // empty when its label is empty.
        if (this.fromButton.getText().toString().length() == 0) {
            a_2.d_2 dialog = a_2.a(this, this.getSupportFragmentManager());
            dialog.d(R.string.dialog_alert);
            dialog.b(R.string.param_empty_from);
            dialog.c(R.string.dialog_ok);
            if (dialog != null) {
                dialog.c();
            }
        } else if (this.toButton.getText().toString().length() == 0) {
            a_2.d_2 dialog = a_2.a(this, this.getSupportFragmentManager());
            dialog.d(R.string.dialog_alert);
            dialog.b(R.string.param_empty_to);
            dialog.c(R.string.dialog_ok);
            if (dialog != null) {
                dialog.c();
            }
        } else if (this.transportMode == 0) {
            ImmutableList.Builder builder = ImmutableList.builder();
            // Before a public transport search a my-location label is turned into a six-decimal
            // coordinate string, but only when a position is known; otherwise the label name is
            // sent as it is.
            if (this.myLatitude != 0 && this.myLongitude != 0 && fromButton.getText().toString().startsWith(getResources().getString(R.string.my_location))) {
                fromPlace.setName(CrwsEnums.COORDINATES_PREFIX + " " + (Math.round(this.myLatitude*1000000)/1000000.00) + " " + (Math.round(this.myLongitude*1000000)/1000000.00));
            }
            if (this.myLatitude != 0 && this.myLongitude != 0 && toButton.getText().toString().startsWith(getResources().getString(R.string.my_location))) {
                toPlace.setName(CrwsEnums.COORDINATES_PREFIX + " " + (Math.round(this.myLatitude*1000000)/1000000.00) + " " + (Math.round(this.myLongitude*1000000)/1000000.00));
            }
            // The vehicle set is copied into an immutable list; an empty list means no vehicle
            // filter.
            for (Integer vehicle : this.vehicleTypes) {
                builder.add(vehicle);
            }
            // With only direct connections checked, the fifth argument is 0 and the transfer time
            // is sent as -1; otherwise the fifth argument is -1 and the chosen transfer time is
            // sent.
            CrwsConnections.CrwsSearchConnectionsParam param = new CrwsConnections.CrwsSearchConnectionsParam(
                    this.fromPlace,
                    this.toPlace,
                    this.searchDateTime,
                    this.isDeparture,
                    this.onlyDirectConnSwitch.isChecked() ? 0 : -1,
                    this.onlyDirectConnSwitch.isChecked() ? -1 : this.transferTime,
                    builder.build());

            // Public transport goes through the task fragment, and its result comes back in
            // onResult under "TASK_FIND_JOURNEYS". Other modes use RouteByGoogleTask.
            this.progressDialog = ProgressDialog.showProgressDialog(getSupportFragmentManager(), this.progressDialog, "dialogProgress", "dialogProgress", getString(R.string.param_searching_journeys), true, true, null);
            // The tag must match the one onResult and onProgressDialogCancel check; the dialog tag
            // "dialogProgress" must match too.
            this.getTaskFragment().executeTask("TASK_FIND_JOURNEYS", param, null, true, null);
        } else {
            this.progressDialog = ProgressDialog.showProgressDialog(getSupportFragmentManager(), this.progressDialog, "dialogProgress", "dialogProgress", getString(R.string.route_searching), true, true, null);
            // A new task is created for each search, since an AsyncTask can be executed only once.
            routeTask = new RouteByGoogleTask();
            routeTask.execute(null, null, null);
        }
    }

    /**
     * Opens the map picker for the start or destination place; the result comes back to
     * onActivityResult under request code 1001. The last argument says whether the public
     * transport mode is active.
     */
    private void openStopsMap(boolean startRoute, String title, String objectName) {
        StopsMapActivityParam param = new StopsMapActivityParam(
                startRoute,
                false,
                title,
                objectName,
                true,
                (this.transportMode == 0));
        final Intent intent = StopsMapActivity.createIntent(this.globalContext.getAndroidContext(), param);
        startActivityForResult(intent, 1001);
    }

    /**
     * Opens the stop search. For the destination the current from text is passed along, for the
     * start an empty string; the flags let the picker show the place error, and the result comes
     * back under request code 1000.
     */
    private void openStops(boolean startRoute, String placeName, int placeFlags) {
        AcActivityParam param = new AcActivityParam(
                startRoute,
                placeName,
                !startRoute ? this.fromButton.getText().toString() : "",
                placeFlags,
                (this.transportMode == 0));
        final Intent intent = StopsActivity.createIntent(this.globalContext.getAndroidContext(), param);
        startActivityForResult(intent, 1000);
    }

    @Override
    public void onProgressDialogCancel(String tag, Bundle info) {
        // One dialog tag serves both search paths, so a cancel stops whichever search is running.
        if (tag.equals("dialogProgress")) {
            this.taskFragment.cancelTask("TASK_FIND_JOURNEYS", null);
            // The route search by car or on foot shares this dialog.
            if (routeTask != null) {
                routeTask.cancel(true);
            }
        }
    }

    /**
     * Updates the direction and time, redraws the button as the departure or arrival label
     * followed by "now" or the formatted time, and writes only the parts that changed. The clear
     * icon shows only when a concrete time is set.
     */
    private void setSearchTime(boolean isDeparture, DateTime searchDateTime) {
        boolean departureChanged = (this.isDeparture != isDeparture);
        boolean timeChanged = (this.searchDateTime.getMillis() != searchDateTime.getMillis());
        this.isDeparture = isDeparture;
        this.searchDateTime = searchDateTime;
        StringBuilder text = new StringBuilder(getString(isDeparture ? R.string.departure : R.string.arrival)).append(" ");
        if (EqualsUtils.equalsNullSafe(searchDateTime, TimeAndDistanceUtils.zeroSpan)) {
            text.append(getString(R.string.now));
            this.clearSearchTimeIcon.setVisibility(View.GONE);
        } else {
            text.append(com.ralnobex.utils.TimeAndDistanceUtils.formatDateTime(this.searchTimeButton.getContext(), searchDateTime, !isDeparture, false, true, true));
            this.clearSearchTimeIcon.setVisibility(View.VISIBLE);
        }
        this.searchTimeButton.setText(text.toString());
        if (departureChanged) {
            this.preferences.setTransportIsDeparture(isDeparture);
        }
        if (timeChanged) {
            this.preferences.setTransportSearchTimeInMillis(searchDateTime.getMillis());
        }
    }

    @Override
    public void onResult(String tag, final ITaskResult taskResult, Bundle info) {
        // Only the journey search result is handled; the dialog is closed first whatever the
        // outcome.
        if (tag.equals("TASK_FIND_JOURNEYS")) {
            if (this.progressDialog != null) {
                this.progressDialog.dismissAllowingStateLoss();
                this.progressDialog = null;
            }
            if (taskResult.isValidResult()) {
                CrwsConnections.CrwsSearchConnectionsResult result = (CrwsConnections.CrwsSearchConnectionsResult)taskResult;
                // A result of 0 means success: the places become the stored defaults and
                // ResultsActivity opens with the names the search actually used.
                if (result.getSearchInfo().getResult() == 0) {
                    // Save search parameters
                    this.preferences.setTransportFrom(this.fromPlace);
                    this.preferences.setTransportTo(this.toPlace);
                    startActivity(ResultsActivity.createIntent(
                            this.context,
                            result,
                            result.getParam().getFromObject().getName(),
                            result.getParam().getToObject().getName()));
                } else {
                    // Place errors are tried first at stage 0, which may open a picker instead of
                    // showing an error.
                    if (!handlePlaceFlags(0, result.getSearchInfo().getResult())) {
                        String errMsg;
                        int statusCode = result.getSearchInfo().getResult();
                        // The checks go in a fixed order, so with several bits set the first match
                        // wins: 0x12 reports the from/to overlap, not the date range; 0x1000001
                        // reports "not found" in its timeout form.
                        if ((statusCode & 0x10) != 0) {
                            errMsg = getString(R.string.param_err_from_to_overlap);
                        } else if ((statusCode & 2) != 0) {
                            errMsg = getString(R.string.param_err_date_out_of_range);
                        } else if ((statusCode & 1) != 0) {
                            errMsg = ((statusCode & 0x1000000) != 0) ? getString(R.string.param_err_not_found_timeout) : getString(R.string.param_err_not_found_not_timeout);
                        } else if ((statusCode & 0x100) != 0) {
                            errMsg = getString(R.string.param_err_no_stations_found).replace("^d^", getString(R.string.transport_from));
                        } else if ((statusCode & 0x2000) != 0) {
                            errMsg = getString(R.string.param_err_no_stations_found).replace("^d^", getString(R.string.transport_to));
                        } else {
                            errMsg = getString(R.string.err_unknown_error);
                        }
                        a_2.d_2 dialog = a_2.a(this, this.getSupportFragmentManager());
                        dialog.d(R.string.dialog_error);
                        dialog.a(errMsg);
                        dialog.c(R.string.dialog_ok);
                        if (dialog != null) {
                            dialog.c();
                        }
                    }
                }
            }
        }
    }
}
