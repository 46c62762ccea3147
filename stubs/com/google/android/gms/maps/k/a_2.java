// Stand-in for Google Play services maps: the camera-update factory delegate's binder interface (client in x).
package com.google.android.gms.maps.k;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public interface a_2 extends IInterface {
    com.google.android.gms.dynamic.b_2 a(float first, float second) throws RemoteException;

    com.google.android.gms.dynamic.b_2 c(LatLng latLng) throws RemoteException;

    com.google.android.gms.dynamic.b_2 a(LatLng latLng, float zoom) throws RemoteException;

    com.google.android.gms.dynamic.b_2 a(LatLngBounds bounds, int padding) throws RemoteException;
}
