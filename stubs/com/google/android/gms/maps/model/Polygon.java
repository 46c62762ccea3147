// Stand-in for Google Play services maps: Polygon, an area on the map holding its own copy of its options.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {
    private final Collection<Polygon> shown;
    private final PolygonOptions options;

    /** Stand-in only: the map adds the polygon to shown, the collection it draws. */
    public Polygon(Collection<Polygon> shown, PolygonOptions options) {
        this.shown = shown;
        this.options = options.copy();
        shown.add(this);
    }

    /** A copy of the outline, closed as the real map closes it: the first point again at the end. */
    public List<LatLng> getPoints() {
        List<LatLng> points = new ArrayList<>(options.points);
        if (!points.isEmpty() && !points.get(0).equals(points.get(points.size() - 1))) {
            points.add(points.get(0));
        }
        return points;
    }

    public boolean isClickable() {
        return options.clickable;
    }

    public void remove() {
        shown.remove(this);
    }

    /** Stand-in only: the polygon's options. */
    public PolygonOptions getOptions() {
        return options;
    }
}
