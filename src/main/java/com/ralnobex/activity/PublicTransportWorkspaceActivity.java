/*
 * Shows live public transport on a map: vehicle and stop markers come from a periodic data feed,
 * and tapping one fetches its details into a bottom sheet. Once the map is ready, the first load
 * draws all markers and starts polling, and each poll clears and redraws every marker. The
 * selected vehicle or stop ID is shared state across these steps: it picks which marker is drawn
 * highlighted and which sheet views are refreshed. restoreSelection() clears it again when the
 * sheet is hidden. Polling stops in onStop and restarts in onStart, and pending requests are
 * cancelled in onDestroy.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.Point;
import com.ralnobex.model.PublicTransportObject;
import com.ralnobex.model.Stop;
import com.ralnobex.model.StopDetailRequest;
import com.ralnobex.model.Vehicle;
import com.ralnobex.model.VehicleDetailRequest;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetStopContent;
import com.ralnobex.view.BottomSheetStopHeader;
import com.ralnobex.view.BottomSheetVehicleContent;
import com.ralnobex.view.BottomSheetVehicleHeader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Map screen that acts as its own map-ready, marker-click and polling listener. At most one of
 * selectedVehicleId and selectedStopId is acted on at a time, and the vehicle ID takes precedence
 * wherever both are checked.
 */
