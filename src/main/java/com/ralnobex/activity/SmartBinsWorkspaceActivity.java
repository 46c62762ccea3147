/*
 * Shows smart bins as markers on a Google map, lets the user select one to see its details in a
 * bottom sheet, and refreshes the markers by polling. The first load starts in onMapReady; a
 * successful non-polling load registers this activity as the polling listener and starts polling,
 * and each onPoll triggers a silent reload. The markers map and selectedBinId are shared state:
 * showBins, selectBin and deselectBin all rebuild markers from smartBinsObject. Each marker's tag
 * holds its bin id, and that tag is how clicks and removals find their bin.
 */
package com.ralnobex.activity;

import android.support.graphics.drawable.VectorDrawableCompat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.SmartBin;
import com.ralnobex.model.SmartBinsObject;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetSmartBinsContent;
import com.ralnobex.view.BottomSheetSmartBinsHeader;

import timber.log.Timber;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SmartBinsWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, WorkspaceActivity.IPollingListener {

    private Context context;
    private SmartBinsWorkspaceActivity activity;
    private Handler handler;
    /**
     * Maps each marker on the map to the bin it draws; every marker added through addBinMarker is
     * stored here so it can later be removed.
     */
    private HashMap<Marker, SmartBin> markers;
    private DataManager dataManager;
    /**
     * Last non-null result from a load; a later load that returns no bins leaves it unchanged.
     */
    private SmartBinsObject smartBinsObject;
    private BottomSheetSmartBinsHeader headerView;
    private BottomSheetSmartBinsContent contentView;
    /**
     * Id of the bin shown as selected, or null when none; it survives polling reloads so the
     * reloaded marker keeps the selected style.
     */
    private String selectedBinId;

    @Override
    public void onPoll() {
        // Polls may still arrive while the activity is closing; no reload is started then.
        if (!isFinishing()) {
            loadData(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_bins_workspace);
        addMapLayout(true);

        setRefreshColors(R.color.colorAppSmartBins, R.color.colorAppSmartBins);
        context = this;
        activity = this;
        handler = new Handler();
        dataManager = DataManager.getInstance();
        markers = new HashMap<>();

        //fill content of bottom sheet
        headerView = (BottomSheetSmartBinsHeader) getInflater().inflate(R.layout.layout_bts_smart_bins_header, null);
        // Both bottom sheet views are inflated once here and then reused for every selection.
        contentView = (BottomSheetSmartBinsContent) getInflater().inflate(R.layout.layout_bts_smart_bins_content, null);
        //setup toolbar components
        setupToolbar(
                R.drawable.ic_back_icon_black,
                true,
                R.drawable.ic_workspace_tile_bins,
                getString(R.string.title_smart_bins),
                R.color.colorAppBlack,
                -1,
                true,
                R.drawable.ic_workspace_btn_center_black,
                true,
                R.drawable.ic_workspace_btn_zoomout_black,
                true, new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onMyLocationClick() {
                        // The selection is cleared first so the selected marker goes back to its
                        // normal style before the camera moves away.
                        deselectBin();
                        moveToCurrentLocation(17.0F);
                    }

                    @Override
                    public void onInfoClick() {

                    }

                    @Override
                    public void onZoomOutClick() {
                        deselectBin();
                        if (getMap() != null) {
                            // Fits all bins with a valid location; computeBounds returns null when
                            // there are none, so the camera falls back to the default centre at
                            // zoom 11.
                            LatLngBounds bounds = computeBounds(smartBinsObject != null ? smartBinsObject.getSmartBins() : null);
                            if (bounds != null) {
                                zoomToBounds(bounds, 20);
                            } else {
                                zoomToCenter(11.0F);
                            }
                        }
                    }
                }
        );

        //register map callback
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        if (dataManager != null) {
            // Cancels outstanding smart bin loads so no callback arrives for a destroyed activity.
            dataManager.cancelSmartBins();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling is restarted only when dataManager.isSmartBinsRunning() returns true; a failed
        // first load therefore leaves polling off.
        if (dataManager != null && dataManager.isSmartBinsRunning()) {
            startPolling();
        }
    }

    @Override
    public void onStop() {
        // stopPolling comes before super.onStop so no poll fires while the activity is stopped.
        stopPolling();
        super.onStop();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, SmartBinsWorkspaceActivity.class);
    }

    /**
     * Schedule camera move to specific coordinates.
     *
     * @param latitude  Latitude coord.
     * @param longitude Longitude coord.
     */
    private void scheduleCameraMove(final double latitude, final double longitude) {
        // Invalid coordinates are ignored, and the 200 ms delay lets the marker and bottom sheet
        // changes run before the camera moves.
        if (Utils.isValidLocation(latitude, longitude)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setCameraTarget(new LatLng(latitude, longitude));
                }
            }, 200);
        }
    }

    /**
     * Start loading smart bins.
     * @param isPolling True for polling.
     */
    private void loadData(boolean isPolling) {
        // Without a network a user-started load stops the refresh spinner and shows an error
        // dialog, while a poll fails silently and waits for the next tick.
        if (!Utils.isNetworkAvailable(context)) {
            if (!isPolling) {
                getSwipeRefreshLayout().setRefreshing(false);
                showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
            }
            return;
        }

        if (!isPolling) {
            getSwipeRefreshLayout().setRefreshing(true);
        }

        dataManager.loadSmartBins(isPolling, (bins, isPollingResult, isFiltered) -> {
            // The response can arrive after the activity has started finishing, when its views
            // should no longer be touched.
            if (isFinishing()) {
                return;
            }
            showBins(bins, isPollingResult);
        });
    }

    /**
     * Called when map is ready.
     *
     * @param map GoogleMap reference.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        // A missing style resource is only logged, and the map keeps its default style.
        super.onMapReady(map);
        //change map style
        try {
            // Customise the styling of the base map using a JSON object defined in a raw resource file.
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }

        getMap().setOnMarkerClickListener(this);
        // The first load runs only now because showBins and addBinMarker need the map.
        loadData(false);
    }

    /**
     * Remove related markers from map.
     *
     * @param binId Id of the markers to remove, nothing is removed if null.
     */
    private void removeMarkers(String binId) {
        // A null id, meaning no selection, removes nothing.
        if (binId != null) {
            Iterator<Marker> iterator = markers.keySet().iterator();
            Marker marker;
            while (iterator.hasNext()) {
                marker = iterator.next();
                if (marker.getTag() != null && binId.equals(marker.getTag())) {
                    marker.remove();
                    // Removing through the iterator lets markers be dropped while keySet is being
                    // walked; every marker tagged with binId is taken off both the map and the
                    // markers collection.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Google Maps related - marker click callback.
     *
     * @param clickedMarker Marker clicked by user.
     * @return True is returned if the call is consumed.
     */
    @Override
    public boolean onMarkerClick(Marker clickedMarker) {
        // A click on the marker already selected is consumed without any change, so the bottom
        // sheet is not rebuilt.
        if (selectedBinId != null && selectedBinId.equals(clickedMarker.getTag())) {
            return true;
        }

        //reset selected marker, if needed
        if (selectedBinId != null) {
            // deselectBin must run while selectedBinId still holds the old id, because it uses
            // that id to restore the old marker and then clears it.
            deselectBin();
        }

        // Listeners are cleared and the sheet hidden before the new id is stored;
        // bottomSheetListener is then registered again for the new selection.
        clearBottomSheetListeners();
        hideBottomSheet();

        scheduleBottomSheetListener(bottomSheetListener);

        selectedBinId = (String) clickedMarker.getTag();
        selectBin(selectedBinId);
        // Returning true consumes the click, so the map skips its default camera move and info
        // window.
        return true;
    }

    /**
     * Show smart bin markers on the map.
     *
     * @param smartBinsObject Loaded smart bins.
     * @param isPolling       True for polling.
     */
    private void showBins(SmartBinsObject smartBinsObject, boolean isPolling) {
        // An empty result shows a dialog only for a user-started load; a poll keeps the current
        // markers.
        if (smartBinsObject == null || smartBinsObject.getSmartBins() == null) {
            if (!isPolling) {
                showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), 89);
            }
        } else {
            // A poll replaces every marker with fresh ones, while the first successful load turns
            // on polling instead.
            if (isPolling) {
                //remove old markers
                for (Marker item : markers.keySet()) {
                    item.remove();
                }
                //reset markers map
                markers.clear();
            } else {
                //register periodic data
                setPollingListener(activity);
                startPolling();
            }

            this.smartBinsObject = smartBinsObject;

            //add bin markers to the map
            if (this.smartBinsObject.getSmartBins() != null) {
                for (SmartBin smartBin : this.smartBinsObject.getSmartBins()) {
                    // The bin whose id equals selectedBinId is drawn selected, so a selection
                    // survives a poll.
                    addBinMarker(smartBin, selectedBinId != null && selectedBinId.equals(smartBin.getSmartBinId()));
                }
            }
        }

        // After a user-started load the spinner stops after 400 ms and the zoom-out button is
        // clicked, which clears the selection and fits the camera to all bins.
        if (!isPolling) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSwipeRefreshLayout().setRefreshing(false);
                    getZoomOutButton().performClick();
                }
            }, 400);
        }
    }

    /**
     * Add marker for specific smart bin.
     *
     * @param smartBin   Smart bin object reference.
     * @param isSelected True if selected.
     */
    private void addBinMarker(SmartBin smartBin, boolean isSelected) {
        // A null bin, or one with an invalid location, gets no marker.
        if (smartBin == null) {
            return;
        }

        //add marker to the map
        if (Utils.isValidLocation(smartBin.getLatitude(), smartBin.getLongitude())) {
            MarkerOptionsProperty markerOptionsProperty = new MarkerOptionsProperty(
                    VectorDrawableCompat.create(getResources(), R.drawable.marker_bins, null),
                    null,
                    new LatLng(smartBin.getLatitude(), smartBin.getLongitude()),
                    R.color.colorAppWhite,
                    R.color.colorAppWhite,
                    R.color.colorAppWhite,
                    R.color.colorAppSmartBins,
                    isSelected,
                    getResources().getDimension(R.dimen.marker_oval_side_padding_smaller),
                    -1
            );
            MarkerOptions markerOptions = createMarkerOptions(markerOptionsProperty, false);
            markerOptions.title(smartBin.getSmartBinId());

            Marker addedMarker = getMap().addMarker(markerOptions);
            // The tag carries the bin id that onMarkerClick, removeMarkers and the selection code
            // match against.
            addedMarker.setTag(smartBin.getSmartBinId());

            markers.put(addedMarker, smartBin);
        }
    }

    /**
     * Compute bounds for list of bins.
     *
     * @param bins List of points.
     * @return LatLngBounds reference or null.
     */
    private LatLngBounds computeBounds(List<SmartBin> bins) {
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boolean hasBounds = false;

        if (bins != null && !bins.isEmpty()) {
            for (SmartBin item : bins) {
                // Only valid locations widen the bounds, e.g. bins at (48.37, 17.58) and (48.38,
                // 17.60) plus one invalid bin give bounds spanning just the first two.
                if (Utils.isValidLocation(item.getLatitude(), item.getLongitude())) {
                    boundsBuilder.include(new LatLng(item.getLatitude(), item.getLongitude()));
                    hasBounds = true;
                }
            }
        }

        // The builder is never built when no point was added, because LatLngBounds.Builder.build
        // throws on an empty builder.
        return hasBounds? boundsBuilder.build() : null;
    }

    /**
     * Select marker of the given bin and show its details in bottom sheet.
     *
     * @param id Point ID.
     */
    private void selectBin(String id) {
        // Nothing happens without loaded bins or an id.
        if (smartBinsObject == null || smartBinsObject.getSmartBins() == null || id == null) {
            return;
        }

        SmartBin selectedSmartBin = null;
        for (SmartBin smartBin : smartBinsObject.getSmartBins()) {
            // A linear search where the first bin with a matching id wins.
            if (id.equals(smartBin.getSmartBinId())) {
                selectedSmartBin = smartBin;
                break;
            }
        }

        if (selectedSmartBin != null) {
            // The bin's current marker is replaced by one drawn in the selected style.
            removeMarkers(id);
            addBinMarker(selectedSmartBin, true);

            // The null checks re-inflate a missing view before setupData is called on it.
            if (headerView == null) {
                headerView = (BottomSheetSmartBinsHeader) getInflater().inflate(R.layout.layout_bts_smart_bins_header, null);
            }
            if (contentView == null) {
                contentView = (BottomSheetSmartBinsContent) getInflater().inflate(R.layout.layout_bts_smart_bins_content, null);
            }
            // The header's close callback hides the sheet, which makes bottomSheetListener clear
            // the selection.
            headerView.setupData(selectedSmartBin);
            headerView.setupCallbacks(this::hideBottomSheet);
            contentView.setupData(selectedSmartBin);

            //evaluate current state
            if (getWorkspaceId() != 101) {
                //show content view with new data
                showBottomSheetContent();
            } else {
                //bring hidden bottom sheet back
                if (getBottomSheetState() == BS_STATE_HIDDEN) {
                    // When the sheet already holds content 101 it is updated in place; a hidden
                    // sheet is brought back first, then its peek height is recomputed for the new
                    // header.
                    resetBottomSheet();
                }

                //change header view
                evaluatePeekHeight(headerView);
            }

            // The camera centres on the selected bin, after the delay set in scheduleCameraMove.
            if (Utils.isValidLocation(selectedSmartBin.getLatitude(), selectedSmartBin.getLongitude())) {
                scheduleCameraMove(selectedSmartBin.getLatitude(), selectedSmartBin.getLongitude());
            }
        }
    }

    /**
     * Deselect selected marker from map.
     */
    private void deselectBin() {
        // Without a map the selection is left as it is.
        if (getMap() != null) {
            //remove markers from map
            removeMarkers(selectedBinId);

            //reset previous style
            if (selectedBinId != null && smartBinsObject != null && smartBinsObject.getSmartBins() != null) {
                // Each bin with the old id gets a marker in the normal style again, replacing
                // those removed above.
                for (SmartBin smartBin : smartBinsObject.getSmartBins()) {
                    if (smartBin.getSmartBinId().equals(selectedBinId)) {
                        addBinMarker(smartBin, false);
                    }
                }
            }

            //reset
            selectedBinId = null;
        }
    }

    /**
     * Show content BottomSheet layout.
     */
    private void showBottomSheetContent() {
        // The sheet is hidden first and refilled 200 ms later with content id 101, the id that
        // selectBin and bottomSheetListener check.
        hideBottomSheet();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showContent(headerView, contentView, 101, null);
                resetBottomSheet();

                //register listener
                scheduleBottomSheetListener(bottomSheetListener);
                // The listener is scheduled only after the new content is shown, and the sheet can
                // again be collapsed by the user.
                setCollapsible(true);
            }
        }, 200);
    }

    /**
     * BottomSheet state change listener.
     */
    private IWorkspaceBottomSheetChangeListener bottomSheetListener = (contentId, newState) -> {
        // Hiding the sheet while it shows bin details, content 101, clears the map selection;
        // other content ids and states are ignored.
        if (contentId == 101 && newState == BS_STATE_HIDDEN) {
            deselectBin();
        }
    };
}
