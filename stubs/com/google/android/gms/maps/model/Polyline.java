// Stand-in for Google Play services maps: Polyline, a line on the map holding its own copy of its options.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polyline {
    private final Collection<Polyline> shown;
    private final PolylineOptions options;
    /**
     * Always starts false here; the real line takes it from PolylineOptions.clickable.
     */
    private boolean clickable;
    private Object tag;

    /** Stand-in only: the map adds the line to shown, the collection it draws. */
    public Polyline(Collection<Polyline> shown, PolylineOptions options) {
        this.shown = shown;
        this.options = options.copy();
        shown.add(this);
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        shown.remove(this);
    }

    /** Stand-in only: the line's options. */
    public PolylineOptions getOptions() {
        return options;
    }
}