public class PublicTransportWorkspaceActivity extends WorkspaceActivity
    implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnPolylineClickListener,
        WorkspaceActivity.IPollingListener
{
    /**
     * Both this and context hold this same instance, set in onCreate.
     */
    private PublicTransportWorkspaceActivity activity;
    private Context context;

    // data vars
    private DataManager dataManager;
    /**
     * Latest valid feed; it is kept so the zoom-out bounds and restoreSelection() can work from
     * the last known data.
     */
    private PublicTransportObject transportData;
    /**
     * Set when a vehicle marker is tapped and cleared by restoreSelection(); while set, every
     * refresh draws that vehicle highlighted.
     */
    private String selectedVehicleId;
    private String selectedStopId;

    // markers
    private HashMap<Marker, Vehicle> vehicleMarkers;
    /**
     * Maps each live map marker to its model; the marker tag holds the same model, which lets
     * click handling and removeMarkers() work from the marker alone.
     */
    private HashMap<Marker, Stop> stopMarkers;

    // sheet elements
    private BottomSheetVehicleHeader vehicleHeader;
    /**
     * Sheet views are inflated once in onCreate and reused; setupData() refreshes them on every
     * detail load and every poll.
     */
    private BottomSheetVehicleContent vehicleContent;
    private BottomSheetStopHeader stopHeader;
    private BottomSheetStopContent stopContent;

    /**
     * Created in onCreate on the main thread, so every delayed UI step runs on that thread.
     */
    private Handler handler;

    // utils

    private void restoreSelection()
    {
        // Without a map there are no markers to swap, so the selection is left as it is. Otherwise
        // the highlighted marker is replaced by a plain one built from transportData. If the item
        // is no longer in the feed, it simply disappears until the next poll.
        if (getMap() != null) {
            removeMarkers(selectedVehicleId, selectedStopId);

            if (selectedVehicleId != null) {
                if (transportData != null && transportData.getVehicles() != null) {
                    for (Vehicle item : transportData.getVehicles()) {
                        if (item.getVehicleId().equals(selectedVehicleId)) {
                            addVehicleMarker(item, false);
                        }
                    }
                }
            } else if (selectedStopId != null) {
                if (transportData != null && transportData.getStops() != null) {
                    for (Stop item : transportData.getStops()) {
                        if (item.getStopId().equals(selectedStopId)) {
                            addStopMarker(item, false);
                        }
                    }
                }
            }

            // Both IDs are cleared together, so the next poll draws nothing highlighted.
            selectedVehicleId = null;
            selectedStopId = null;
        }
    }

    private void fadeStopMarkers()
    {
        // Every stop marker is set to z-index 0, so any marker with a higher z-index draws above
        // the stops.
        for (Marker marker: stopMarkers.keySet()) {
            marker.setZIndex(0.0f);
        }
    }

    private void showStopSheet()
    {
        // The current sheet is hidden first; 200 ms later the stop views are shown under workspace
        // id 104, the sheet is reset, and the hide listener is scheduled again.
        hideBottomSheet();

        handler.postDelayed(() -> {
            showContent(stopHeader, stopContent, 104, null);
            resetBottomSheet();
            scheduleBottomSheetListener(sheetChangeListener);
            setCollapsible(true);
        }, 200L);
    }

    private void showVehicleSheet()
    {
        // Same sequence as showStopSheet(), but with the vehicle views and workspace id 101, the
        // id that showVehicleDetails() and the sheet listener compare against.
        hideBottomSheet();

        handler.postDelayed(() -> {
            showContent(vehicleHeader, vehicleContent, 101, null);
            resetBottomSheet();
            scheduleBottomSheetListener(sheetChangeListener);
            setCollapsible(true);
        }, 200L);
    }

    private void loadVehicleDetail(String vehicleId)
    {
        // Offline, no request is made and an error dialog is shown; the marker stays selected.
        if (Utils.isNetworkAvailable(context)) {
            getSwipeRefreshLayout().setRefreshing(true);

            // download data
            dataManager.loadVehicleDetail(
                    new VehicleDetailRequest(vehicleId),
                    (vehicle, isCached, fromError) -> {
                        // The reply may arrive after the screen is closing, so the UI is touched
                        // only while it is not finishing. A null vehicle falls through to the
                        // error branch of showVehicleDetails().
                        if (!isFinishing()) {
                            getSwipeRefreshLayout().setRefreshing(false);
                            showVehicleDetails(vehicle);
                        }
                    });
        } else {
            showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), -1);
        }
    }

    private void loadStopDetail(String stopId)
    {
        if (Utils.isNetworkAvailable(context)) {
            getSwipeRefreshLayout().setRefreshing(true);

            // download data
            dataManager.loadStopDetail(
                    new StopDetailRequest(stopId),
                    (stop, isCached, fromError) -> {
                        // Same guard as the vehicle detail; a null stop ends in the error dialog
                        // in showStopDetails().
                        if (!isFinishing()) {
                            getSwipeRefreshLayout().setRefreshing(false);
                            showStopDetails(stop);
                        }
                    });
        } else {
            showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), -1);
        }
    }

    private void moveCameraTo(double latitude, double longitude)
    {
        // Invalid coordinates are ignored; valid ones re-centre the camera after 200 ms, once the
        // sheet swap has been posted.
        if (Utils.isValidLocation(latitude, longitude)) {
            handler.postDelayed(() -> setCameraTarget(new LatLng(latitude, longitude)), 200L);
        }
    }

    private void loadData(boolean isTimerCallback)
    {
        // Timer callbacks run silently: no spinner, and no dialog when offline. Only a
        // user-triggered load reports a missing connection.
        if (Utils.isNetworkAvailable(context)) {
            if (!isTimerCallback) {
                getSwipeRefreshLayout().setRefreshing(true);
            }

            // download data
            dataManager.loadPublicTransport(
                isTimerCallback,
                (ptData, fromCache, fromError) -> {
                    // The reply is dropped once the activity is finishing, so a late poll cannot
                    // redraw a closing screen.
                    if (!isFinishing()) {
                        applyData(ptData, isTimerCallback);
                    }
                });
        } else if (!isTimerCallback) {
            getSwipeRefreshLayout().setRefreshing(false);
            showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
        }
    }

    private void applyData(PublicTransportObject transportObject, boolean isTimerCallback)
    {
        // Only a non-null, valid feed replaces the markers; otherwise the old markers and
        // transportData stay untouched.
        if (transportObject != null && transportObject.isValid()) {
            // On a poll every marker is removed from the map before both maps are cleared;
            // clearing the maps alone would leave stale markers on screen. The first load instead
            // registers this activity as the polling listener and starts polling, so polling
            // begins only after a valid feed has arrived.
            if (isTimerCallback) {
                // remove old markers before adding the refreshed ones
                for (Marker marker : vehicleMarkers.keySet()) {
                    marker.remove();
                }
                for (Marker marker : stopMarkers.keySet()) {
                    marker.remove();
                }

                vehicleMarkers.clear();
                stopMarkers.clear();
            } else {
                setPollingListener(activity);
                startPolling();
            }

            // set new data
            transportData = transportObject;

            // The selected item is redrawn highlighted and its sheet views are refreshed with the
            // new data. For example, with selectedVehicleId "A", vehicle "A" gets a highlighted
            // marker and updated sheet views, and every other vehicle gets a plain marker.
            for (Vehicle vehicle: transportObject.getVehicles()) {
                if (!TextUtils.isEmpty(vehicle.getVehicleId()) && vehicle.getVehicleId().equals(selectedVehicleId)) {
                    addVehicleMarker(vehicle, true);
                    vehicleHeader.setupData(vehicle);
                    vehicleContent.setupData(vehicle);
                } else {
                    addVehicleMarker(vehicle, false);
                }
            }

            // Same pass for stops against selectedStopId; empty IDs never match a selection.
            for (Stop stop: transportObject.getStops()) {
                if (!TextUtils.isEmpty(stop.getStopId()) && stop.getStopId().equals(selectedStopId)) {
                    addStopMarker(stop, true);
                    stopHeader.setupData(stop);
                    stopContent.setupData(stop);
                } else {
                    addStopMarker(stop, false);
                }
            }

            // apply changes to markers
            fadeStopMarkers();
        } else {
            if (!isTimerCallback) {
                showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_line_data_found), 90);
            }
        }

        // After a user-triggered load, whether it succeeded or not, the spinner stops 400 ms later
        // and the zoom-out button is clicked. That fits the camera to the data, or centres it at
        // zoom 11 when no bounds can be computed.
        if (!isTimerCallback) {
            handler.postDelayed(() -> {
                getSwipeRefreshLayout().setRefreshing(false);

                // fit the map to the data
                getZoomOutButton().performClick();
            }, 400L);
        }
    }

    /*
        Remove markers for vehicle or stop ID
     */
    private void removeMarkers(String vehicleId, String stopId)
    {
        // The vehicle ID wins when both are given, so only one kind of marker is removed per call.
        // Every marker whose tag carries the ID is removed, through the iterator so that the map
        // is not modified during the loop.
        if (vehicleId != null) {
            for (Iterator<Marker> iterator = vehicleMarkers.keySet().iterator(); iterator.hasNext();) {
                Marker marker = iterator.next();
                if (marker.getTag() != null && vehicleId.equals(((Vehicle)marker.getTag()).getVehicleId())) {
                    marker.remove();
                    iterator.remove();
                }
            }
        } else if (stopId != null) {
            // Stop branch, used only when no vehicle ID is passed; the tag is cast to Stop, which
            // holds because only addStopMarker() fills stopMarkers.
            for (Iterator<Marker> iterator = stopMarkers.keySet().iterator(); iterator.hasNext();) {
                Marker marker = iterator.next();
                if (marker.getTag() != null && stopId.equals(((Stop)marker.getTag()).getStopId())) {
                    marker.remove();
                    iterator.remove();
                }
            }
        }
    }

    private VectorDrawableCompat vehicleIcon(String vehicleType)
    {
        // A resource id of -1 means the vehicle type has no icon. The method then returns null,
        // and addVehicleMarker() skips that vehicle entirely.
        int resId = Vehicle.getMarkerIcon(vehicleType);
        return (resId != -1) ? VectorDrawableCompat.create(getResources(), resId, null) : null;
    }

    private VectorDrawableCompat createDotIcon(int colorRes)
    {
        // Returns null if the drawable cannot be created; otherwise the dot is tinted with the
        // resolved colour resource.
        VectorDrawableCompat icon = VectorDrawableCompat.create(getResources(), R.drawable.marker_dot, null);

        if (icon != null) {
            icon.setTint(ContextCompat.getColor(context, colorRes));
        }

        return icon;
    }

    private void addVehicleMarker(Vehicle vehicle, boolean highlighted)
    {
        // Vehicles without a valid position or without an icon for their type get no marker and
        // cannot be selected.
        if (vehicle != null && vehicle.getPosition() != null && Utils.isValidLocation(vehicle.getPosition().getLatitude(), vehicle.getPosition().getLongitude())) {
            VectorDrawableCompat icon = vehicleIcon(vehicle.getVehicleType());

            if (icon != null) {
                // The colour derived from the vehicle's deviation fills two of the four colour
                // slots and white fills the other two. The bearing is passed as the final property
                // value.
                int delayColor = AppUtils.getDelayColor(vehicle.getDeviation());
                MarkerOptions markerOptions = createMarkerOptions(
                    new MarkerOptionsProperty(
                        icon,
                        null,
                        new LatLng(vehicle.getPosition().getLatitude(), vehicle.getPosition().getLongitude()),
                        R.color.colorAppWhite,
                        delayColor,
                        R.color.colorAppWhite,
                        delayColor,
                        highlighted,
                        getResources().getDimension(R.dimen.marker_oval_side_padding_mid),
                        vehicle.getBearing()),
                    false);
                // The title carries the vehicle ID, and the tag carries the model used by
                // onMarkerClick() and removeMarkers().
                markerOptions.title(vehicle.getVehicleId());

                // getMap() must be non-null here; callers reach this only after onMapReady has
                // run.
                Marker marker = getMap().addMarker(markerOptions);
                marker.setTag(vehicle);
                vehicleMarkers.put(marker, vehicle);
            }
        }
    }

    private void addStopMarker(Stop stop, boolean highlighted)
    {
        // Stops without a valid location get no marker; the dot takes the stop's colour resource.
        if (stop != null && stop.getLocation() != null && Utils.isValidLocation(stop.getLocation().getLatitude(), stop.getLocation().getLongitude())) {
            VectorDrawableCompat icon = createDotIcon(stop.getColorResource());

            if (icon != null) {
                icon.setTint(ContextCompat.getColor(context, stop.getColorResource()));

                // Fixed black and white colours are used and the final value is -1, where the
                // vehicle marker passes its bearing.
                MarkerOptions markerOptions = createMarkerOptions(
                    new MarkerOptionsProperty(
                        icon,
                        null,
                        new LatLng(stop.getLocation().getLatitude(), stop.getLocation().getLongitude()),
                        R.color.colorAppWhite,
                        R.color.colorAppBlack,
                        R.color.colorAppBlack,
                        R.color.colorAppWhite,
                        highlighted,
                        getResources().getDimension(R.dimen.marker_background_padding),
                        -1),
                    false);
                markerOptions.title(stop.getStopId());

                Marker marker = getMap().addMarker(markerOptions);
                marker.setTag(stop);
                stopMarkers.put(marker, stop);
            }
        }
    }

    /**
     * Applies a vehicle detail reply: it swaps the plain marker for a highlighted one, copies the
     * fresh data into the feed copy, fills the sheet and centres the camera.
     */
    private void showVehicleDetails(Vehicle vehicle)
    {
        if (vehicle != null) {
            // The null checks re-inflate the views only if they are missing; onCreate normally
            // creates them already.
            if (vehicleHeader == null) {
                vehicleHeader = (BottomSheetVehicleHeader) getInflater().inflate(R.layout.layout_bts_vehicle_header, null);
            }
            if (vehicleContent == null) {
                vehicleContent = (BottomSheetVehicleContent) getInflater().inflate(R.layout.layout_bts_vehicle_content, null);
            }

            // remove old marker
            removeMarkers(selectedVehicleId, selectedStopId);

            // add new marker
            addVehicleMarker(vehicle, true);

            // update source data
            if (transportData != null && transportData.getVehicles() != null) {
                // The detail data is merged into the matching feed entry, so later
                // restoreSelection() and zoom-out work from the fresh position.
                for (Vehicle item : transportData.getVehicles()) {
                    if (item.getVehicleId().equals(vehicle.getVehicleId())) {
                        item.updateFrom(vehicle);
                        break;
                    }
                }
            }

            vehicleHeader.setupData(vehicle);
            vehicleHeader.setupCallbacks(this::hideBottomSheet);
            vehicleContent.setupData(vehicle);

            // If the vehicle sheet (101) is already the current workspace, only its peek height is
            // re-evaluated, after re-opening the sheet if it was hidden. Any other workspace goes
            // through the full hide-and-show swap.
            if (getWorkspaceId() == 101) {
                if (getBottomSheetState() == BS_STATE_HIDDEN) {
                    resetBottomSheet();
                }

                evaluatePeekHeight(vehicleHeader);
            } else {
                showVehicleSheet();
            }

            // move center of map to vehicle location
            Point location = vehicle.getPosition();

            if (location != null) {
                moveCameraTo(location.getLatitude(), location.getLongitude());
            }
        } else {
            // A null detail, for example from a failed request, shows the no-connection error
            // dialog.
            showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), -1);
        }
    }

    /**
     * Stop counterpart of showVehicleDetails(): it highlights the stop, fills the stop sheet, and
     * swaps or updates the sheet depending on whether workspace 104 is current.
     */
    private void showStopDetails(Stop stop)
    {
        if (stop != null) {
            if (stopHeader == null) {
                stopHeader = (BottomSheetStopHeader) getInflater().inflate(R.layout.layout_bts_stop_header, null);
            }
            if (stopContent == null) {
                stopContent = (BottomSheetStopContent) getInflater().inflate(R.layout.layout_bts_stop_content, null);
            }

            // remove old marker
            removeMarkers(selectedVehicleId, selectedStopId);

            // add new marker
            addStopMarker(stop, true);

            stopHeader.setupData(stop);
            stopHeader.setupCallbacks(this::hideBottomSheet);
            stopContent.setupData(stop);

            // The stop sheet is updated in place only when workspace 104 is already current;
            // otherwise it is swapped in through showStopSheet().
            if (getWorkspaceId() == 104) {
                if (getBottomSheetState() == BS_STATE_HIDDEN) {
                    resetBottomSheet();
                }

                evaluatePeekHeight(stopHeader);
            } else {
                showStopSheet();
            }

            // move center of map to stop location
            Point location = stop.getLocation();

            if (location != null) {
                moveCameraTo(location.getLatitude(), location.getLongitude());
            }
        } else {
            showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), -1);
        }
    }

    // listeners

    @Override
    public void onPoll()
    {
        // Polls run as timer callbacks, so they never show a spinner or a dialog.
        if (!isFinishing()) {
            loadData(true);
        }
    }

    /**
     * Hiding either detail sheet (101 or 104) removes the highlight and clears the selection;
     * other workspaces and other states are ignored.
     */
    private IWorkspaceBottomSheetChangeListener sheetChangeListener =
        (workspaceId, newState) -> {
            if ((workspaceId == 101 || workspaceId == 104) && newState == BS_STATE_HIDDEN) {
                restoreSelection();
            }
        };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before addMapLayout() and the toolbar setup, which work on views
        // inside it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_public_transport_workspace);
        addMapLayout(true);

        setRefreshColors(R.color.colorAppBusLines, R.color.colorAppBusLines);

        // initialize vars
        context = this;
        activity = this;
        // Every field read by the callbacks below is initialised here, before getMapAsync() can
        // trigger onMapReady.
        handler = new Handler();
        dataManager = DataManager.getInstance();
        vehicleMarkers = new HashMap<>();
        stopMarkers = new HashMap<>();

        dataManager = DataManager.getInstance();
        getResources().getDimension(R.dimen.marker_oval_side_padding);

        vehicleHeader = (BottomSheetVehicleHeader) getInflater().inflate(R.layout.layout_bts_vehicle_header, null);
        vehicleContent = (BottomSheetVehicleContent) getInflater().inflate(R.layout.layout_bts_vehicle_content, null);
        stopHeader = (BottomSheetStopHeader) getInflater().inflate(R.layout.layout_bts_stop_header, null);
        stopContent = (BottomSheetStopContent) getInflater().inflate(R.layout.layout_bts_stop_content, null);

        setupToolbar(
            R.drawable.ic_back_icon_black,
            true,
            R.drawable.ic_workspace_tile_publictransport,
            getString(R.string.title_public_transport),
            R.color.colorAppBlack,
            -1,
            true,
            R.drawable.ic_workspace_btn_center_black,
            true,
            R.drawable.ic_workspace_btn_zoomout_black,
            true,
            new IWorkspaceToolbarClickListener() {
                @Override
                public void onInfoClick() {}

                @Override
                public void onMyLocationClick()
                {
                    // The selection is cleared before the camera moves to the user's location at
                    // zoom 17.
                    restoreSelection();

                    moveToCurrentLocation(17.0f);
                }

                @Override
                public void onZoomOutClick()
                {
                    // Clears the selection, then fits the camera to all vehicles and stops with a
                    // padding of 20. If there is no data or no valid location, it centres at zoom
                    // 11 instead.
                    restoreSelection();

                    if (getMap() != null) {
                        LatLngBounds bounds = transportData != null
                                ? computeBounds(
                                        transportData.getVehicles(),
                                        transportData.getStops())
                                : null;

                        if (bounds != null) {
                            zoomToBounds(bounds, 20);
                        } else {
                            zoomToCenter(11.0f);
                        }
                    }
                }
            });

        // initialize map
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        // Map setup continues asynchronously in onMapReady(), which is where the first data load
        // starts.
        mapFragment.getMapAsync(activity);
    }

    @Override
    protected void onDestroy()
    {
        // Pending feed and detail requests are cancelled so that no callbacks arrive after
        // destruction.
        if (dataManager != null) {
            dataManager.cancelPublicTransport();
            dataManager.cancelVehicleDetail();
            dataManager.cancelStopDetail();
        }

        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Polling resumes only if the feed loader reports it is still running; before the first
        // valid load there is nothing to resume.
        if (dataManager != null && dataManager.isPublicTransportRunning()) {
            startPolling();
        }
    }

    @Override
    public void onStop()
    {
        // Polling is stopped while the screen is not visible and resumed by onStart.
        stopPolling();

        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap map)
    {
        super.onMapReady(map);

        // map styling
        try {
            // If the style resource cannot be found, the error is logged and the map keeps its
            // default style.
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
        } catch (Resources.NotFoundException e) {
            timber.log.Timber.e(e);
        }

        // initialize map callbacks
        getMap().setOnMarkerClickListener(activity);

        // download data
        loadData(false);
    }

    /**
     * Returns null when no vehicle or stop has a valid location; the flag prevents calling build()
     * on an empty builder, which would throw. For example, a single valid vehicle and no stops
     * yields bounds that span just that one point.
     */
    private LatLngBounds computeBounds(List<Vehicle> vehicles, List<Stop> stops)
    {
        LatLngBounds bounds = null;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean computingBounds = false;

        if (vehicles != null && vehicles.size() > 0) {
            for (Vehicle vehicle : vehicles) {
                if (vehicle.getPosition() != null &&
                        Utils.isValidLocation(vehicle.getPosition().getLatitude(), vehicle.getPosition().getLongitude())) {
                    builder.include(new LatLng(vehicle.getPosition().getLatitude(), vehicle.getPosition().getLongitude()));
                    computingBounds = true;
                }
            }
        }

        if (stops != null && stops.size() > 0) {
            for (Stop stop : stops) {
                if (stop.getLocation() != null &&
                        Utils.isValidLocation(stop.getLocation().getLatitude(), stop.getLocation().getLongitude())) {
                    builder.include(new LatLng(stop.getLocation().getLatitude(), stop.getLocation().getLongitude()));
                    computingBounds = true;
                }
            }
        }

        if (computingBounds) {
            bounds = builder.build();
        }

        return bounds;
    }

    @Override
    public void onPolylineClick(com.google.android.gms.maps.model.Polyline mapObject)
    {
    }

    /**
     * Always returns true, so the map never runs its default marker-click behaviour (info window
     * and camera move).
     */
    @Override
    public boolean onMarkerClick(Marker marker)
    {
        // check if already selected
        if (selectedVehicleId != null && marker.getTag() instanceof Vehicle) {
            if (selectedVehicleId.equals(((Vehicle) marker.getTag()).getVehicleId())) {
                return true;
            }
        } else if (selectedStopId != null && marker.getTag() instanceof Stop) {
            if (selectedStopId.equals(((Stop) marker.getTag()).getStopId())) {
                return true;
            }
        }

        // Any previous selection is restored first, so its highlight is removed before a new ID is
        // stored.
        if (selectedStopId != null || selectedVehicleId != null) {
            restoreSelection();
        }

        // remove old sheet listeners
        clearBottomSheetListeners();
        hideBottomSheet();

        scheduleBottomSheetListener(sheetChangeListener);

        // Only the ID is stored now; the highlighted marker and the sheet appear when the detail
        // reply reaches showVehicleDetails() or showStopDetails().
        if (marker.getTag() instanceof Vehicle) {
            selectedVehicleId = ((Vehicle) marker.getTag()).getVehicleId();
            loadVehicleDetail(selectedVehicleId);
        } else if (marker.getTag() instanceof Stop) {
            selectedStopId = ((Stop)marker.getTag()).getStopId();
            loadStopDetail(selectedStopId);
        }

        return true;
    }
}
