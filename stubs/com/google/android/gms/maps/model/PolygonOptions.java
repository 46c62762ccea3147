// Stand-in for Google Play services maps: PolygonOptions, the outline and look of an area.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Not part of the public class, which is Parcelable rather than Cloneable; copy() gives the clone
 * its own points list.
 */
public final class PolygonOptions implements Cloneable {
    List<LatLng> points = new ArrayList<>();
    float strokeWidth = 10f;
    int strokeColor = 0xff000000;
    int fillColor;
    boolean clickable;

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public PolygonOptions clickable(boolean clickable) {
        this.clickable = clickable;
        return this;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    PolygonOptions copy() {
        try {
            PolygonOptions copy = (PolygonOptions) clone();
            copy.points = new ArrayList<>(points);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
