// Stand-in for Google Play services maps: PolylineOptions, the points of a line.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    // color and width: nothing is drawn and nothing reads them back, so they are not kept
    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions width(float width) {
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    /**
     * Not in the public class; the copy gets its own points list, unaffected by later adds.
     */
    PolylineOptions copy() {
        return new PolylineOptions().addAll(points);
    }
}
