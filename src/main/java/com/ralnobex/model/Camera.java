/*
 * Models a traffic camera read from JSON as a map cluster item. It keeps a name, coordinates and a
 * snapshot reference, and reports its position from the stored latitude and longitude.
 */
package com.ralnobex.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.maps.android.clustering.ClusterItem;
import com.ralnobex.utils.JsonUtils;

public class Camera implements ClusterItem {

    private String snapshot;
    private double lat;
    private double lng;
    private String name;

    public Camera(JsonObject camera) {
        name = JsonUtils.optStringOrEmpty(camera, "name");
        lat = JsonUtils.optDouble(camera, "lat");
        lng = JsonUtils.optDouble(camera, "lng");
        JsonUtils.optStringOrEmpty(camera, "mjpegStreamUrl");

        if (camera.has("id")) {
            JsonUtils.optStringOrEmpty(camera, "id");
        } else {
            JsonUtils.optStringOrEmpty(camera, "ufid");
        }

        // snapshotId takes precedence whenever that key exists, even if snapshotUrl is also
        // present, so snapshot holds one or the other.
        if (camera.has("snapshotId")) {
            snapshot = JsonUtils.optStringOrEmpty(camera, "snapshotId");
        } else {
            snapshot = JsonUtils.optStringOrEmpty(camera, "snapshotUrl");
        }
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getName() {
        return name;
    }

    public String getSnapshot() {
        return snapshot;
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(lat,lng);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }
}
