// Stand-in for Google Play services maps: the map-ready callback's binder interface.
package com.google.android.gms.maps.k;

import android.os.IInterface;

public interface p extends IInterface {
}
