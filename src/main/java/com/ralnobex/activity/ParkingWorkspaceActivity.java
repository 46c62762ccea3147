/*
 * Shows parking lots as clustered map markers, with a bottom sheet for the workspace info or for
 * one selected lot. Once the map is ready, onMapReady creates the ClusterManager and starts the
 * first fetchData call; applyParkingData then fills the clusters and starts polling, and onPoll
 * repeats the load quietly. The renderer draws cluster and lot icons from the occupancy counts and
 * from selectedLot, the state that selectLot and clearSelection share. Camera-idle events narrow
 * the clustered items to the lots inside the visible area, and bottom-sheet changes are posted on
 * the Handler with short delays.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.ParkingLot;
import com.ralnobex.model.ParkingObject;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetParkingContent;
import com.ralnobex.view.BottomSheetParkingHeader;
import com.ralnobex.utils.ErrorLogger;

import java.util.ArrayList;
import java.util.Collection;

public class ParkingWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback,
        ClusterManager.OnClusterClickListener, ClusterManager.OnClusterItemClickListener, GoogleMap.OnCameraIdleListener, WorkspaceActivity.IPollingListener {

    /**
     * Self references kept for use inside lambdas and callbacks, set in onCreate before any data
     * is requested.
     */
    private Context context;
    private ParkingWorkspaceActivity activity;
    private Handler handler;
    private DataManager dataManager;

    /**
     * Latest full result from applyParkingData; onCameraIdle and the zoom-out button read its lot
     * list, so both do nothing until the first load succeeds.
     */
    private ParkingObject parkingData;
    /**
     * Lot shown in the lot sheet; the renderer compares each lot with it through equals to choose
     * the highlighted icon.
     */
    private ParkingLot selectedLot;

    /**
     * Created in onMapReady, so it is null until the map is ready.
     */
    private ClusterManager<ParkingLot> clusterManager;

    private LinearLayout workspaceHeader;
    private BottomSheetParkingHeader parkingHeader;
    private BottomSheetParkingContent parkingContent;

    //region - BottomSheet callbacks

    private IWorkspaceBottomSheetChangeListener bottomSheetChangeListener = new IWorkspaceBottomSheetChangeListener() {
        // Fires for sheet state changes; a hidden lot sheet is the case that undoes the marker
        // highlight.
        @Override
        public void onStateChanged(int workspaceId, int newState) {
            // Only the lot sheet (101) reaching state 200 drops the selected lot; every other
            // transition keeps the highlighted marker.
            if (workspaceId == 101 && newState == BS_STATE_HIDDEN) {
                clearSelection();
            }
        }
    };

    /**
     * The header's close action only hides the sheet; the selection is then cleared by
     * bottomSheetChangeListener once the lot sheet reports the hidden state.
     */
    BottomSheetParkingHeader.IBottomSheetCallbacks headerCallbacks = () -> hideBottomSheet();

    //endregion

    //region - Selected lot handling

    private void clearSelection() {
        // Does nothing without a selection or before the map exists.
        if (selectedLot != null && getMap() != null) {
            final ParkingLot prevSelected = selectedLot;

            // The lot is removed and re-added around setting selectedLot to null, so the
            // re-cluster redraws it with the plain icon when the renderer compares it with the
            // cleared selection.
            clusterManager.removeItem(prevSelected);
            selectedLot = null;
            clusterManager.addItem(prevSelected);
            clusterManager.cluster();
        }
    }

    //endregion

    //region - BottomSheet handling

    private void showParkingContentSheet() {
        // The sheet is hidden first, and the refill is posted 200 ms later, so the hide starts
        // before the lot content is swapped in.
        hideBottomSheet();

        handler.postDelayed(() -> {
            // Workspace id 101 marks the lot sheet, the id that bottomSheetChangeListener and
            // selectLot test.
            showContent(parkingHeader, parkingContent, 101, null);
            resetBottomSheet();
            // Set listener
            scheduleBottomSheetListener(bottomSheetChangeListener);
        }, 200);
    }

    private void showWorkspaceHeaderSheet() {
        hideBottomSheet();

        // Same delayed sequence as showParkingContentSheet, but the selection is dropped first and
        // the sheet gets the info header under id 100 with no content view.
        handler.postDelayed(() -> {
            clearSelection();
            showContent(workspaceHeader, null, 100, null);
            resetBottomSheet();
            // Set listener
            scheduleBottomSheetListener(bottomSheetChangeListener);

        }, 200);
    }

    //endregion

    //region - Statics

    public static Intent createIntent(Context context) {
        return new Intent(context, ParkingWorkspaceActivity.class);
    }

    //endregion

    //region - Activity LifeCycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before addMapLayout and before the map fragment is looked up by
        // R.id.fragment_map at the end of this method.
        setContentView(R.layout.activity_parking_workspace);

        addMapLayout(true);

        setRefreshColors(R.color.colorAppParking, R.color.colorAppParking);

        context = this;
        activity = this;
        handler = new Handler();
        dataManager = DataManager.getInstance();

        // Bottom sheet header and content layouts
        parkingHeader = (BottomSheetParkingHeader) getInflater().inflate(R.layout.layout_bts_parking_marker_header, null);
        // Both sheet views are inflated once and reused for every selected lot; selectLot refills
        // them through setupData.
        parkingContent = (BottomSheetParkingContent) getInflater().inflate(R.layout.layout_bts_parking_marker_content, null);

        setupToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_parking,
                getString(R.string.title_parking), R.color.colorAppBlack,
                R.drawable.ic_dashboard_icon_info_black, true,
                R.drawable.ic_workspace_btn_center_black, true,
                R.drawable.ic_workspace_btn_zoomout_black, true,
                new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onInfoClick() {
                        // Get workspace header content
                        if (workspaceHeader == null) {
                            // Inflated lazily on the first info tap and then kept, so the
                            // close-button listener is attached once.
                            workspaceHeader = (LinearLayout) getInflater().inflate(R.layout.layout_bts_parking_workspace_header, null);
                            // Set on click close button
                            LinearLayout closeButton = workspaceHeader.findViewById(R.id.ll_bts_header_parking_close);
                            closeButton.setOnClickListener((v) -> hideBottomSheet());
                        }

                        // If the workspace header (100) is shown, a tap only toggles it instead of
                        // rebuilding it.
                        if (getWorkspaceId() == 100) {
                            toggleBottomSheet();
                        } else {
                            showWorkspaceHeaderSheet();
                        }
                    }

                    @Override
                    public void onZoomOutClick() {
                        clearSelection();
                        // Check map
                        if (getMap() != null && parkingData != null && parkingData.getLots() != null) {
                            if (parkingData.getLots().size() > 0) {
                                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                                // Tracks whether at least one lot passed Utils.isValidLocation;
                                // building bounds with no included point is avoided by falling
                                // back to zoomToCenter(11).
                                boolean included = false;

                                for (ParkingLot lot : parkingData.getLots()) {
                                    if (Utils.isValidLocation(lot.getLat(), lot.getLng())) {
                                        bounds.include(new LatLng(lot.getLat(), lot.getLng()));
                                        included = true;
                                    }
                                }
                                if (included) {
                                    // The 20 is passed to zoomToBounds along with the bounds of
                                    // every valid lot.
                                    zoomToBounds(bounds.build(), 20);
                                } else {
                                    zoomToCenter(11);
                                }
                            } else {
                                // An empty lot list, or one without a valid position, falls back to
                                // the default centre at zoom 11.
                                zoomToCenter(11);
                            }
                        }
                    }

                    @Override
                    public void onMyLocationClick() {
                        // The selection is cleared before the camera moves so no lot stays
                        // highlighted after leaving its area.
                        clearSelection();
                        moveToCurrentLocation(17);
                    }
                });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        // onMapReady on this activity receives the map asynchronously; all cluster and data setup
        // waits for it.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        if (dataManager != null) {
            // Stops the data manager's parking loading when the activity is destroyed.
            dataManager.cancelParking();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restart polling if data is stale
        if (dataManager != null && dataManager.isParkingRunning()) {
            // Polling is resumed on start only while the data manager reports parking as running;
            // onStop stops it unconditionally.
            startPolling();
        }
    }

    @Override
    public void onStop() {
        stopPolling();
        super.onStop();
    }

    //endregion

    //region - Cluster & Marker renderers

    private Bitmap createClusterIcon(Cluster<ParkingLot> cluster) {
        // Green when at least one lot in the cluster has free spaces
        boolean isAvailable = false;

        // A lot with null occupancy is skipped. For example, lots with 0 and 3 free spaces give a
        // green cluster, while lots with 0 and 0 give red.
        for (ParkingLot lot : cluster.getItems()) {
            if (lot.getOccupancy() != null && lot.getOccupancy().getTotal().getFree() > 0) {
                isAvailable = true;
                break;
            }
        }

        int clusterColor = (isAvailable) ? R.color.colorAppParkingGreen : R.color.colorAppParkingRed;

        // Cluster icons use the grouped drawable with no text, never draw as selected, and only
        // their fill colour changes with availability.
        MarkerOptionsProperty options = new MarkerOptionsProperty(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_marker_icn_groupped, null),
                null, cluster.getPosition(),
                R.color.colorAppWhite, clusterColor,
                R.color.colorAppWhite, clusterColor,
                false, getResources().getDimension(R.dimen.cluster_oval_side_padding), -1);

        return getMarkerBitmap(options);
    }

    /**
     * Lot icon text is the free-space count, or the N/A string when the data is unusable.
     */
    private Bitmap createMarkerIcon(ParkingLot lot, boolean isSelected) {
        int markerColor;
        String text;

        // Parse data
        if (lot.getDescription() == null || lot.getDescription().equals("") ||
                lot.getOccupancy() == null || lot.getOccupancy().getTotal().getFree() < 0 || lot.getOccupancy().getTotal().getTotal() < 0) {
            // If data doesn't exist
            markerColor = R.color.colorAppParkingDisabled;
            text = getString(R.string.string_na);
        } else {
            text = String.valueOf(lot.getOccupancy().getTotal().getFree());
            // For example, 0 free of 50 gives the text "0" in red, and 12 free gives "12" in
            // green.
            markerColor = (lot.getOccupancy().getTotal().getFree() > 0) ?
                    R.color.colorAppParkingGreen :
                    R.color.colorAppParkingRed;
        }

        MarkerOptionsProperty options = new MarkerOptionsProperty(null,
                text, new LatLng(lot.getLat(), lot.getLng()),
                R.color.colorAppWhite, R.color.colorAppParking,
                R.color.colorAppWhite, markerColor,
                isSelected, getResources().getDimension(R.dimen.marker_oval_side_padding_parking), -1
        );

        return createMarkerBitmap(options, false);
    }

    //endregion

    //region - Data handling

    @Override
    public void onPoll() {
        // Polling loads pass true, so no spinner or connection dialog is shown.
        fetchData(true);
    }

    private void fetchData(final boolean isPolling) {
        // Check internet connection
        if (Utils.isNetworkAvailable(context)) {
            // Set swipe refresh
            if (!isPolling) {
                // Only user- or map-triggered loads show the refresh spinner; applyParkingData
                // stops it 400 ms after the result arrives.
                getSwipeRefreshLayout().setRefreshing(true);
            }
            // Download data & parse
            dataManager.loadParking(isPolling, (resultData, polled, cached) -> {
                // Results arriving after the activity started finishing are dropped.
                if (!isFinishing()) {
                    // The callback's second flag echoes isPolling as given to loadParking.
                    applyParkingData(resultData, polled);
                }
            });
        } else {
            // Offline polls are skipped silently; a first or manual load stops the spinner and
            // shows the dialog instead.
            if (!isPolling) {
                getSwipeRefreshLayout().setRefreshing(false);
                showMessageDialog(getString(R.string.dialog_error),
                        getString(R.string.err_no_internet_connection), 89);
            }
        }
    }

    private void applyParkingData(final ParkingObject resultData, boolean isPolling) {
        // Check data
        if (resultData == null && isPolling)
            return;

        // A failed poll keeps the current markers, while a failed non-polling load shows the
        // no-data dialog.
        if (resultData == null) {
            showMessageDialog(getString(R.string.dialog_no_data_title),
                    getString(R.string.dialog_no_data_msg), 89);
        } else {
            if (isPolling) {
                // Clear cluster Manager
                clusterManager.clearItems();
            } else {
                // Register polling with listener
                setPollingListener(activity);
                // Each successful non-polling load registers this activity as the polling listener
                // and starts polling, so later onPoll calls come from here.
                startPolling();
            }

            parkingData = resultData;
            // A poll re-adds every lot, not only the visible ones; the next onCameraIdle narrows
            // the items again.
            clusterManager.addItems(parkingData.getLots());
            clusterManager.cluster();

            if (selectedLot != null) {
                // An open lot sheet is refreshed with the stored selectedLot object after each
                // load.
                parkingHeader.setupData(selectedLot);
                parkingContent.setupData(selectedLot);
            }
        }

        if (!isPolling) {
            // After 400 ms the spinner stops and the camera moves to the user's location. If the
            // location is unavailable, the zoom-out button is clicked instead.
            handler.postDelayed(() -> {
                getSwipeRefreshLayout().setRefreshing(false);

                if (isLocationAvailable()) {
                    moveToCurrentLocation(17);
                } else {
                    // The zoom-out action is reached through performClick on the toolbar button,
                    // so it runs the same code as onZoomOutClick.
                    getZoomOutButton().performClick();
                }
            }, 400);
        }
    }

    //endregion

    //region - Map/Cluster settings & listeners

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The parent class receives the map first; then the style, clustering and data load are
        // set up on it.
        super.onMapReady(googleMap);

        // A missing style resource is logged and the map keeps its default style.
        try {
            // Customise the styling of the base map using a JSON object defined in a raw resource file.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
        } catch (Resources.NotFoundException ex) {
            // Style not set
            ErrorLogger.logException(ex);
        }

        // Create the ClusterManager class and set the custom renderer.
        clusterManager = new ClusterManager<>(this, googleMap);
        // Animation is turned off, so markers are redrawn in place on each cluster call, which
        // runs on every camera idle and poll.
        clusterManager.setAnimation(false);
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setRenderer(new CustomClusterRenderer(this, googleMap, clusterManager));

        // Pass marker clicks to the ClusterManager and camera idle events to this activity.
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setOnCameraIdleListener(this);

        // Call fetch data
        fetchData(false);
    }

    @Override
    public void onCameraIdle() {
        // Show only the lots inside the visible map area
        if (parkingData != null && parkingData.getLots() != null) {
            ArrayList<ParkingLot> visibleList = new ArrayList<>();

            // Items are cleared and rebuilt from the full parkingData list on every camera idle,
            // so lots that scroll back into view return.
            clusterManager.clearItems();
            for (ParkingLot lot : parkingData.getLots()) {
                if (isLatLngVisible(lot.getPosition())) {
                    visibleList.add(lot);
                }
            }
            clusterManager.addItems(visibleList);
            clusterManager.cluster();
        }
    }

    @Override
    public boolean onClusterClick(Cluster cluster) {
        // Get bounds
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // The raw Cluster type from the listener interface needs this cast to reach the ParkingLot
        // positions.
        for (ParkingLot lot : (Collection<ParkingLot>) cluster.getItems()) {
            builder.include(lot.getPosition());
        }
        zoomToBounds(builder.build(), 20);
        // Returning true marks the tap as handled, so the camera is moved only by zoomToBounds.
        return true;
    }

    @Override
    public boolean onClusterItemClick(ClusterItem item) {
        selectLot((ParkingLot) item);
        // Returning true marks the tap as handled by selectLot.
        return true;
    }

    private class CustomClusterRenderer extends DefaultClusterRenderer<ParkingLot> {

        CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<ParkingLot> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(ParkingLot lot, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(lot, markerOptions);
        }

        @Override
        protected void onClusterItemRendered(ParkingLot lot, Marker marker) {
            super.onClusterItemRendered(lot, marker);
            // The icon is replaced after the marker exists; lot.equals(selectedLot) chooses the
            // highlighted version, so any change to selectedLot needs a re-cluster to show.
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(createMarkerIcon(lot, lot.equals(selectedLot)));
            marker.setIcon(descriptor);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<ParkingLot> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
            // Cluster icons are set on the options before the marker is created, unlike lot icons,
            // which are set afterwards.
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(createClusterIcon(cluster));
            markerOptions.icon(descriptor);
        }
    }

    //endregion

    //region - Parking marker selection handling

    public void selectLot(ParkingLot lot) {
        // Null input and a tap on the already selected lot are ignored, so repeated taps do not
        // rebuild the sheet.
        if (lot != null && !lot.equals(selectedLot)) {
            selectedLot = lot;
            // Cluster refresh
            clusterManager.addItem(selectedLot);
            // Re-clustering lets the renderer redraw markers now that selectedLot equals this lot.
            clusterManager.cluster(); // Re-render cluster

            // Show/hide BottomSheet content
            showContent(parkingHeader, parkingContent, 101, bottomSheetChangeListener);
            // The sheet content is set and collapsed at once, before the header and content views
            // are refilled below.
            collapseBottomSheet();

            // Update Content & listeners
            parkingHeader.setupData(selectedLot);
            parkingHeader.setupCallbacks(headerCallbacks);
            parkingContent.setupData(selectedLot);

            // Fire show content sheet operation
            if (getBottomSheetState() != 101) {
                showParkingContentSheet();
            } else {
                // Just re-evaluate peek height
                evaluatePeekHeight(parkingHeader);
                resetBottomSheet();
            }
        }
    }

    //endregion
}
