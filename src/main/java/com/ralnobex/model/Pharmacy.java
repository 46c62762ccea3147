/*
 * Describes one pharmacy as a map cluster item, with identity, coordinates, contact details,
 * opening hours, a photo and a status string, all exposed through read-only getters.
 */
package com.ralnobex.model;

import com.google.maps.android.clustering.ClusterItem;

import com.google.android.gms.maps.model.LatLng;

/**
 * Fields are never assigned in this class, so reference fields can be null. getPosition() builds a new
 * LatLng on each call.
 */
public class Pharmacy implements ClusterItem {
    private String id;
    private String name;
    private double lat;
    private double lng;
    private Poi poi;
    private String website;
    private String address;
    private String phone;
    private OpeningHours openingHours;
    private String photo;
    private String status;

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    /**
     * lat and lng are primitives, so if nothing assigns them they read as 0.0, and getPosition
     * then returns the point 0,0.
     */
    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Override
    public LatLng getPosition() {
        return new LatLng(lat, lng);
    }

    public String getId() {
        return id;
    }

    public OpeningHours getOpeningHours() {
        return openingHours;
    }

    public String getWebsite() {
        return website;
    }

    public Poi getPoi() {
        return poi;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoto() {
        return photo;
    }

    /**
     * "Opened", "Closing" or "Closed".
     */
    public String getStatus() {
        return status;
    }

    /**
     * Inherited from ClusterItem interface
     */

    @Override
    public String getSnippet() {
        // Null snippet and title mean the cluster item supplies neither; callers that need a label
        // use getName.
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
