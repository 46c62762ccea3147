// Stand-in for Google Play services maps: PatternItem, one element of a stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
    private final int type;
    private final Float length;

    public PatternItem(int type, Float length) {
        this.type = type;
        this.length = length;
    }
}
