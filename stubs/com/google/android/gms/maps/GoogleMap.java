// Stand-in for Google Play services maps: GoogleMap, keeping what the app puts on the map, its camera, padding, style and listeners (no tiles are drawn).
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    private static final float MIN_ZOOM = 2f;
    /**
     * A fixed ceiling, where the real map's maximum zoom depends on the location and the map type.
     */
    private static final float MAX_ZOOM = 21f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    // callers pass none, and animations are applied at once
    public interface CancelableCallback {
    }

    // these three are implemented by maps-utils' MarkerManager; the map has no info windows or dragging, so it calls none of their methods
    public interface OnInfoWindowClickListener {
    }

    public interface OnMarkerDragListener {
    }

    public interface InfoWindowAdapter {
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition camera;
    private float minZoom = MIN_ZOOM;
    private MapStyleOptions mapStyle;
    private boolean trafficEnabled;
    private boolean cameraEventsPending;

    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnPolylineClickListener onPolylineClickListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnCameraIdleListener onCameraIdleListener;

    GoogleMap(View view, CameraPosition camera) {
        this.view = view;
        this.camera = camera;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(polylines, options);
    }

    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon(polygons, options);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), padding.clone(), view.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(getProjection());
        camera = CameraPosition.fromLatLngZoom(next.target, Math.max(minZoom, Math.min(MAX_ZOOM, next.zoom)));
        cameraMoved();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Applied at once. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        // Always returns true here, while the real map returns false when the style can't be
        // parsed.
        return true;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = Math.max(MIN_ZOOM, zoom);
    }

    /** Throws SecurityException when enabling without a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        // Passing this check keeps no state and shows nothing, unlike the real map, which turns on
        // its my-location layer.
        if (enabled && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /** The map draws no my-location button and gets no fixes, so the listener is never told. */
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }

    /** The map draws no my-location button and gets no fixes, so the listener is never told. */
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
    }

    /** Nothing is left to load, so the callback is posted to the main looper at once. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            handler.post(callback::onMapLoaded);
        }
    }

    /** Posts one camera-idle call for all moves made before it runs. */
    void cameraMoved() {
        if (cameraEventsPending) {
            return;
        }
        cameraEventsPending = true;
        handler.post(() -> {
            cameraEventsPending = false;
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    // Stand-in only: what a test reads from and does to the map.

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(new ArrayList<>(polygons));
    }

    public MapStyleOptions getMapStyle() {
        return mapStyle;
    }

    /** A tap on a marker: the app's listener, else (or when it returns false) the camera centres on the marker. */
    public boolean clickMarker(Marker marker) {
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
        return consumed;
    }

    public void clickMap(LatLng point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /** Only a clickable line reaches the listener, as on a device. */
    public void clickPolyline(Polyline polyline) {
        if (polyline.isClickable() && onPolylineClickListener != null) {
            onPolylineClickListener.onPolylineClick(polyline);
        }
    }

    /** Only a clickable polygon reaches the listener, as on a device. */
    public void clickPolygon(Polygon polygon) {
        if (polygon.isClickable() && onPolygonClickListener != null) {
            onPolygonClickListener.onPolygonClick(polygon);
        }
    }
}
