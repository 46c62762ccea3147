// Stand-in for Google Play services location: LocationRequest, the accuracy and intervals asked for (the stand-in gives only the last location, so they are not kept).
package com.google.android.gms.location;

public final class LocationRequest {
    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
