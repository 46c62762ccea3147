// Stand-in for Google Play services maps: Marker, a marker on the map holding its own copy of the options it was added with.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> shown;
    private final MarkerOptions options;
    private Object tag;

    /** Stand-in only: the map adds the marker to shown, the collection it draws. */
    public Marker(Collection<Marker> shown, MarkerOptions options) {
        this.shown = shown;
        this.options = options.copy();
        shown.add(this);
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setPosition(LatLng position) {
        options.position = position;
    }

    public String getTitle() {
        return options.title;
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon = icon;
    }

    // alpha and zIndex: nothing is drawn and nothing reads them back, so they are not kept
    public void setAlpha(float alpha) {
    }

    public void setZIndex(float zIndex) {
    }

    public boolean isVisible() {
        return options.visible;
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

    /** Stand-in only: the marker's current options. */
    public MarkerOptions getOptions() {
        return options;
    }
}
