package com.ralnobex.model;

import b.b.c.a.g.b_2;

import com.google.android.gms.maps.model.LatLng;

/**
 * Fields are never assigned in this class, so reference fields can be null. f() builds a new
 * LatLng on each call.
 */
public class Pharmacy implements b_2 {
    private String id;
    private String name;
    private double lat;
    private double lng;
    private Poi poi;
    private String website;
    private String address;
    private String phone;
    private OpeningHours openingHours;

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    @Override
    public LatLng f() {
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

    /**
     * Inherited from b_2 interface
     */

    @Override
    public String a() {
        return null;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
