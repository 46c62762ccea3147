// Stand-in for Google Play services maps: SupportMapFragment, a support Fragment with a plain mid-grey View (black and white toolbar buttons both show on it) whose GoogleMap is handed to onMapReady on the main looper.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private CameraPosition initialCamera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2f);
    private GoogleMap map;

    /** Takes the first camera from the layout's cameraTargetLat, cameraTargetLng and cameraZoom attributes when present. */
    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        double lat = initialCamera.target.latitude;
        double lng = initialCamera.target.longitude;
        float zoom = initialCamera.zoom;
        // Only these three attributes are read, while the real fragment also reads the other map
        // attributes, such as map type and UI controls.
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("cameraTargetLat".equals(name)) {
                lat = attrs.getAttributeFloatValue(i, (float) lat);
            } else if ("cameraTargetLng".equals(name)) {
                lng = attrs.getAttributeFloatValue(i, (float) lng);
            } else if ("cameraZoom".equals(name)) {
                zoom = attrs.getAttributeFloatValue(i, zoom);
            }
        }
        initialCamera = CameraPosition.fromLatLngZoom(new LatLng(lat, lng), zoom);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFF808080);
        map = new GoogleMap(view, initialCamera);
        for (OnMapReadyCallback callback : waiting) {
            postReady(callback);
        }
        waiting.clear();
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
        } else {
            postReady(callback);
        }
    }

    /** onMapReady, then one camera-idle round as the map settles. */
    private void postReady(final OnMapReadyCallback callback) {
        handler.post(() -> {
            callback.onMapReady(map);
            map.cameraMoved();
        });
    }
}
