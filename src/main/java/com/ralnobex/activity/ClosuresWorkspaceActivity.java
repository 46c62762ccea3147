/*
 * Shows road closures and roadworks from DataManager as markers and polylines on a map, and shows
 * details of the one the user taps in a bottom sheet. Loading starts in onMapReady, because
 * drawing needs getMap; handleLoadedData then stores closuresObject and roadworksObject, draws
 * every item and starts polling, and each onPoll reloads silently and redraws from scratch. Marker
 * and polyline tags hold the item id, so a tap goes through selectTrafficInfo, which redraws that
 * item as selected, fills the sheet views and zooms to it. clearSelection undoes this, and the
 * markers list lets both replace one item's markers without touching the rest.
 */
package com.ralnobex.activity;

import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.Closure;
import com.ralnobex.model.ClosureRoadworkTrafficInfo;
import com.ralnobex.model.ClosuresObject;
import com.ralnobex.model.ClosuresRoadworksObject;
import com.ralnobex.model.Detour;
import com.ralnobex.model.Point;
import com.ralnobex.model.Roadwork;
import com.ralnobex.model.RoadworksObject;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetClosuresContent;
import com.ralnobex.view.BottomSheetClosuresHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Registered as the map's marker and polyline click listener in onMapReady and as the polling
 * listener in handleLoadedData.
 */
