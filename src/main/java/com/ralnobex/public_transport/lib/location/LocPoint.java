/*
 * Immutable coordinate pair that saves and restores itself through the ApiDataIO streams, latitude
 * first and then longitude. CREATOR must read in the same order that save writes, or the two
 * values swap.
 */
package com.ralnobex.public_transport.lib.location;

import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;

/** A latitude and longitude; missing coordinates (NaN) or exactly (0, 0) make it invalid. */
public class LocPoint extends ApiBase.ApiParcelable {
    public static final LocPoint INVALID = new LocPoint(Double.NaN, Double.NaN);

    public static final ApiBase.ApiCreator<LocPoint> CREATOR = new ApiBase.ApiCreator<LocPoint>() {
        @Override
        public LocPoint create(ApiDataIO.ApiDataInput in) {
            return new LocPoint(in.readDouble(), in.readDouble());
        }

        @Override
        public LocPoint[] newArray(int size) {
            return new LocPoint[size];
        }
    };

    private final double latitude;
    private final double longitude;

    public LocPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isValid() {
        // Example: (48.37, 17.59) and (0, 10) are valid; (0, 0) and any point with a NaN
        // coordinate are not.
        return !Double.isNaN(latitude) && !Double.isNaN(longitude) && (latitude != 0 || longitude != 0);
    }

    @Override
    public void save(ApiDataIO.ApiDataOutput out, int flags) {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocPoint))
            return false;
        LocPoint other = (LocPoint) o;
        // Double.compare makes NaN equal NaN, so a point with both coordinates NaN equals INVALID,
        // and it tells 0.0 from -0.0, which == would not.
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        // Built from the same bit patterns that Double.compare uses, so equal points always hash
        // alike.
        return 31 * Double.valueOf(latitude).hashCode() + Double.valueOf(longitude).hashCode();
    }
}
