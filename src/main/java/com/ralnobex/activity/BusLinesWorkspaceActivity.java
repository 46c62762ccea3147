/*
 * Shows one bus line on a map with its route, stops and live buses. After the map is ready,
 * refreshBuses loads all lines, applyLinesData picks the saved line name (or the first line), and
 * drawLine clears the map and requests the route (stop markers and polylines) and the buses
 * (markers). Bus markers live in busMarkers keyed by marker; selection replaces a marker with a
 * newly added selected one that inherits its bus entry. The bottom sheet switches between line
 * content (100), marker details (101) and legend (104), each switch deferred through the handler.
 * Polling, armed once lines load, reloads the selected line's buses until onStop, which also saves
 * the line name.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.common.collect.ImmutableList;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralnobex.api.DataManager;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.common.SharedPreferencesManager;
import com.ralnobex.model.Bus;
import com.ralnobex.model.BusLine;
import com.ralnobex.model.BusLinesObject;
import com.ralnobex.public_transport.crws.CrwsTrains;
import com.ralnobex.public_transport.lib.location.LocPoint;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.public_transport.style.MapPinCache;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetBusLinesHeader;
import com.ralnobex.view.BottomSheetBusLinesWorkspaceContent;
import com.ralnobex.view.BottomSheetBusLinesWorkspaceHeader;

import com.ralnobex.utils.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class BusLinesWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, WorkspaceActivity.IPollingListener {

    private Context context;
    private BusLinesWorkspaceActivity activity;
    private Handler handler;
    private DataManager dataManager;
    private GlobalContext globalContext;
    private SharedPreferencesManager preferencesManager;

    // Sources
    private MapPinCache mapPinCache;

    // Data
    private String selectedLineName;
    private BusLine selectedLine;
    private BusLinesObject busLinesData;
    private Marker selectedMarker; // Default is null

    private ArrayList<Marker> stopMarkers; // Default is null
    private HashMap<Marker, Bus> busMarkers;
    private ArrayList<Polyline> linePolylines;

    // Views
    private BottomSheetBusLinesWorkspaceHeader workspaceHeader;
    private BottomSheetBusLinesWorkspaceContent workspaceContent;
    private BottomSheetBusLinesHeader markerHeader;
    private LinearLayout legendHeader;
    private ImageView transitionImage;

    // Events
    private IWorkspaceBottomSheetChangeListener bottomSheetListener = new IWorkspaceBottomSheetChangeListener() {
        @Override
        public void onStateChanged(int contentState, int sheetState) {
            // When the marker details (101) or legend (104) sheet is hidden, the line content
            // comes back; on the line content (100) a hidden sheet is collapsed instead, and the
            // header shows only the lines title unless the sheet is visible.
            if (contentState == 101) {
                if (sheetState == BS_STATE_HIDDEN) {
                    showLineContent();
                }
            } else if (contentState == 104) {
                if (sheetState == BS_STATE_HIDDEN) {
                    showLineContent();
                }
            } else if (contentState == 100) {
                if (sheetState == BS_STATE_HIDDEN) {
                    collapseBottomSheet();
                }
                if (sheetState != BS_STATE_VISIBLE) {
                    workspaceHeader.setHeaderTextJustLinesTitle(true);
                } else {
                    workspaceHeader.setHeaderTextJustLinesTitle(false);
                }
            }
        }
    };

    /**
     * Does nothing before the map exists or with no selection. If the selected marker still maps
     * to a bus, a new unselected marker is added and takes over that bus entry before the selected
     * one is removed; either way selectedMarker ends null.
     */
    private void clearSelectedMarker() {
        if (selectedMarker == null || getMap() == null) return;

        if (isMarkerInMap(selectedMarker, busMarkers)) {
            MarkerOptions unselectedOptions = createBusMarkerOptions(busMarkers.get(selectedMarker), false);
            // The arguments run left to right, so the new marker is added before remove returns
            // the bus, moving the entry to the new key in one put.
            busMarkers.put(getMap().addMarker(unselectedOptions), busMarkers.remove(selectedMarker));
        }
        selectedMarker.remove();
        selectedMarker = null;
    }

    /**
     * Loads every line through DataManager; the result is applied only while the activity is not
     * finishing. Without network the spinner is stopped and the no-connection dialog shown
     * instead.
     */
    private void refreshBuses() {
        if (Utils.isNetworkAvailable(context)) {
            getSwipeRefreshLayout().setRefreshing(true);
            dataManager.loadBusLines(false, (object, isCancelled, isSuccess) -> {
                if (!isFinishing()) {
                    applyLinesData(object);
                }
            });
        } else {
            getSwipeRefreshLayout().setRefreshing(false);
            showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection),
                    89);
        }
    }

    private void setupBottomSheet() {
        showContent(workspaceHeader, workspaceContent, 100, bottomSheetListener);
    }

    /**
     * Given to the marker header so its callback returns the sheet to the line content.
     */
    BottomSheetBusLinesHeader.IBottomSheetCallbacks markerCallbacks = () -> showLineContent();

    private void traverseBusMarkers() {
        for (Marker m : busMarkers.keySet()) {
        }
    }

    /**
     * Hides the sheet first and swaps in the legend header 200 ms later, clearing the selected
     * marker at that point; the listener is attached again after the swap.
     */
    private void showLinesLegend() {
        setCollapsible(true);
        hideBottomSheet();
        handler.postDelayed(() -> {
            transitionImage.setVisibility(View.GONE);
            clearSelectedMarker();
            showContent(legendHeader, null, 104, null);
            resetBottomSheet();
            // Set callbacks
            scheduleBottomSheetListener(bottomSheetListener);
        }, 200);
    }

    /**
     * Same pattern as the legend, but window touches are blocked from the start until the delayed
     * swap has finished.
     */
    private void showMarkerDetails() {
        setCollapsible(true);
        hideBottomSheet();
        setTouchEnabled(false);
        handler.postDelayed(() -> {
            transitionImage.setVisibility(View.GONE);
            showContent(markerHeader, null, 101, null);
            resetBottomSheet();
            // Set callbacks
            scheduleBottomSheetListener(bottomSheetListener);
            setTouchEnabled(true);
        }, 200);
    }

    /**
     * The sheet is collapsed rather than hidden, both before and after the content swap, and the
     * header is refilled from selectedLine, the line applyLine last stored.
     */
    private void showLineContent() {
        setCollapsible(false);
        setTouchEnabled(false);
        handler.postDelayed(() -> {
            collapseBottomSheet();
            transitionImage.setVisibility(View.GONE);
            clearSelectedMarker();
            showContent(workspaceHeader, workspaceContent, 100, null);
            workspaceHeader.setupData(selectedLine);
            collapseBottomSheet();
            scheduleBottomSheetListener(bottomSheetListener);
            setTouchEnabled(true);
        }, 200);
    }

    private void fitMapToBuses() {
        if (getMap() == null || selectedLine == null || selectedLine.getBuses() == null) return;
        // With no buses the camera falls back to zoomToCenter even when stops are drawn. Stops
        // only join the bounds alongside buses; with no valid position at all it falls back too.
        if (selectedLine.getBuses().size() > 0) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            boolean included = false;
            for (Bus bus : selectedLine.getBuses()) {
                if (Utils.isValidLocation(bus.getLatitude(), bus.getLongitude())) {
                    boundsBuilder.include(new LatLng(bus.getLatitude(), bus.getLongitude()));
                    included = true;
                }
            }
            for (Marker marker : stopMarkers) {
                boundsBuilder.include(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude));
                included = true;
            }
            if (included) {
                zoomToBounds(boundsBuilder.build(), 20);
            } else {
                zoomToCenter(11.0F);
            }
        } else {
            zoomToCenter(11.0F);
        }
    }

    private MarkerOptions createStopMarkerOptions(LatLng latLng) {
        // Stop pins come from the shared MapPinCache with fixed arguments; only the position
        // differs per stop.
        MarkerOptions opt = mapPinCache.getMarkerOptions(0, 0, 0);
        return opt.position(latLng);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and callbacks are all set up before getMapAsync, because onMapReady starts loading
        // and its results use workspaceHeader, workspaceContent and the marker collections.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bus_lines_workspace);
        addMapLayout(true);

        setRefreshColors(R.color.colorAppBusLines, R.color.colorAppBusLines);

        // Manager
        context = BusLinesWorkspaceActivity.this;
        activity = this;
        globalContext = GlobalContext.getInstance();
        preferencesManager = new SharedPreferencesManager(context);
        handler = new Handler();

        // Data
        busMarkers = new HashMap<>();
        // If this is null, findLineByName later picks the first line.
        selectedLineName = preferencesManager.getLastSelectedBusLine();
        stopMarkers = new ArrayList<>();
        linePolylines = new ArrayList<>();

        // Sources
        mapPinCache = globalContext.getMapPinCache();
        dataManager = DataManager.getInstance();

        // Set up header views
        transitionImage = getBottomSheetLayout().findViewById(R.id.iv_lines_transition);
        getContentScrollView().setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int x, int y, int oX, int oY) {
                // The transition image shows only over the line content, while the sheet is at 202
                // and the content is scrolled below its top.
                if (getWorkspaceId() == 100 && getBottomSheetState() == BS_STATE_FULLY_EXPANDED) {
                    if (y > 0) {
                        transitionImage.setVisibility(View.VISIBLE);
                    } else {
                        transitionImage.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Set up View instances
        workspaceHeader = (BottomSheetBusLinesWorkspaceHeader) getInflater().inflate(
                R.layout.layout_bts_bus_lines_workspace_header, null);
        workspaceContent = (BottomSheetBusLinesWorkspaceContent) getInflater().inflate(
                R.layout.layout_bts_bus_lines_workspace_content, null);
        markerHeader = (BottomSheetBusLinesHeader) getInflater().inflate(R.layout.layout_bts_bus_lines_marker_header, null);
        legendHeader = (LinearLayout) getInflater().inflate(R.layout.layout_bts_bus_lines_legend_header, null);

        // Set up view instance callbacks
        workspaceContent.setupCallbacks((line) -> {
            // Picking a line collapses the sheet and updates selectedLine and selectedLineName at
            // once, then after 600 ms refills the header and ovals, removes the bus markers and
            // redraws.
            collapseBottomSheet();
            selectedLine = line; // Set new selected line
            selectedLineName = line.getName();
            getSwipeRefreshLayout().setRefreshing(true);
            // selectedLine is read when this block runs, so two picks within 600 ms make both runs
            // fill the header with the later line while each still draws its own captured line.
            handler.postDelayed(() -> {
                // Setup content
                workspaceHeader.setupData(selectedLine);
                workspaceContent.populateOvals(busLinesData, selectedLine);
                // Draw line and clear map
                for (Marker marker : busMarkers.keySet()) {
                    marker.remove();
                }
                busMarkers.clear();
                drawLine(line);
            }, 600);
        });

        // Set up custom toolbar
        setupToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_buslines,
                getString(R.string.title_bus_lines_long), R.color.colorAppBlack,
                R.drawable.ic_dashboard_icon_info_black, true, R.drawable.ic_workspace_btn_center_black, true,
                R.drawable.ic_workspace_btn_zoomout_black, true, new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onMyLocationClick() {
                        clearSelectedMarker();
                        moveToCurrentLocation(17.0F);
                    }

                    @Override
                    public void onInfoClick() {
                        // The info button toggles: from the legend (104) it returns to line
                        // content, from any other state it opens the legend.
                        if (getWorkspaceId() == 104) {
                            showLineContent();
                        } else {
                            showLinesLegend();
                        }
                    }

                    @Override
                    public void onZoomOutClick() {
                        // Deselects first, then refits the camera to the selected line's buses and
                        // stops.
                        clearSelectedMarker();
                        fitMapToBuses();
                    }
                });

        // Start bottom sheet setup
        setupBottomSheet();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        mapFragment.getMapAsync((OnMapReadyCallback) this);

    }

    @Override
    protected void onDestroy() {
        // Cancels pending line, route and bus loads; the load callbacks also skip their work once
        // isFinishing is true.
        if (dataManager != null) {
            dataManager.cancelBusLines();
            dataManager.cancelCrwsRoute();
            dataManager.cancelBuses();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling restarts here only when dataManager reports isBusLinesRunning; otherwise it
        // starts in applyLinesData once lines have loaded.
        if (dataManager != null && dataManager.isBusLinesRunning()) {
            startPolling();
        }
    }

    @Override
    public void onStop() {
        stopPolling();
        // Only the name is stored; on the next launch findLineByName matches it against freshly
        // loaded lines.
        preferencesManager.setLastSelectedBusLine(selectedLineName);
        super.onStop();
    }

    @Override
    public void onPoll() {
        // Each poll reloads only the buses of the selected line, with forPolling true so an
        // offline poll shows no dialog.
        if (selectedLine != null) loadLine(selectedLine, true);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, BusLinesWorkspaceActivity.class);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes every marker click, so the map's default click behaviour never
        // runs and only bus markers become selected.
        if (busMarkers.containsKey(marker)) {
            selectMarker(marker);
        }
        return true;
    }

    private boolean isMarkerInMap(Marker marker, HashMap<Marker, Bus> markers) {
        // True only when the marker is a key in markers with a non-null bus; the GoogleMap itself
        // is not consulted.
        return !(marker == null || markers == null || markers.get(marker) == null);
    }

    private boolean isSameBus(Bus newBus, Bus currentBus) {
        // Same bus means equal id and equal trip id; null on either side gives false. newBus must
        // have non-null id and trip id, since equals is called on them.
        return !(currentBus == null || newBus == null) && newBus.getId().equals(currentBus.getId())
                && newBus.getTripId().equals(currentBus.getTripId());
    }

    private BusLine findLineByName(BusLinesObject data, String name) {
        // Returns null only when there are no lines. Example: a saved name missing from fresh data
        // falls back to index 0, and applyLinesData then stores that line's name.
        if (data == null || data.getBusLines() == null || data.getBusLines().size() == 0) return null;
        if (name == null) {
            return data.getBusLines().get(0);
        } else {
            for (BusLine line : data.getBusLines()) {
                if (name.equals(line.getName())) {
                    return line;
                }
            }
        }
        return data.getBusLines().get(0); // Nothing found, use first line
    }

    public void selectMarker(Marker marker) {
        // Tapping the already selected marker does nothing. If the old selection no longer maps to
        // a bus, as after a poll rebuilt busMarkers without it, it is only removed and this tap is
        // dropped.
        if (marker == null || marker.equals(selectedMarker)) return;
        if (selectedMarker != null && !isMarkerInMap(selectedMarker, busMarkers)) {
            selectedMarker.remove();
            selectedMarker = null;
            return;
        }
        // If selected marker is in the map
        if (selectedMarker != null) {
            // The old selection is swapped back to an unselected marker that inherits its bus
            // entry; then a selected marker is added for the tapped bus, its entry moved over and
            // the tapped marker removed.
            MarkerOptions unselectedOptions = createBusMarkerOptions(busMarkers.get(selectedMarker), false);
            busMarkers.put(getMap().addMarker(unselectedOptions), busMarkers.remove(selectedMarker));
            selectedMarker.remove();
        }
        MarkerOptions selectedOptions = createBusMarkerOptions(busMarkers.get(marker), true);
        selectedMarker = getMap().addMarker(selectedOptions);
        busMarkers.put(selectedMarker, busMarkers.remove(marker));
        marker.remove();

        Bus bus = busMarkers.get(selectedMarker);
        markerHeader.setupData(bus);
        markerHeader.setupCallbacks(markerCallbacks);
        // Already on marker details (101): the header is refilled and the sheet reset in place;
        // otherwise the delayed transition to details runs.
        if (getWorkspaceId() == 101) {
            evaluatePeekHeight(markerHeader);
            resetBottomSheet();
        } else {
            showMarkerDetails();
        }
    }

    private void applyLinesData(BusLinesObject data) {
        if (data == null) {
            showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg),
                    89);
            getSwipeRefreshLayout().setRefreshing(false);
        } else {
            // Polling is armed only after lines have loaded. The chosen line's name is written
            // back so a fallback to the first line is remembered; selectedLine itself is set
            // later, when applyLine receives the buses.
            setPollingListener(activity);
            setPollingInterval(10000L);
            startPolling();
            this.busLinesData = data;
            BusLine line = findLineByName(busLinesData, selectedLineName);
            if (line != null) {
                selectedLineName = line.getName();
                drawLine(line);
                workspaceHeader.setupData(line);
                workspaceContent.populateOvals(busLinesData, line);
            } else {
                showMessageDialog(getString(R.string.dialog_no_data_title),
                        getString(R.string.dialog_no_line_data_found), 90);
                getSwipeRefreshLayout().setRefreshing(false);
            }
        }
    }

    /*
     * Called when the map is loaded to start the loading process
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        try {
            // A missing style resource is logged and the default map style stays.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
        } catch (Resources.NotFoundException e) {
            ErrorLogger.logException(e);
        }

        // Loading starts only here, once the map can take markers.
        getMap().setOnMarkerClickListener(this);

        refreshBuses();
    }

    private MarkerOptions createBusMarkerOptions(Bus bus, boolean isShowingSelected) {
        int bg;
        int textColor;
        int delaySeconds = bus.getDelaySeconds();
        // Truncating division picks the colour band: up to 659 s is green, 660 to 1559 s yellow,
        // 1560 to 2759 s orange, 2760 s and above red; any negative delay is green.
        int delayMinutes = delaySeconds / 60; // Integer division

        if (delayMinutes <= 10) {
            bg = R.color.colorAppBusLinesGreen; // green color
        } else if (delayMinutes <= 25) {
            bg = R.color.colorAppBusLinesYellow; // yellow color
        } else if (delayMinutes <= 45) {
            bg = R.color.colorAppBusLinesOrange; // orange color
        } else {
            bg = R.color.colorAppBusLinesRed; // red color
        }
        textColor = R.color.colorAppWhite;
        float padding = getResources().getDimension(R.dimen.marker_oval_side_padding);
        MarkerOptionsProperty property = new MarkerOptionsProperty(null, bus.getId(),
                new LatLng(bus.getLatitude(), bus.getLongitude()),
                textColor, R.color.colorAppBusLines, R.color.colorAppWhite, bg, isShowingSelected, padding,
                bus.getBearing());
        return createMarkerOptions(property, false);
    }

    private void setTouchEnabled(boolean enabled) {
        // FLAG_NOT_TOUCHABLE makes the whole window ignore touches; both transitions that set it
        // clear it again inside their delayed block.
        if (enabled) {
            // Clear flag
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            // Set flag
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    private void addStopMarker(LatLng pos) {
        MarkerOptions opt = createStopMarkerOptions(pos);
        Marker marker = getMap().addMarker(opt);
        stopMarkers.add(marker);
    }

    private void drawTrainRoutes(ArrayList<CrwsTrains.CrwsTrainDataInfo> trains) {
        if (getMap() == null) return;
        // Each route with coordinates becomes its own polyline with a stop marker at its first
        // point. Example: routes [A,B,C] and [C,D] give polylines A to C and C to D and stops at
        // A, C and D.
        for (CrwsTrains.CrwsTrainDataInfo train : trains) {
            if (train.getRoutes() != null) {
                // lastPoint carries across routes, so only the final point of the whole train gets the
                // closing stop.
                LocPoint lastPoint = null;
                for (int i = 0; i < train.getRoutes().size(); i++) {
                    ImmutableList<LocPoint> points = train.getRoutes().get(i).getCoords();
                    if (points != null) {
                        float width = ViewUtils.dpToPx(this, 4.0F);
                        int lineColor = ContextCompat.getColor(context, R.color.colorAppBusLines);
                        PolylineOptions polylineOptions = new PolylineOptions();
                        polylineOptions.color(lineColor);
                        polylineOptions.width(width);
                        for (int j = 0; j < points.size(); j++) {
                            lastPoint = points.get(j);
                            polylineOptions.add(toLatLng(lastPoint));
                            if (j == 0) {
                                addStopMarker(toLatLng(lastPoint));
                            }
                        }
                        linePolylines.add(getMap().addPolyline(polylineOptions));
                    }
                }
                if (lastPoint != null) {
                    addStopMarker(toLatLng(lastPoint));
                }
            }
        }
    }

    private void loadTrains(BusLine line) {
        if (Utils.isNetworkAvailable(context)) {
            // Requests the route geometry for the line; its result is drawn only while the
            // activity is not finishing. Offline, this path always shows the error dialog.
            dataManager.loadCrwsRoute(line, 35188667095296L,
                    "1", "1", (trains, refreshed, cached) -> {
                        if (!isFinishing()) {
                            showTrains(trains);
                        }
                    });
        } else {
            getSwipeRefreshLayout().setRefreshing(false);
            showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection),
                    89);
        }
    }

    private void loadLine(BusLine line, boolean forPolling) {
        // forPolling goes to DataManager and on to applyLine; offline, a poll does nothing while a
        // user load stops the spinner and shows the error.
        if (Utils.isNetworkAvailable(context)) {
            dataManager.loadBuses(forPolling, line, (loadedLine, polled, cached) -> {
                if (!isFinishing()) {
                    applyLine(loadedLine, polled);
                }
            });
        } else if (!forPolling) {
            getSwipeRefreshLayout().setRefreshing(false);
            showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection),
                    89);
        }
    }

    private void drawLine(BusLine line) {
        // Removes every bus marker, stop marker and polyline from the map and empties their
        // collections, then starts the route load and the bus load; each draws in its own
        // callback.
        for (Marker m : busMarkers.keySet()) {
            m.remove();
        }
        for (Marker m : stopMarkers) {
            m.remove();
        }
        for (Polyline p : linePolylines) {
            p.remove();
        }
        stopMarkers.clear();
        linePolylines.clear();
        busMarkers.clear();
        loadTrains(line);
        loadLine(line, false);
    }

    private void applyLine(BusLine line, boolean isPolling) {
        // A failed poll (null line or buses) is ignored; a failed user load shows the no-data
        // dialog. A successful poll rebuilds all bus markers, and the bus matched by isSameBus
        // gets a selected marker again; on a user load busMarkers was already emptied by drawLine,
        // so currentBus is null and nothing is reselected.
        if ((line != null && line.getBuses() != null) || !isPolling) {
            if (line != null && line.getBuses() != null) {
                Bus currentBus = busMarkers.get(selectedMarker);
                if (isPolling) {
                    for (Marker m : busMarkers.keySet()) {
                        m.remove();
                    }
                    busMarkers.clear();
                }
                selectedLine = line;
                for (Bus bus : line.getBuses()) {
                    if (isSameBus(bus, currentBus)) {
                        selectedMarker = getMap().addMarker(createBusMarkerOptions(bus, true));
                        busMarkers.put(selectedMarker, bus);
                    } else {
                        busMarkers.put(getMap().addMarker(createBusMarkerOptions(bus, false)), bus);
                    }
                }
                // If the selection did not survive and this is a user load, the sheet is collapsed
                // and made non-collapsible; a poll leaves the sheet alone. Otherwise the details
                // header shows the updated bus.
                if (selectedMarker == null || !isMarkerInMap(selectedMarker, busMarkers)) {
                    if (!isPolling) {
                        collapseBottomSheet();
                        setCollapsible(false);
                    }
                } else {
                    markerHeader.setupData(busMarkers.get(selectedMarker));
                }
            } else {
                showMessageDialog(getString(R.string.dialog_no_data_title),
                        getString(R.string.dialog_no_line_data_found), 90);
            }
        }
        // Only user loads stop the spinner and refit the camera, 400 ms later; polls leave the
        // camera where the user put it.
        if (!isPolling) {
            handler.postDelayed(() -> {
                getSwipeRefreshLayout().setRefreshing(false);
                traverseBusMarkers();
                fitMapToBuses();
            }, 400);
        }
    }

    private void showTrains(ArrayList<CrwsTrains.CrwsTrainDataInfo> trains) {
        // A null route result draws nothing.
        if (trains != null) {
            drawTrainRoutes(trains);
        }
    }

}
