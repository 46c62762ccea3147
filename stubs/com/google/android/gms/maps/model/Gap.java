// Stand-in for Google Play services maps: Gap, a gap of a length in pixels in a stroke pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    /**
     * The length is dropped, while the real Gap keeps it.
     */
    public Gap(float length) {
    }
}
