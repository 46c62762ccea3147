// Stand-in for Google Play services maps: BitmapDescriptor, an icon kept as a bitmap or a drawable resource id.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** Stand-in only: the bitmap, or null for a resource icon. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Stand-in only: the resource id, or 0 for a bitmap icon. */
    public int getResourceId() {
        return resourceId;
    }
}
