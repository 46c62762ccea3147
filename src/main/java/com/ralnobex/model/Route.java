package com.ralnobex.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Value object. equals, hashCode and the Parcel code each cover all nine fields and must be
 * changed together.
 */
public class Route implements Parcelable {
    private String id;
    private String name;
    private LatLng start;
    private LatLng end;
    private LatLngBounds bounds;
    private int length;
    private int duration;
    private String startName;
    private String endName;

    public Route(String id, String name, LatLng start, LatLng end, LatLngBounds bounds, int length, int duration, String startName, String endName) {
        this.id = id;
        this.name = name;
        this.start = start;
        this.end = end;
        this.bounds = bounds;
        this.length = length;
        this.duration = duration;
        this.startName = startName;
        this.endName = endName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, a subclass instance never equals a Route.
        if (o == null || Route.class != o.getClass()) return false;

        Route route = (Route) o;

        if (length != route.length) return false;
        if (duration != route.duration) return false;
        // Each reference field is compared null-safely: two nulls match, and null against non-null
        // does not.
        return !(id != null ? !id.equals(route.id) : route.id != null)
                && !(name != null ? !name.equals(route.name) : route.name != null)
                && !(start != null ? !start.equals(route.start) : route.start != null)
                && !(end != null ? !end.equals(route.end) : route.end != null)
                && !(bounds != null ? !bounds.equals(route.bounds) : route.bounds != null)
                && !(startName != null ? !startName.equals(route.startName) : route.startName != null)
                && !(endName != null ? !endName.equals(route.endName) : route.endName != null);
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    @Override
    public int hashCode() {
        // Combines the fields in equals order with multiplier 31. For example, with all references
        // null, length 1 and duration 0, the running value goes 1, 31, 961, then 29791.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (start != null ? start.hashCode() : 0);
        result = 31 * result + (end != null ? end.hashCode() : 0);
        result = 31 * result + (bounds != null ? bounds.hashCode() : 0);
        result = 31 * result + length;
        result = 31 * result + duration;
        result = 31 * result + (startName != null ? startName.hashCode() : 0);
        result = 31 * result + (endName != null ? endName.hashCode() : 0);
        return result;
    }

    public int getLength() {
        return length;
    }

    public int getDuration() {
        return duration;
    }

    public String getName() {
        return name;
    }

    public LatLng getEnd() {
        return end;
    }

    public String getStartName() {
        return startName;
    }

    public String getId() {
        return id;
    }
    public LatLng getStart() {
        return start;
    }

    public String getEndName() {
        return endName;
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
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        // writeValue stores a type tag with each value, so start, end and bounds may be null and
        // must be read back with readValue in the same order.
        dest.writeValue(this.start);
        dest.writeValue(this.end);
        dest.writeValue(this.bounds);
        dest.writeInt(this.length);
        dest.writeInt(this.duration);
        dest.writeString(this.startName);
        dest.writeString(this.endName);
    }

    protected Route(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        // Reads mirror writeToParcel exactly: id, name, start, end, bounds, length, duration,
        // startName, endName.
        this.start = (LatLng) in.readValue(LatLng.class.getClassLoader());
        this.end = (LatLng) in.readValue(LatLng.class.getClassLoader());
        this.bounds = (LatLngBounds) in.readValue(LatLngBounds.class.getClassLoader());
        this.length = in.readInt();
        this.duration = in.readInt();
        this.startName = in.readString();
        this.endName = in.readString();
    }
}
