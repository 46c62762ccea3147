// Stand-in for Google Play services maps: BitmapDescriptor, an icon kept as a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in only: the bitmap. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
