// Stand-in for Google Play services maps: Polygon, an area on the map holding its own copy of its options.
package com.google.android.gms.maps.model;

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

    public List<LatLng> getPoints() {
        return options.points;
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
