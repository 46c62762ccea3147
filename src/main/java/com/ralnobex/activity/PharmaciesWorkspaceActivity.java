/*
 * Shows pharmacies as clustered markers on a Google map, with a bottom sheet for either the tapped
 * pharmacy or a general info header. onCreate inflates the sheet views, builds the toolbar and
 * requests the map. onMapReady then creates the ClusterManager with a custom renderer and triggers
 * the first load through DataManager. handlePharmacyData fills the cluster manager, and after the
 * first successful load it starts 60-second polling whose ticks call fetchPharmacies(true). The
 * selectedPharmacy field is shared by the selection code, the sheet listener and the renderer,
 * which compares each item against it to pick the highlighted icon.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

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
import com.ralnobex.model.Pharmacy;
import com.ralnobex.model.PharmacyObject;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetPharmacyContent;
import com.ralnobex.view.BottomSheetPharmacyHeader;

import java.util.ArrayList;
import java.util.Collection;

public class PharmaciesWorkspaceActivity extends WorkspaceActivity
        implements OnMapReadyCallback,
        ClusterManager.OnClusterClickListener,
        ClusterManager.OnClusterItemClickListener,
        GoogleMap.OnCameraIdleListener,
        WorkspaceActivity.IPollingListener {

    /**
     * Both are set to this in onCreate; activity is later handed to setPollingListener so onPoll
     * receives the polling ticks.
     */
    private Context context;
    private PharmaciesWorkspaceActivity activity;

    /**
     * Created in onCreate with no explicit looper, so the delayed sheet swaps (200 ms) and the
     * refresh stop (400 ms) run on the thread that created the activity.
     */
    private Handler handler;

    private DataManager dataManager;

    /**
     * Null while nothing is selected; the renderer calls equals on it for every drawn item, so
     * changing it only affects markers that are redrawn afterwards.
     */
    private Pharmacy selectedPharmacy;

    /**
     * Created in onMapReady, so it is null until the map is ready; the first fetch is started only
     * after it exists.
     */
    private ClusterManager<Pharmacy> clusterManager;

    /**
     * Holds the last non-null load result; onCameraIdle and the zoom-out button both read its
     * list, and a failed poll leaves it unchanged.
     */
    private PharmacyObject pharmacyData;

    private MarkerClusterCache markerClusterCache;

    /**
     * Sheet id 101 is the one shown with the pharmacy header, so hiding that sheet clears the
     * selection and the marker returns to its normal icon.
     */
    private IWorkspaceBottomSheetChangeListener sheetChangeListener = (workspaceId, newState) -> {
        if (workspaceId == 101 && newState == BS_STATE_HIDDEN) {
            deselectPharmacy();
        }
    };

    private BottomSheetPharmacyHeader pharmacyHeader;
    private BottomSheetPharmacyContent pharmacyContent;
    private RelativeLayout workspaceHeader;

    /**
     * Handed to pharmacyHeader in selectPharmacy; when the header invokes it, the bottom sheet is
     * hidden.
     */
    BottomSheetPharmacyHeader.IBottomSheetCallbacks headerCallbacks = () -> PharmaciesWorkspaceActivity.this.hideBottomSheet();

    private void deselectPharmacy() {
        // Does nothing while no pharmacy is selected or while getMap() returns null.
        if (selectedPharmacy == null || getMap() == null) {
            return;
        }
        // The field is cleared before re-adding, so a local copy is kept for the addItem call.
        Pharmacy deselectedPharmacy = selectedPharmacy;

        // re-adding the item makes the renderer redraw it with the unselected icon
        this.clusterManager.removeItem(selectedPharmacy);
        // Clearing the field before addItem makes the renderer's equals check fail for this item,
        // so it gets the unselected icon.
        selectedPharmacy = null;

        this.clusterManager.addItem(deselectedPharmacy);
        this.clusterManager.cluster();
    }

    /**
     * Hides whatever sheet is showing, then after 200 ms puts the pharmacy header and content in
     * under id 101, resets the sheet and reschedules the hide listener.
     */
    private void showPharmacyHeaderSheet() {
        hideBottomSheet();
        this.handler.postDelayed(() -> {
            PharmaciesWorkspaceActivity.this.showContent(PharmaciesWorkspaceActivity.this.pharmacyHeader, PharmaciesWorkspaceActivity.this.pharmacyContent, 101, null);
            PharmaciesWorkspaceActivity.this.resetBottomSheet();
            PharmaciesWorkspaceActivity.this.scheduleBottomSheetListener(PharmaciesWorkspaceActivity.this.sheetChangeListener);
        }, 200);
    }

    /**
     * Same sequence as the pharmacy sheet but with the info header under id 100 and no content;
     * the deselect inside the delayed block returns the previously selected marker to its normal
     * icon.
     */
    private void showWorkspaceHeaderSheet() {
        hideBottomSheet();
        this.handler.postDelayed(() -> {
            PharmaciesWorkspaceActivity.this.deselectPharmacy();
            PharmaciesWorkspaceActivity.this.showContent(PharmaciesWorkspaceActivity.this.workspaceHeader, null, 100, null);
            PharmaciesWorkspaceActivity.this.resetBottomSheet();
            PharmaciesWorkspaceActivity.this.scheduleBottomSheetListener(PharmaciesWorkspaceActivity.this.sheetChangeListener);
        }, 200);
    }

    // shows only the pharmacies that lie in the visible part of the map
    @Override
    public void onCameraIdle() {
        // Before the first successful load there is nothing to filter, so the camera move is
        // ignored.
        if (pharmacyData != null && pharmacyData.getPharmacies() != null) {
            ArrayList<Pharmacy> visiblePharmacies = new ArrayList<>();
            // Items are cleared first so markers that left the view are dropped; for example, 30
            // pharmacies with 5 in view leave exactly those 5 items.
            clusterManager.clearItems();
            for (Pharmacy pharmacy : this.pharmacyData.getPharmacies()) {
                if (isLatLngVisible(pharmacy.getPosition())) {
                    visiblePharmacies.add(pharmacy);
                }
            }
            clusterManager.addItems(visiblePharmacies);
            clusterManager.cluster();
        }
    }

    /**
     * The order matters: the sheet views and toolbar are set up before getMapAsync, whose callback
     * starts the data load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pharmacies_workspace);

        addMapLayout(true);
        setRefreshColors(R.color.colorAppPharmacy, R.color.colorAppPharmacy);

        context = this;
        activity = this;
        this.handler = new Handler();
        this.markerClusterCache = new MarkerClusterCache();
        this.dataManager = DataManager.getInstance();

        // Both sheet views are inflated once without a parent and reused for every selection by
        // calling setupData on them again.
        pharmacyHeader = (BottomSheetPharmacyHeader) getInflater().inflate(R.layout.layout_bts_pharmacy_marker_header, null);
        pharmacyContent = (BottomSheetPharmacyContent) getInflater().inflate(R.layout.layout_bts_pharmacy_marker_content, null);

        setupToolbar(R.drawable.ic_back_icon_black, true,
                R.drawable.ic_workspace_tile_pharmacies, getString(R.string.title_pharmacy), R.color.colorAppBlack,
                R.drawable.ic_dashboard_icon_info_black, true,
                R.drawable.ic_workspace_btn_center_black, true,
                R.drawable.ic_workspace_btn_zoomout_black, true,
                new IWorkspaceToolbarClickListener() {
                    // Clears any selection, then centres on the user's location at zoom 17.
                    @Override
                    public void onMyLocationClick() {
                        PharmaciesWorkspaceActivity.this.deselectPharmacy();
                        PharmaciesWorkspaceActivity.this.moveToCurrentLocation(17);
                    }

                    // Inflates the info header lazily on first use; if the info sheet (id 100) is
                    // already the current one it is only toggled, otherwise the sheet content is
                    // swapped.
                    @Override
                    public void onInfoClick() {
                        if (PharmaciesWorkspaceActivity.this.workspaceHeader == null) {
                            PharmaciesWorkspaceActivity.this.workspaceHeader
                                    = (RelativeLayout) PharmaciesWorkspaceActivity.this.getInflater().inflate(R.layout.layout_bts_pharmacy_workspace_header, null);
                        }
                        if (PharmaciesWorkspaceActivity.this.getWorkspaceId() == 100) {
                            PharmaciesWorkspaceActivity.this.toggleBottomSheet();
                        } else {
                            PharmaciesWorkspaceActivity.this.showWorkspaceHeaderSheet();
                        }
                    }

                    // Fits every pharmacy into view; nothing happens while the map or the data is
                    // missing.
                    @Override
                    public void onZoomOutClick() {
                        PharmaciesWorkspaceActivity.this.deselectPharmacy();
                        if (getMap() != null && pharmacyData != null && pharmacyData.getPharmacies() != null) {
                            if (pharmacyData.getPharmacies().size() > 0) {
                                // With two valid pharmacies, for example, the bounds become the
                                // smallest box holding both points.
                                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                                boolean included = false;
                                for (Pharmacy pharmacy : pharmacyData.getPharmacies()) {
                                    // Pharmacies with invalid coordinates are left out of the
                                    // bounds. The padding is 20, and with no pharmacies at all, or
                                    // none with a valid position, the camera falls back to zoom 11.
                                    if (Utils.isValidLocation(pharmacy.getLat(), pharmacy.getLng())) {
                                        boundsBuilder.include(new LatLng(pharmacy.getLat(), pharmacy.getLng()));
                                        included = true;
                                    }
                                }
                                if (included) {
                                    zoomToBounds(boundsBuilder.build(), 20);
                                } else {
                                    zoomToCenter(11);
                                }
                            } else {
                                zoomToCenter(11);
                            }
                        }

                    }
                });

        // The callback arrives later in onMapReady; the cast requires the layout's fragment_map to
        // be a SupportMapFragment.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Cancels DataManager's pharmacy request before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (this.dataManager != null) {
            this.dataManager.cancelPharmacies();
        }
        super.onDestroy();
    }

    /**
     * Restarts the polling stopped in onStop, but only when DataManager reports pharmacy loading
     * as running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (this.dataManager != null && this.dataManager.isPharmaciesRunning()) {
            startPolling();
        }
    }

    /**
     * Polling is paused while the activity is not visible.
     */
    @Override
    public void onStop() {
        stopPolling();
        super.onStop();
    }

    /**
     * A polling tick does a quiet fetch: no spinner and no offline dialog.
     */
    @Override
    public void onPoll() {
        fetchPharmacies(true);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, PharmaciesWorkspaceActivity.class);
    }

    /**
     * A user-driven fetch shows the spinner and, when offline, turns it off and shows the error
     * dialog; a polling fetch does neither. The result is dropped once the activity is finishing,
     * and the cached flag is not used.
     */
    private void fetchPharmacies(boolean isPolling) {
        if (Utils.isNetworkAvailable(context)) {
            if (!isPolling) {
                getSwipeRefreshLayout().setRefreshing(true);
            }
            dataManager.loadPharmacies(isPolling, ((result, polled, cached) -> {
                if (!isFinishing()) {
                    handlePharmacyData(result, polled);
                }
            }));
        } else {
            if (!isPolling) {
                getSwipeRefreshLayout().setRefreshing(false);
                showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection),
                        89);
            }
        }
    }

    /**
     * Zooms to the box around all members of the cluster with padding 20; returning true marks the
     * click as handled.
     */
    @Override
    public boolean onClusterClick(Cluster cluster) {
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        for (Pharmacy pharmacy : (Collection<Pharmacy>) cluster.getItems()) {
            boundsBuilder.include(pharmacy.getPosition());
        }
        zoomToBounds(boundsBuilder.build(), 20);
        return true;
    }

    /**
     * The cluster manager holds only Pharmacy items, so the cast matches what was added.
     */
    @Override
    public boolean onClusterItemClick(ClusterItem item) {
        Pharmacy pharmacy = (Pharmacy) item;
        selectPharmacy(pharmacy);
        return true;
    }

    /**
     * Ignores null and a repeat tap on the already selected pharmacy. Adding the item and
     * re-clustering lets the renderer redraw it against the new selectedPharmacy, and then both
     * sheet views are bound to it.
     */
    public void selectPharmacy(Pharmacy selectedPharmacy) {
        if (selectedPharmacy == null || selectedPharmacy.equals(this.selectedPharmacy)) {
            return;
        }

        this.selectedPharmacy = selectedPharmacy;

        this.clusterManager.addItem(this.selectedPharmacy);
        this.clusterManager.cluster();

        pharmacyHeader.setupData(this.selectedPharmacy);
        pharmacyHeader.setupCallbacks(this.headerCallbacks);
        pharmacyContent.setupData(this.selectedPharmacy);

        // If the pharmacy sheet is not already showing, it is brought in with the delayed swap;
        // otherwise the peek height is recomputed for the new header and the sheet is reset in
        // place.
        if (getWorkspaceId() != 101) {
            showPharmacyHeaderSheet();
        } else {
            evaluatePeekHeight(pharmacyHeader);
            resetBottomSheet();
        }
    }

    /**
     * Four cases: a null poll result does nothing; a null first load shows the no-data dialog; a
     * non-null poll replaces all items; a non-null first load also starts polling every 60000 ms.
     */
    private void handlePharmacyData(final PharmacyObject pharmacyData,
                                    boolean isPolling) {
        if (pharmacyData != null || !isPolling) {
            if (pharmacyData == null) {
                showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg),
                        89);
            } else {
                if (isPolling) {
                    // A poll re-adds the whole list, not only the visible part, until the next
                    // camera idle filters it again.
                    clusterManager.clearItems();
                } else {
                    setPollingListener(activity);
                    setPollingInterval(60000);
                    startPolling();
                }

                this.pharmacyData = pharmacyData;

                this.clusterManager.addItems(pharmacyData.getPharmacies());
                this.clusterManager.cluster();

                // The open sheet views are re-bound so they keep showing the selected pharmacy
                // after the refresh.
                if (selectedPharmacy != null) {
                    pharmacyHeader.setupData(selectedPharmacy);
                    pharmacyContent.setupData(selectedPharmacy);
                }
            }
        }
        // For any non-polling result, null or not, the spinner stops and the camera moves to the
        // user at zoom 17 after 400 ms.
        if (!isPolling) {
            handler.postDelayed(() -> {
                getSwipeRefreshLayout().setRefreshing(false);
                moveToCurrentLocation(17);
            }, 400);
        }
    }

    /**
     * A missing style resource is logged and the default style is kept. The map's marker clicks
     * are routed to the cluster manager and camera-idle events to onCameraIdle, then the first
     * user-driven fetch starts.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        try {
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
        } catch (Resources.NotFoundException e) {
            timber.log.Timber.e(e);
        }
        clusterManager = new ClusterManager<>(this, googleMap);
        clusterManager.setAnimation(false);
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setRenderer(new CustomClusterRenderer(this, googleMap, clusterManager));

        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setOnCameraIdleListener(this);

        fetchPharmacies(false);
    }

    /**
     * Keeps the base clustering behaviour and only swaps in the cached bitmaps for single markers
     * and clusters.
     */
    private class CustomClusterRenderer extends DefaultClusterRenderer<Pharmacy> {

        CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<Pharmacy> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(Pharmacy item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);
        }

        /**
         * The icon is set on the finished marker, so the selected look follows selectedPharmacy at
         * the moment of rendering.
         */
        @Override
        protected void onClusterItemRendered(Pharmacy item, Marker marker) {
            super.onClusterItemRendered(item, marker);
            marker.setIcon(markerClusterCache.getMarkerIcon(item, item.equals(selectedPharmacy)));
        }

        /**
         * The cluster icon is set in the options before its marker is created.
         */
        @Override
        protected void onBeforeClusterRendered(Cluster<Pharmacy> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
            markerOptions.icon(markerClusterCache.getClusterIcon(cluster));
        }
    }

    /**
     * Builds each icon lazily on first request and reuses it, so at most eight bitmaps are created
     * for the whole activity.
     */
    private class MarkerClusterCache {

        /**
         * Status "Opened" uses the pharmacy colour, "Closing" orange and any other value grey,
         * each with a selected and an unselected variant. The first pharmacy asking for a variant
         * supplies its position to the bitmap, and that descriptor is reused for all later
         * pharmacies.
         */
        BitmapDescriptor getMarkerIcon(Pharmacy pharmacy, boolean isSelected) {
            BitmapDescriptor icon;
            if (pharmacy.getStatus().equals("Opened")) {
                if (isSelected) {
                    if (openedSelectedIcon == null) {
                        openedSelectedIcon = BitmapDescriptorFactory.fromBitmap(createPharmacyBitmap(pharmacy, true, R.color.colorAppPharmacy));
                    }
                    icon = openedSelectedIcon;
                } else {
                    if (openedIcon == null) {
                        openedIcon = BitmapDescriptorFactory.fromBitmap(createPharmacyBitmap(pharmacy, false, R.color.colorAppPharmacy));
                    }
                    icon = openedIcon;
                }
            } else if (pharmacy.getStatus().equals("Closing")) {
                if (isSelected) {
                    if (closingSelectedIcon == null) {
                        closingSelectedIcon = BitmapDescriptorFactory.fromBitmap(createPharmacyBitmap(pharmacy, true, R.color.colorAppPharmacyOrange));
                    }
                    icon = closingSelectedIcon;
                } else {
                    if (closingIcon == null) {
                        closingIcon = BitmapDescriptorFactory.fromBitmap(createPharmacyBitmap(pharmacy, false, R.color.colorAppPharmacyOrange));
                    }
                    icon = closingIcon;
                }
            } else {
                if (isSelected) {
                    if (greySelectedIcon == null) {
                        greySelectedIcon = BitmapDescriptorFactory.fromBitmap(createPharmacyBitmap(pharmacy, true, R.color.colorAppPharmacyGrey));
                    }
                    icon = greySelectedIcon;
                } else {
                    if (greyIcon == null) {
                        greyIcon = BitmapDescriptorFactory.fromBitmap(createPharmacyBitmap(pharmacy, false, R.color.colorAppPharmacyGrey));
                    }
                    icon = greyIcon;
                }
            }
            return icon;
        }

        /**
         * A cluster turns grey as soon as one member's status is exactly "Closed"; members marked
         * "Closing" count as open. For example, three "Opened" and one "Closed" give the grey
         * icon.
         */
        BitmapDescriptor getClusterIcon(Cluster<Pharmacy> cluster) {
            BitmapDescriptor icon;
            boolean isOpened = true;
            for (Pharmacy member : cluster.getItems()) {
                if ("Closed".equals(member.getStatus())) {
                    isOpened = false;
                    break;
                }
            }
            if (isOpened) {
                if (clusterOpenedIcon == null) {
                    clusterOpenedIcon = BitmapDescriptorFactory.fromBitmap(createClusterBitmap(cluster.getPosition(), R.color.colorAppPharmacy));
                }
                icon = clusterOpenedIcon;
            } else {
                if (clusterGreyIcon == null) {
                    clusterGreyIcon = BitmapDescriptorFactory.fromBitmap(createClusterBitmap(cluster.getPosition(), R.color.colorAppPharmacyGrey));
                }
                icon = clusterGreyIcon;
            }
            return icon;
        }

        /**
         * Each field stays null until its variant is first requested.
         */
        private BitmapDescriptor openedIcon,
                openedSelectedIcon,
                closingIcon,
                closingSelectedIcon,
                greyIcon,
                greySelectedIcon,
                clusterOpenedIcon,
                clusterGreyIcon;

        /**
         * Only the corner colour and the selected flag vary; the vector icon, the other colours
         * and the side padding are fixed, and the result goes through createMarkerBitmap with
         * false.
         */
        private Bitmap createPharmacyBitmap(Pharmacy pharmacy, boolean isSelected, int cornerColor) {
            MarkerOptionsProperty properties = new MarkerOptionsProperty(
                    android.support.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_marker_icn_pharmacy, null),
                    null,
                    new LatLng(pharmacy.getLat(), pharmacy.getLng()),
                    R.color.colorAppWhite,
                    R.color.colorAppPharmacy,
                    R.color.colorAppWhite,
                    cornerColor,
                    isSelected,
                    getResources().getDimension(R.dimen.marker_oval_side_padding_2),
                    -1);
            return createMarkerBitmap(properties, false);
        }

        /**
         * Uses the grouped icon, puts cornerColor in both colour slots, is never drawn as
         * selected, and is rendered through getMarkerBitmap instead of createMarkerBitmap.
         */
        private Bitmap createClusterBitmap(LatLng position, int cornerColor) {
            MarkerOptionsProperty properties = new MarkerOptionsProperty(
                    android.support.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_marker_icn_groupped, null),
                    null,
                    position,
                    R.color.colorAppWhite,
                    cornerColor,
                    R.color.colorAppWhite,
                    cornerColor,
                    false,
                    getResources().getDimension(R.dimen.cluster_oval_side_padding),
                    -1);
            return getMarkerBitmap(properties);
        }
    }

}
