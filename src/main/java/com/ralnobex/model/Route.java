/*
 * Holds one computed route between two addresses: start and end coordinates, map bounds, integer
 * length and duration, an encoded polyline string and a summary. equals compares all nine fields
 * and hashCode mixes the same nine, so routes that are equal also share a hash. The class is
 * Parcelable so a route can pass between Android components, and writeToParcel and the Parcel
 * constructor share one fixed field order.
 */
package com.ralnobex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class Route implements Parcelable {
    private String startAddress;
    private String endAddress;
    private LatLng start;
    private LatLng end;
    private LatLngBounds bounds;
    private int length;
    private int duration;
    private String polyline;
    private String summary;

    public Route(String startAddress, String endAddress, LatLng start, LatLng end, LatLngBounds bounds, int length, int duration, String polyline, String summary) {
        this.startAddress = startAddress;
        this.endAddress = endAddress;
        this.start = start;
        this.end = end;
        this.bounds = bounds;
        this.length = length;
        this.duration = duration;
        this.polyline = polyline;
        this.summary = summary;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes means a subclass instance never equals a Route, which keeps
        // equals symmetric.
        if (o == null || Route.class != o.getClass()) return false;

        Route route = (Route) o;

        // The int fields are compared first because they are cheapest; any mismatch returns false
        // before the string and coordinate checks.
        if (length != route.length) return false;
        if (duration != route.duration) return false;
        // Each nullable field matches when both sides are null or when equals holds. For example,
        // startAddress null on one side and "A" on the other gives false.
        return !(startAddress != null ? !startAddress.equals(route.startAddress) : route.startAddress != null)
                && !(endAddress != null ? !endAddress.equals(route.endAddress) : route.endAddress != null)
                && !(start != null ? !start.equals(route.start) : route.start != null)
                && !(end != null ? !end.equals(route.end) : route.end != null)
                && !(bounds != null ? !bounds.equals(route.bounds) : route.bounds != null)
                && !(polyline != null ? !polyline.equals(route.polyline) : route.polyline != null)
                && !(summary != null ? !summary.equals(route.summary) : route.summary != null);
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    @Override
    public int hashCode() {
        // Null fields add 0, and each step multiplies by 31 before adding the next field, with int
        // overflow wrapping silently. For example, if only length is 5 and everything else is null
        // or 0, the result goes 0, then 5 after length, 155 after duration, 4805 after polyline
        // and 148955 after summary.
        int result = startAddress != null ? startAddress.hashCode() : 0;
        result = 31 * result + (endAddress != null ? endAddress.hashCode() : 0);
        result = 31 * result + (start != null ? start.hashCode() : 0);
        result = 31 * result + (end != null ? end.hashCode() : 0);
        result = 31 * result + (bounds != null ? bounds.hashCode() : 0);
        result = 31 * result + length;
        result = 31 * result + duration;
        result = 31 * result + (polyline != null ? polyline.hashCode() : 0);
        result = 31 * result + (summary != null ? summary.hashCode() : 0);
        return result;
    }

    public int getLength() {
        return length;
    }

    public int getDuration() {
        return duration;
    }

    public String getEndAddress() {
        return endAddress;
    }

    public LatLng getEnd() {
        return end;
    }

    public String getPolyline() {
        return polyline;
    }

    public String getStartAddress() {
        return startAddress;
    }
    public LatLng getStart() {
        return start;
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Parcelable implementation
     */

    public static final Creator<Route> CREATOR = new Creator<Route>() {
        @Override
        public Route createFromParcel(Parcel source) {
            return new Route(source);
        }

        @Override
        public Route[] newArray(int size) {
            return new Route[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.startAddress);
        dest.writeString(this.endAddress);
        // writeValue records each object's type before its contents and accepts null, so a missing
        // start, end or bounds comes back as null.
        dest.writeValue(this.start);
        dest.writeValue(this.end);
        dest.writeValue(this.bounds);
        dest.writeInt(this.length);
        dest.writeInt(this.duration);
        dest.writeString(this.polyline);
        dest.writeString(this.summary);
    }

    protected Route(Parcel in) {
        this.startAddress = in.readString();
        this.endAddress = in.readString();
        // Reads mirror writeToParcel exactly: startAddress, endAddress, start, end, bounds, length,
        // duration, polyline, summary.
        this.start = (LatLng) in.readValue(LatLng.class.getClassLoader());
        // The class loader given to readValue resolves the stored Parcelable type. The cast throws
        // ClassCastException if that slot holds a different type.
        this.end = (LatLng) in.readValue(LatLng.class.getClassLoader());
        this.bounds = (LatLngBounds) in.readValue(LatLngBounds.class.getClassLoader());
        this.length = in.readInt();
        this.duration = in.readInt();
        this.polyline = in.readString();
        this.summary = in.readString();
    }
}