public class ClosuresWorkspaceActivity
        extends WorkspaceActivity
        implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnPolylineClickListener,
                   WorkspaceActivity.IPollingListener {

    
    // region SECTION: fields and constants

    private Context context;

    /**
     * Same object as this; passed to setPollingListener from inside a lambda-free context where
     * the activity itself must be the listener.
     */
    private ClosuresWorkspaceActivity activity;

    /**
     * Created in onCreate and used only for postDelayed steps: bottom sheet swaps and the spinner
     * and camera update after the first load.
     */
    private Handler handler;

    private DataManager dataManager;

    /**
     * Every marker added by drawClosure and drawRoadwork, each tagged with its item id;
     * removeMarkersFor looks up one item's markers here, and a polling refresh removes and clears
     * all of them.
     */
    private ArrayList<Marker> markers;

    /**
     * Closure paths and detours. Selection changes leave these on the map; only a polling refresh
     * removes and clears them.
     */
    private ArrayList<Polyline> polylines;

    /**
     * Inset applied to legend icon bounds, set in onCreate to 80% of marker_oval_side_padding.
     */
    private int iconPadding;

    /**
     * Overwritten by each getLegendIcon call with the last icon's intrinsic width plus
     * iconPadding.
     */
    private int legendWidth;

    /**
     * Overwritten by each getLegendIcon call with the last icon's intrinsic height plus
     * iconPadding.
     */
    private int legendHeight;

    /**
     * Inflated on the first info click and reused after that; shown as workspace sheet 100.
     */
    private RelativeLayout workspaceHeader;

    private BottomSheetClosuresHeader markerHeader;

    private BottomSheetClosuresContent markerContent;

    /**
     * Closures from the last valid load; an invalid load leaves the previous value in place.
     */
    private ClosuresObject closuresObject;

    /**
     * Roadworks from the last valid load; read by findTrafficInfo and the zoom-out action.
     */
    private RoadworksObject roadworksObject;

    /**
     * Currently selected closure or roadwork, or null. It survives polling refreshes, where items
     * are matched against it by id to draw them highlighted.
     */
    private ClosureRoadworkTrafficInfo selectedInfo;

    /**
     * Sheet 101 is the marker detail sheet, so hiding it drops the selection and redraws the item
     * unselected; hiding workspace sheet 100 has no effect here.
     */
    private IWorkspaceBottomSheetChangeListener bottomSheetListener = (workspaceId, newState) -> {
        if (workspaceId == 101 && newState == BS_STATE_HIDDEN) {
            clearSelection();
        }
    };

    /**
     * The header's close action only hides the sheet; the selection is cleared by
     * bottomSheetListener once it sees sheet 101 hidden.
     */
    BottomSheetClosuresHeader.IBottomSheetCallbacks headerCallbacks = () -> {
        hideBottomSheet();
    };

    // endregion SECTION: fields and constants


    // region SECTION: override methods

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_closures_workspace);

        addMapLayout(true);

        setRefreshColors(R.color.colorAppClosures, R.color.colorAppClosures);

        /* set context */
        context = this;

        /* set activity */
        activity = this;

        /* set handler */
        handler = new Handler();

        /* set data manager */
        dataManager = DataManager.getInstance();

        /* init markers list */
        markers = new ArrayList<>();

        /* init polylines list */
        polylines = new ArrayList<>();

        /* set legend icon padding size */
        iconPadding = (int)(getResources().getDimension(R.dimen.marker_oval_side_padding) * 0.8);

        /* initialize bottom sheet views */
        markerHeader = (BottomSheetClosuresHeader) getInflater().inflate(R.layout.layout_bts_closures_marker_header, null);
        // Inflated with no parent and shown later through showContent; selectTrafficInfo inflates
        // them again only if they are null.
        markerContent = (BottomSheetClosuresContent) getInflater().inflate(R.layout.layout_bts_closures_marker_content, null);

        List<PatternItem> _closureExpiredPattern = Arrays.asList(
                new Dot(),
                new Gap(6));

        /* set up toolbar */
        setupToolbar(
                R.drawable.ic_back_icon_black,
                true,
                R.drawable.ic_workspace_tile_closures,
                getString(R.string.title_closures),
                R.color.colorAppBlack,
                R.drawable.ic_dashboard_icon_info_black,
                true,
                R.drawable.ic_workspace_btn_center_black,
                true,
                R.drawable.ic_workspace_btn_zoomout_black,
                true,
                new IWorkspaceToolbarClickListener() {

                    // Clears the selection before moving the camera, so the selected item is
                    // redrawn plain first.
                    @Override
                    public void onMyLocationClick() {
                        clearSelection();
                        moveToCurrentLocation(17.0F);
                    }

                    // Sheet 100 already in place is toggled open or shut; otherwise the current
                    // sheet is swapped for the workspace sheet after a delay.
                    @Override
                    public void onInfoClick() {
                        /* init workspace header if needed */
                        if (workspaceHeader == null) {
                            workspaceHeader = (RelativeLayout) getInflater().inflate(R.layout.layout_bts_closures_workspace_header, null);
                        }
                        /* show or hide bottom sheet */
                        if (getWorkspaceId() == 100) {
                            toggleBottomSheet();
                        } else {
                            showWorkspaceSheet();
                        }
                    }

                    // Fits the camera to all valid closure, detour and roadwork points with
                    // padding 20. It falls back to the city-level zoomToCenter(11) when there is
                    // no data or, for example, when every roadwork has coordinates failing
                    // isValidLocation, so computeBounds returns null.
                    @Override
                    public void onZoomOutClick() {
                        clearSelection();
                        if (getMap() == null) {
                            return;
                        }
                        if ((closuresObject != null && closuresObject.getClosures() != null && closuresObject.getClosures().size() > 0) ||
                            (roadworksObject != null && roadworksObject.getRoadworks() != null && roadworksObject.getRoadworks().size() > 0)) {
                            LatLngBounds bounds = computeBounds(
                                    closuresObject != null ? closuresObject.getClosures() : null,
                                    roadworksObject != null ? roadworksObject.getRoadworks() : null);
                            if (bounds != null) {
                                zoomToBounds(bounds, 20);
                            } else {
                                zoomToCenter(11.0F);
                            }
                        } else {
                            zoomToCenter(11.0F);
                        }
                    }
                });

        /* get map fragment */
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_map);

        /* inform when map is ready */
        mapFragment.getMapAsync(this);
    }

    /**
     * Polling is resumed only if DataManager reports closures and roadworks loading as running;
     * the first load and polling start come from onMapReady instead.
     */
    @Override
    protected void onStart() {

        super.onStart();

        if (dataManager != null && dataManager.isClosuresRoadworksRunning()) {
            startPolling();
        }
    }

    /**
     * Polling stops while the activity is not visible and resumes from onStart.
     */
    @Override
    public void onStop() {
        stopPolling();
        super.onStop();
    }

    /**
     * Cancels DataManager's closures and roadworks work; the load callback also checks isFinishing
     * before touching the UI.
     */
    @Override
    protected void onDestroy() {
        if (dataManager != null) {
            dataManager.cancelClosuresRoadworks();
        }
        super.onDestroy();
    }

    // endregion SECTION: override methods


    // region SECTION: interface methods

    @Override
    public void onPoll() {
        // true makes the reload silent: no spinner and no dialogs, and handleLoadedData removes
        // the old shapes before redrawing.
        loadData(true);
    }

    // endregion SECTION: interface methods


    // region SECTION: class methods

    /**
     * Creates an intent that starts this activity.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, ClosuresWorkspaceActivity.class);
    }

    /**
     * Loads closures and roadworks data.
     */
    private void loadData(boolean pollingEnabled) {

        if (! Utils.isNetworkAvailable(context)) {
            if (! pollingEnabled) {
                getSwipeRefreshLayout().setRefreshing(false);
                showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
            }
            return;
        }

        /* print loading indicator if needed */
        if (! pollingEnabled) {
            getSwipeRefreshLayout().setRefreshing(true);
        }

        // The callback's pollingActive, not the argument passed here, becomes the flag
        // handleLoadedData uses to choose between first draw and refresh.
        dataManager.loadClosuresRoadworks(pollingEnabled, (result, pollingActive, fromCache) -> {
            if (! isFinishing()) {
                handleLoadedData(result, pollingActive);
            }
        });
    }

    /**
     * Computes bounds of all valid closure, detour and roadwork points, or null if there is none.
     */
    private LatLngBounds computeBounds(List<Closure> closures, List<Roadwork> roadworks) {

        boolean valuesPresent = false;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        /* process closures points */
        if (closures != null && closures.size() > 0) {
            for (Closure closure : closures) {
                /* process points */
                if (closure.getPoints() != null && closure.getPoints().size() > 0) {
                    for (Point point : closure.getPoints()) {
                        // Points failing isValidLocation are left out of the bounds, although
                        // drawClosure still draws them.
                        if (Utils.isValidLocation(point.getLatitude(), point.getLongitude())) {
                            builder.include(new LatLng(point.getLatitude(), point.getLongitude()));
                            valuesPresent = true;
                        }
                    }
                }
                /* process detours */
                if (closure.getDetours() != null && closure.getDetours().size() > 0) {
                    for (Detour detour : closure.getDetours()) {
                        if (detour.getPath() != null && detour.getPath().size() > 0) {
                            for (Point point : detour.getPath()) {
                                if (Utils.isValidLocation(point.getLatitude(), point.getLongitude())) {
                                    builder.include(new LatLng(point.getLatitude(), point.getLongitude()));
                                    valuesPresent = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        /* process roadworks points */
        if (roadworks != null && roadworks.size() > 0) {
            for (Roadwork roadwork : roadworks) {
                // Each roadwork adds a single point, unlike closures, which add their whole point
                // list and detour paths.
                if (Utils.isValidLocation(roadwork.getLat(), roadwork.getLng())) {
                    builder.include(new LatLng(roadwork.getLat(), roadwork.getLng()));
                    valuesPresent = true;
                }
            }
        }

        // For example, one closure with points (48.37, 17.58) and (48.38, 17.60) yields bounds
        // from the first as south-west to the second as north-east.
        return valuesPresent ? builder.build() : null;
    }

    /**
     * Stores loaded data and redraws closures and roadworks on the map.
     */
    private void handleLoadedData(ClosuresRoadworksObject object, boolean pollingEnabled) {

        if (! object.isValid()) {
            if (! pollingEnabled) {
                showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), 89);
            }
        } else {
            closuresObject = object.getClosuresObject();
            roadworksObject = object.getRoadworksObject();
            if (! pollingEnabled) {
                setPollingListener(activity);
                startPolling();
            } else {
                /* clear previous markers & polylines */
                for (Marker marker : this.markers) {
                    marker.remove();
                }
                for (Polyline polyline : this.polylines) {
                    polyline.remove();
                }
                this.markers.clear();
                this.polylines.clear();
            }

            /* create data counter */
            int counter = 0;

            /* draw closures */
            if (closuresObject != null && closuresObject.getClosures() != null && closuresObject.getClosures().size() > 0) {
                for (Closure closure : closuresObject.getClosures()) {
                    counter ++;
                    // Matching by id keeps the highlight on the same item across refreshes even
                    // though the list holds newly loaded objects.
                    boolean trafficInfoSelected = closure.getId() != null &&
                            selectedInfo != null && selectedInfo.getId().equals(closure.getId()) ? true : false;
                    drawClosure(closure, trafficInfoSelected, true);
                }
            }

            /* draw roadworks */
            if (roadworksObject != null && roadworksObject.getRoadworks() != null && roadworksObject.getRoadworks().size() > 0) {
                for (Roadwork roadwork : roadworksObject.getRoadworks()) {
                    counter ++;
                    boolean trafficInfoSelected = roadwork.getId() != null &&
                            selectedInfo != null && selectedInfo.getId().equals(roadwork.getId()) ? true : false;
                    drawRoadwork(roadwork, trafficInfoSelected);
                }
            }

            /* notify when there is no info */
            if (counter < 1) {
                Toast.makeText(context, getString(R.string.traffic_information_closures_none), Toast.LENGTH_LONG).show();
            }

            // Refreshes the open detail sheet for the kept selection after each valid load.
            if (selectedInfo != null) {
                markerHeader.setupData(selectedInfo);
                markerContent.setupData(selectedInfo);
            }
        }

        /* hide loading indicator and move map camera */
        if (pollingEnabled == false) {
            // Runs for every non-polling load, valid or not: after 400 ms the spinner stops and
            // the camera moves to the current location at zoom 17.
            handler.postDelayed(() -> {
                getSwipeRefreshLayout().setRefreshing(false);
                moveToCurrentLocation(17.0F);
            }, 400L);
        }
    }

    /**
     * Returns the legend icon for a closure reason, or null if there is none.
     */
    private VectorDrawableCompat getLegendIcon(String reason) {

        /* set image resource */
        int imageResource = 0;
        // "None", a missing reason or one not listed yields no icon.
        if (reason == null) {
            return null;
        }
        switch (reason) {
            case "TwoWay": {
                imageResource = R.drawable.ic_legend_icon_closure_twoway;
                break;
            }
            case "OneWay": {
                imageResource = R.drawable.ic_legend_icon_closure_oneway;
                break;
            }
            case "Over35": {
                imageResource = R.drawable.ic_legend_icon_closure_35t;
                break;
            }
            case "Over60": {
                imageResource = R.drawable.ic_legend_icon_closure_60t;
                break;
            }
            case "Over75": {
                imageResource = R.drawable.ic_legend_icon_closure_75t;
                break;
            }
            case "Over125": {
                imageResource = R.drawable.ic_legend_icon_closure_125t;
                break;
            }
            case "Water": {
                imageResource = R.drawable.ic_legend_icon_closure_water;
                break;
            }
            case "Danger": {
                imageResource = R.drawable.ic_legend_icon_closure_danger;
                break;
            }
            case "None":
            default: {
                return null;
            }
        }
        // Returns null if the vector resource cannot be created, so callers must skip the marker.
        VectorDrawableCompat image = VectorDrawableCompat.create(
                getResources(),
                imageResource,
                null);
        if (image != null) {
            legendHeight = image.getIntrinsicHeight();
            legendWidth = image.getIntrinsicWidth();
            // For example, a 24×24 icon with padding 8 gets bounds (8, 8, 24, 24) and stores
            // legend size 32×32.
            image.setBounds(iconPadding, iconPadding, legendWidth, legendHeight);
            legendHeight += iconPadding;
            legendWidth += iconPadding;
        } else {
            return null;
        }

        return image;
    }

    /**
     * Selects the closure or roadwork with the given id, shows its details and zooms to it.
     */
    public void selectTrafficInfo(String trafficInfoId) {

        if (trafficInfoId == null) {
            return;
        }

        /* check for previous selection */
        if (selectedInfo == null || ! selectedInfo.getId().equals(trafficInfoId)) {
            clearSelection();

            /* draw new selected data */
            selectedInfo = findTrafficInfo(trafficInfoId);
            // Old markers go first so the selected redraw does not leave a second copy at the same
            // spot.
            removeMarkersFor(selectedInfo);
            if (selectedInfo instanceof Closure) {
                drawClosure((Closure) selectedInfo, true, false);
            } else {
                drawRoadwork((Roadwork) selectedInfo, true);
            }

            /* init marker views if needed */
            if (markerHeader == null) {
                markerHeader = (BottomSheetClosuresHeader) getInflater().inflate(R.layout.layout_bts_closures_marker_header, null);
            }
            if (markerContent == null) {
                markerContent = (BottomSheetClosuresContent) getInflater().inflate(R.layout.layout_bts_closures_marker_content, null);
            }

            /* update marker views */
            markerHeader.setupData(selectedInfo);
            markerHeader.setupCallbacks(headerCallbacks);
            markerContent.setupData(selectedInfo);

            /* show bottom sheet */
            if (getWorkspaceId() != 101) {
                showMarkerSheet();
            } else {
                evaluatePeekHeight(markerHeader);
                resetBottomSheet();
            }
        }

        /* zoom to selection */
        LatLngBounds bounds;
        if (selectedInfo instanceof Closure) {
            bounds = computeBounds(Collections.singletonList((Closure) selectedInfo), null);
        } else {
            bounds = computeBounds(null, Collections.singletonList((Roadwork) selectedInfo));
        }
        if (bounds != null) {
            zoomToBounds(bounds, 25);
        }
    }

    /**
     * Redraws the selected item as unselected and clears the selection.
     */
    private void clearSelection() {

        // Without the object returned by getMap nothing can be redrawn, so the
        // selection stays set.
        if (selectedInfo == null || getMap() == null) {
            return;
        }

        removeMarkersFor(selectedInfo);

        if (selectedInfo instanceof Closure) {
            drawClosure((Closure) selectedInfo, false, false);
        } else {
            drawRoadwork((Roadwork) selectedInfo, false);
        }

        // Reset only after the redraw, since removeMarkersFor and the draw calls read the old
        // selection.
        selectedInfo = null;
    }

    /**
     * Finds a closure or roadwork by its id.
     */
    private ClosureRoadworkTrafficInfo findTrafficInfo(String trafficInfoId) {

        if (closuresObject != null && closuresObject.getClosures() != null) {
            for (Closure closure : closuresObject.getClosures()) {
                if (trafficInfoId.equals(closure.getId())) {
                    return closure;
                }
            }
        }
        if (roadworksObject != null && roadworksObject.getRoadworks() != null) {
            for (Roadwork roadwork : roadworksObject.getRoadworks()) {
                if (trafficInfoId.equals(roadwork.getId())) {
                    return roadwork;
                }
            }
        }

        return null;
    }

    /**
     * Removes all markers tagged with the id of the given item.
     */
    private void removeMarkersFor(ClosureRoadworkTrafficInfo info) {
        Iterator<Marker> iterator = markers.iterator();
        while (iterator.hasNext()) {
            Marker marker = iterator.next();
            if (info.getId().equals(marker.getTag())) {
                marker.remove();
                iterator.remove();
            }
        }
    }

    /**
     * Shows the bottom sheet with details of the selected item.
     */
    private void showMarkerSheet() {
        hideBottomSheet();
        handler.postDelayed(() -> {
            showContent(markerHeader, markerContent, 101, null);
            resetBottomSheet();
            scheduleBottomSheetListener(bottomSheetListener);
        }, 200L);
    }

    /**
     * Shows the bottom sheet with the workspace header.
     */
    private void showWorkspaceSheet() {
        hideBottomSheet();
        handler.postDelayed(() -> {
            clearSelection();
            showContent(workspaceHeader, null, 100, null);
            resetBottomSheet();
            scheduleBottomSheetListener(bottomSheetListener);
        }, 200L);
    }

    /**
     * Draws closure begin and finish markers and, when path is set, its path and detours.
     */
    private void drawClosure(Closure closure, boolean selected, boolean path) {

        if (closure != null && closure.getPoints() != null && closure.getPoints().size() > 0) {
            /* init flags and variables */
            MarkerOptions beginMarkerOptions = null;
            MarkerOptions finishMarkerOptions = null;
            // Null when path is false; every later use of pathOptions is guarded by the same flag.
            PolylineOptions pathOptions = path ? new PolylineOptions() : null;
            for (int i = 0; i < closure.getPoints().size(); i ++) {
                Point point = closure.getPoints().get(i);

                if (i == 0) {
                    VectorDrawableCompat legendIcon = getLegendIcon(closure.getReason());
                    if (legendIcon != null) {
                        beginMarkerOptions = createMarkerOptions(new MarkerOptionsProperty(
                                legendIcon,
                                null,
                                new LatLng(point.getLatitude(), point.getLongitude()),
                                R.color.colorAppWhite,
                                R.color.colorAppClosures,
                                R.color.colorAppWhite,
                                Integer.MIN_VALUE,
                                selected,
                                getResources().getDimension(R.dimen.marker_background_padding),
                                -1),
                                false);
                        beginMarkerOptions.title(closure.getId());
                    }
                }

                if (path) {
                    pathOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
                }

                if (i == closure.getPoints().size() - 1) {
                    VectorDrawableCompat legendIcon = getLegendIcon(closure.getArea());
                    if (legendIcon != null) {
                        finishMarkerOptions = createMarkerOptions(new MarkerOptionsProperty(
                                legendIcon,
                                null,
                                new LatLng(point.getLatitude(), point.getLongitude()),
                                R.color.colorAppWhite,
                                R.color.colorAppClosures,
                                R.color.colorAppWhite,
                                Integer.MIN_VALUE,
                                selected,
                                getResources().getDimension(R.dimen.marker_background_padding),
                                -1),
                                false);
                        finishMarkerOptions.title(closure.getId());
                    }
                }
            }

            /* draw closure path */
            if (path) {
                applyPathStyle(pathOptions, ContextCompat.getColor(context, R.color.colorAppClosuresPath));
                // Tag and clickable flag let onPolylineClick select the closure from its path.
                Polyline polyline = getMap().addPolyline(pathOptions);
                polyline.setTag(closure.getId());
                polyline.setClickable(true);
                polylines.add(polyline);
            }

            /* draw begin and finish markers if any */
            if (beginMarkerOptions != null) {
                Marker marker = getMap().addMarker(beginMarkerOptions);
                marker.setTag(closure.getId());
                markers.add(marker);
            }
            if (finishMarkerOptions != null) {
                Marker marker = getMap().addMarker(finishMarkerOptions);
                marker.setTag(closure.getId());
                markers.add(marker);
            }

            /* draw closure detours if any */
            if (closure.getDetours() != null && closure.getDetours().size() > 0 && path) {
                for (Detour detour : closure.getDetours()) {
                    if (detour != null && detour.getPath() != null && detour.getPath().size() > 0) {
                        PolylineOptions detourOptions = new PolylineOptions();
                        applyPathStyle(detourOptions, ContextCompat.getColor(context, R.color.colorAppClosuresDetour));
                        for (Point point : detour.getPath()) {
                            detourOptions.add(new LatLng(point.getLatitude(), point.getLongitude()));
                        }
                        Polyline polyline = getMap().addPolyline(detourOptions);
                        polyline.setTag(closure.getId());
                        polyline.setClickable(true);
                        polylines.add(polyline);
                    }
                }
            }
        }
    }

    /**
     * Draws the roadwork marker.
     */
    private void drawRoadwork(Roadwork roadwork, boolean selected) {

        /* create marker options */
        MarkerOptions markerOptions = createMarkerOptions(new MarkerOptionsProperty(
                VectorDrawableCompat.create(
                        getResources(),
                        R.drawable.ic_marker_icn_roadwork,
                        null),
                null,
                new LatLng(roadwork.getLat(), roadwork.getLng()),
                R.color.colorAppWhite,
                R.color.colorAppClosures,
                R.color.colorAppWhite,
                R.color.colorAppClosures,
                selected,
                getResources().getDimension(R.dimen.marker_background_padding),
                -1),
                false);
        markerOptions.title(roadwork.getId());

        /* draw marker */
        Marker marker = getMap().addMarker(markerOptions);
        marker.setTag(roadwork.getId());
        markers.add(marker);
    }

    /**
     * Applies color and width to a path.
     */
    private void applyPathStyle(PolylineOptions pathOptions, int pathColor) {
        pathOptions.color(pathColor);
        pathOptions.width(14.0f);
    }

    /**
     * A missing style resource is logged and the default map style stays. Click listeners are
     * attached before the first load, so shapes are clickable as soon as they are drawn.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        super.onMapReady(googleMap);

        /* initialize map style */
        try {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
        } catch (Resources.NotFoundException ex) {
            timber.log.Timber.e(ex);
        }

        /* listen for marker and polyline clicks */
        getMap().setOnMarkerClickListener(this);
        getMap().setOnPolylineClickListener(this);

        /* start loading of data */
        loadData(false);
    }

    // endregion SECTION: class methods


    // region SECTION: listeners

    @Override
    public boolean onMarkerClick(Marker marker) {
        selectTrafficInfo((String) marker.getTag());
        return true;
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        selectTrafficInfo((String) polyline.getTag());
    }

    // endregion SECTION: listeners

}
