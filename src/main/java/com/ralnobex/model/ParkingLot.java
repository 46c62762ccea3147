/*
 * Describes one parking lot for a clustered Google map: identity, coordinates, flags, contact
 * details, and nested objects for opening hours, entrances, occupancy, payment, accessibility,
 * accessories and statistics. No constructor or setter here assigns a field, so every value comes
 * from outside this class's code. Until then, reference fields are null and numbers and flags are
 * 0 or false. As a ClusterItem, it gives the clustering library its position through getPosition.
 */
package com.ralnobex.model;

import com.google.maps.android.clustering.ClusterItem;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class ParkingLot implements ClusterItem {
    private String id;
    private String name;
    private double lat;
    private double lng;
    private boolean open24h;
    private boolean free;
    private Poi poi;
    private String website;
    private String description;
    private String address;
    private String phone;
    private String email;
    private OpeningHours openingHours;
    private List<Entrance> entrances;
    private ParkingLotOccupancy occupancy;
    private ParkingLotPayment payment;
    private ParkingLotAccessibility accessibility;
    private ParkingLotAccessories accessories;
    private ParkingLotStatistics statistics;
    private String photo;
    private String parkingType;
    private String rate;
    private String provider;

    public ParkingLotAccessibility getAccessibility() {
        return accessibility;
    }

    public ParkingLotAccessories getAccessories() {
        return accessories;
    }

    public String getPhone() {
        return phone;
    }

    public List<Entrance> getEntrances() {
        return entrances;
    }

    @Override
    public LatLng getPosition() {
        // Builds a new LatLng from lat and lng on every call, so the returned object is never
        // shared between calls.
        return new LatLng(lat, lng);
    }

    public String getAddress() {
        return address;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getId() {
        return id;
    }

    public ParkingLotOccupancy getOccupancy() {
        return occupancy;
    }

    public OpeningHours getOpeningHours() {
        return openingHours;
    }

    public ParkingLotPayment getPayment() {
        return payment;
    }

    public Poi getPoi() {
        return poi;
    }

    public String getWebsite() {
        return website;
    }

    public ParkingLotStatistics getStatistics() {
        return statistics;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isOpen24h() {
        return open24h;
    }

    public String getPhoto() {
        return photo;
    }

    /**
     * "OnStreet" or "OffStreet".
     */
    public String getParkingType() {
        return parkingType;
    }

    public String getRate() {
        return rate;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * Inherited from ClusterItem interface
     */

    @Override
    public String getSnippet() {
        // Returns null, so the cluster item offers no snippet text.
        return null;
    }

    @Override
    public String getTitle() {
        // Returns null rather than the lot's name; code that needs the name must call getName.
        return null;
    }
}
