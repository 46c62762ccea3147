// Stand-in for Google Play services maps: CameraUpdate, a change of camera worked out against the map's current projection.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(Projection projection);
}
