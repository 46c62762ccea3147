// Stand-in for Google Play services location: LocationRequest, the accuracy and intervals asked for.
package com.google.android.gms.location;

public final class LocationRequest {
    private int priority = 102;
    private long intervalMs = 3600000L;
    private long fastestIntervalMs = 600000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        intervalMs = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestIntervalMs = millis;
        return this;
    }
}
