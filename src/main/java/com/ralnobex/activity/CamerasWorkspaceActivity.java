/*
 * Displays cameras loaded through DataManager as clustered map markers, with a bottom sheet
 * showing details of the camera the user taps. onCreate requests the map, and onMapReady builds
 * the ClusterManager before starting the load, because applyCameras, onCameraIdle and the
 * selection methods all use it. The selectedCamera field is the shared state: the renderer
 * compares each item with it to pick the selected or default icon, so selecting and deselecting
 * work by changing the field and re-clustering. Accelerometer and magnetometer events, registered
 * from onResume to onPause, open the full-screen stream when the device turns while the sheet is
 * expanded.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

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
import com.ralnobex.api.DataManager;
import com.ralnobex.model.Camera;
import com.ralnobex.model.CamerasObject;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.OrientationUtils;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetCamerasContent;
import com.ralnobex.view.BottomSheetCamerasHeader;

import java.util.ArrayList;
import java.util.Collection;

public class CamerasWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback, ClusterManager.OnClusterClickListener, ClusterManager.OnClusterItemClickListener,
        GoogleMap.OnCameraIdleListener, SensorEventListener {

    /**
     * Last orientation code, fed back into OrientationUtils on each sensor event; because it
     * starts at 6, a first reading of 1 or 3 already counts as a change in onSensorChanged.
     */
    private int orientation = 6;
    private Context context;
    private Handler handler;
    private DataManager dataManager;
    private CamerasObject cameras;
    private ClusterManager<Camera> clusterManager;
    /**
     * Builds marker and cluster icons on demand and keeps them, so each icon kind is turned into a
     * bitmap at most once.
     */
    private MarkerClusterCache markerCache;
    /**
     * Camera whose details the sheet shows; while it is null, every marker is rendered with the
     * default icon.
     */
    private Camera selectedCamera;

    private BottomSheetCamerasHeader cameraHeader;
    private BottomSheetCamerasContent cameraContent;

    /**
     * Both sensors deliver to the same onSensorChanged; they are looked up in onCreate and only
     * registered in onResume.
     */
    Sensor accelerometerSensor;
    Sensor magnetometerSensor;
    private SensorManager sensorManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cameras_workspace);
        addMapLayout(true);

        setRefreshColors(R.color.colorAppCameras, R.color.colorAppCameras);

        this.context = this;
        this.handler = new Handler();

        markerCache = new MarkerClusterCache();

        dataManager = DataManager.getInstance();

        sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Bottom sheet components
        cameraHeader = (BottomSheetCamerasHeader) getInflater().inflate(R.layout.layout_bts_cameras_marker_header, null);
        // Header and content are inflated without a parent so that selectCamera can hand them to
        // showContent.
        cameraContent = (BottomSheetCamerasContent) getInflater().inflate(R.layout.layout_bts_cameras_marker_content, null);

        setupToolbar(R.drawable.ic_back_icon_black, false,
                R.drawable.ic_workspace_tile_cameras, getString(R.string.dashboard_cameras), R.color.colorAppWhite,
                -1, true, R.drawable.ic_workspace_btn_center_black, false,
                R.drawable.ic_workspace_btn_zoomout_black, false, new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onMyLocationClick() {
                        refreshSelectedCamera();
                        // The selection is cleared first, so the marker gets its default icon back
                        // before the map moves to the user at zoom 17.
                        moveToCurrentLocation(17.0F);
                    }

                    @Override
                    public void onZoomOutClick() {
                        refreshSelectedCamera();
                        // Does nothing until the map is ready and a camera list has been loaded.
                        if (getMap() != null && cameras != null && cameras.getCameras() != null) {
                            if (cameras.getCameras().size() > 0) {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                // LatLngBounds.Builder.build() throws when no point was included,
                                // so this flag decides whether bounds can be built at all.
                                boolean included = false;
                                for (Camera camera : cameras.getCameras()) {
                                    if (Utils.isValidLocation(camera.getLat(), camera.getLng())) {
                                        builder.include(new LatLng(camera.getLat(), camera.getLng()));
                                        included = true;
                                    }
                                }
                                if (included) {
                                    // Fits all cameras with a valid location, using 20 as padding;
                                    // if only one camera is valid, the bounds shrink to that
                                    // single point.
                                    zoomToBounds(builder.build(), 20);
                                } else {
                                    zoomToCenter(11.0F);
                                }
                            } else {
                                // With an empty camera list, or none with a valid location, there
                                // are no bounds to fit, so the map zooms to the center at 11 instead.
                                zoomToCenter(11.0F);
                            }
                        }
                    }

                    @Override
                    public void onInfoClick() {

                    }
                });

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_map);
        // onMapReady runs later and asynchronously; until then clusterManager is null.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        if (dataManager != null) {
            // Cancels a pending camera load, so its callback does not run against a destroyed
            // activity.
            dataManager.cancelCameras();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Stops sensor updates while the screen is not in front, so turning the device cannot open
        // a stream in the background.
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both sensors are registered at the UI rate; onPause removes both with a single
        // unregister call.
        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetometerSensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        final int lastOrientation = orientation;
        orientation = OrientationUtils.getScreenOrientation(sensorEvent, orientation);
        // Open the stream in full screen when the orientation changes from 6/8 to 1/3
        if ((orientation == 1 || orientation == 3)
                && (lastOrientation == 6 || lastOrientation == 8)
        ) {
            if (cameraContent != null && cameraContent.getWholeUrl() != null) {
                // Opens the stream only when the sheet is at least fully expanded and the content
                // has a URL. For example, going from 6 to 1 with the sheet expanded starts the
                // stream, while the same turn with the sheet hidden does nothing.
                if (getBottomSheetState() >= BS_STATE_FULLY_EXPANDED) {
                    openStream(cameraContent.getWholeUrl());
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the activity comes back with the sheet still fully expanded, the selected camera is
        // shown again, just as the sheet listener does on entering that state.
        if (cameraContent != null && getBottomSheetState() == BS_STATE_FULLY_EXPANDED) {
            if (selectedCamera != null) {
                cameraContent.showCamera(selectedCamera);
            }
        }
    }

    @Override
    public void onStop() {
        if (cameraContent != null) {
            getBottomSheetState();
        }
        super.onStop();
    }


    /**
     * Builds the intent that starts this screen; it carries no extras.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, CamerasWorkspaceActivity.class);
    }

    /**
     * Passed to showContent in selectCamera, so it receives state changes only for the camera
     * sheet.
     */
    private IWorkspaceBottomSheetChangeListener bottomSheetChangeListener = new IWorkspaceBottomSheetChangeListener() {
        @Override
        public void onStateChanged(int workspaceId, int nextState) {
            // Sheet 101 reaching state 200 resets the selected marker's icon; entering 202 shows the
            // selected camera in the content.
            if (workspaceId == 101 && nextState == BS_STATE_HIDDEN) {
                refreshSelectedCamera();
            }

            if (cameraContent != null) {

            }

            if (cameraContent != null && nextState == BS_STATE_FULLY_EXPANDED) {
                if (selectedCamera != null) {
                    cameraContent.showCamera(selectedCamera);
                }
            }
        }
    };

    @Override
    public boolean onClusterClick(Cluster cluster) {
        // Zooms to the bounds of every camera in the tapped cluster with 20 of padding; returning
        // true consumes the click, so the library's default handling does not also run.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (Camera item : (Collection<Camera>)cluster.getItems()) {
            builder.include(item.getPosition());
        }
        zoomToBounds(builder.build(), 20);
        return true;
    }

    @Override
    public boolean onClusterItemClick(ClusterItem item) {
        // The cast holds because the manager is typed to Camera; returning true keeps the default
        // marker behaviour from running.
        selectCamera((Camera)item);
        return true;
    }

    /**
     * Ignores null and a tap on the camera that is already selected, compared with equals, so the
     * sheet is not rebuilt. selectedCamera is set before cluster(), so the renderer draws this
     * camera with the selected icon.
     */
    public void selectCamera(Camera camera) {
        if (camera != null && !camera.equals(selectedCamera)) {
            selectedCamera = camera;
            clusterManager.addItem(camera);
            clusterManager.cluster();

            // Show bottom sheet with detail of camera
            cameraHeader.setupData(selectedCamera);
            cameraHeader.setupCallbacks(bottomSheetCallbacks);
            cameraContent.setupData(selectedCamera);
            // The id 101 is the value the sheet listener checks before it clears the selection.
            showContent(cameraHeader, cameraContent, 101, bottomSheetChangeListener);
            expandBottomSheet();

            // Focus map on selected camera
            if (Utils.isValidLocation(selectedCamera.getLat(), selectedCamera.getLng())) {
                setCameraTarget(new LatLng(selectedCamera.getLat(), selectedCamera.getLng()));
            }
        }
    }

    /**
     * The header's close action hides the sheet.
     */
    BottomSheetCamerasHeader.IBottomSheetCallbacks bottomSheetCallbacks = new BottomSheetCamerasHeader.IBottomSheetCallbacks() {
        @Override
        public void onClose() {
            hideBottomSheet();
        }
    };

    /**
     * Needs to refresh selected camera marker with its up-to-date properties.
     */
    private void refreshSelectedCamera() {
        // Removes the camera, clears selectedCamera, then adds it back and re-clusters. The
        // renderer therefore draws it again, finds no match with selectedCamera and gives it the
        // default icon; clearing the field only after re-adding would keep the selected icon. The
        // map check guards clusterManager, which exists only after onMapReady.
        if (selectedCamera != null) {
            if (getMap() != null) {
                final Camera refreshCamera = selectedCamera;
                clusterManager.removeItem(selectedCamera);
                selectedCamera = null;
                clusterManager.addItem(refreshCamera);
                clusterManager.cluster();
            }
        }
    }

    @Override
    public void onCameraIdle() {
        // After each camera move, all items are replaced by the cameras inside the visible area,
        // so off-screen cameras are not clustered. For example, when zoomed into one district,
        // only that district's cameras stay in the manager.
        if (cameras != null && cameras.getCameras() != null) {
            ArrayList<Camera> newItems = new ArrayList<Camera>();
            clusterManager.clearItems();
            for (Camera camera : cameras.getCameras()) {
                if (isLatLngVisible(camera.getPosition())) {
                    newItems.add(camera);
                }
            }
            clusterManager.addItems(newItems);
            clusterManager.cluster();
        }
    }

    private void loadCameras() {
        // When offline, no request is made: the spinner stops and an error dialog is shown.
        if (Utils.isNetworkAvailable(context)) {
            getSwipeRefreshLayout().setRefreshing(true);
            dataManager.loadCameras((result, dbSucceeded, apiSucceeded) -> {
                // The result can arrive after the activity has started finishing; in that case it
                // is dropped.
                if (!isFinishing()) {
                    applyCameras(result);
                }
            });
        } else {
            getSwipeRefreshLayout().setRefreshing(false);
            showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection),
                    89);
        }
    }

    private void applyCameras(CamerasObject cameras) {
        // A null result shows the no-data dialog and keeps any cameras already loaded.
        if (cameras == null) {
            showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg),
                    89);
        } else {
            this.cameras = cameras;
            // Adds every camera here; the next onCameraIdle narrows the items to the visible ones.
            clusterManager.addItems(this.cameras.getCameras());
            clusterManager.cluster();
            // Puts the selected camera back into the header and content after a reload.
            if (selectedCamera != null) {
                cameraHeader.setupData(selectedCamera);
                cameraContent.setupData(selectedCamera);
            }
        }
        // Runs 400 ms later in both branches: it stops the spinner and triggers the toolbar's
        // zoom-out button.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getSwipeRefreshLayout().setRefreshing(false);
                // Simulate click function
                getZoomOutButton().performClick();
            }
        }, 400);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        // A style that cannot be loaded is only logged, and the map keeps its default look.
        try {
            googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(this, R.raw.cameras));
        } catch (Resources.NotFoundException e) {
            timber.log.Timber.e(e);
        }

        // Created here so that it exists before loadCameras delivers results.
        clusterManager = new ClusterManager<Camera>(this, googleMap);
        clusterManager.setAnimation(false);
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setRenderer(new CustomClusterRenderer(this, googleMap, clusterManager));
        // Sends marker taps to the ClusterManager, which then calls onClusterClick or
        // onClusterItemClick.
        googleMap.setOnMarkerClickListener(this.clusterManager);
        googleMap.setOnCameraIdleListener(this);
        loadCameras();
    }

    /**
     * Starts the full-screen stream activity for the given URL.
     */
    public void openStream(String url) {
        Intent intent = CamerasStreamFullscreenActivity.createIntent(context, url);
        startActivity(intent);
    }

    /**
     * Each icon is built from the first camera or cluster that asks for it and reused for all
     * later requests, whatever their position.
     */
    private class MarkerClusterCache {
        private BitmapDescriptor defaultIcon;
        private BitmapDescriptor selectedIcon;
        private BitmapDescriptor clusterIcon;

        private Bitmap createMarkerBitmap(Camera camera, boolean selected) {
            WorkspaceActivity.MarkerOptionsProperty markerProperty = new WorkspaceActivity.MarkerOptionsProperty(
                    android.support.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.marker_camera, null),
                    null,
                    new LatLng(camera.getLat(), camera.getLng()),
                    R.color.colorAppWhite,
                    R.color.colorAppCameras,
                    R.color.colorAppBlack,
                    R.color.colorAppCameras,
                    selected,
                    getResources().getDimension(R.dimen.marker_oval_side_padding_mid),
                    -1);

            return CamerasWorkspaceActivity.this.createMarkerBitmap(markerProperty, false);
        }

        /**
         * For example, the first camera rendered as selected builds selectedIcon, and every later
         * selected camera receives that same descriptor.
         */
        BitmapDescriptor getMarkerIcon(Camera camera, boolean selected) {
            if (selected) {
                if (selectedIcon == null) {
                    selectedIcon = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(camera, true));
                }
                return selectedIcon;
            } else {
                if (defaultIcon == null) {
                    defaultIcon = BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(camera, false));
                }
                return defaultIcon;
            }
        }

        /**
         * One descriptor is shared by every cluster, so clusters of different sizes look the same.
         */
        BitmapDescriptor getClusterIcon(Cluster<Camera> cluster) {
            if (clusterIcon == null) {
                clusterIcon = BitmapDescriptorFactory.fromBitmap(createClusterBitmap(cluster.getPosition()));
            }
            return clusterIcon;
        }

        private Bitmap createClusterBitmap(LatLng latLng) {
            WorkspaceActivity.MarkerOptionsProperty markerProperty = new WorkspaceActivity.MarkerOptionsProperty(
                    android.support.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_marker_icn_groupped, null),
                    null,
                    latLng,
                    R.color.colorAppWhite,
                    R.color.colorAppCameras,
                    R.color.colorAppWhite,
                    R.color.colorAppCameras,
                    false,
                    getResources().getDimension(R.dimen.cluster_oval_side_padding),
                    -1);

            return getMarkerBitmap(markerProperty);
        }
    }

    /**
     * Replaces the library's default icons with the cached ones.
     */
    private class CustomClusterRenderer extends com.google.maps.android.clustering.view.DefaultClusterRenderer<Camera> {
        CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<Camera> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(Camera item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);
        }

        @Override
        protected void onClusterItemRendered(Camera item, Marker marker) {
            super.onClusterItemRendered(item, marker);
            // The icon is set after the marker exists and is chosen by equality with
            // selectedCamera, so re-clustering after the field changes is what switches a marker
            // between icons.
            marker.setIcon(markerCache.getMarkerIcon(item, item.equals(selectedCamera)));
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<Camera> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
            // Sets the cluster icon in the options, before the cluster marker is created.
            markerOptions.icon(markerCache.getClusterIcon(cluster));
        }
    }
}
