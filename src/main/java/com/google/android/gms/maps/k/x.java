/*
 * Client-side Binder proxy for a remote camera-update factory that sends the arguments of each
 * request and returns the remote result as a b_2 wrapper. Each method fills a fresh parcel from
 * B() in a fixed order and sends it with its own code: two floats with 3, a LatLng with 8, a
 * LatLng plus zoom with 9, and bounds plus padding with 10. It then wraps the reply's strong
 * binder and recycles the reply. The write order must match the order in which the remote side
 * reads the parcel.
 */
package com.google.android.gms.maps.k;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class x extends b.b.a.a.b.c.a_2 implements a_2 {
    x(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
    }

    @Override
    public final com.google.android.gms.dynamic.b_2 a(float first, float second) throws RemoteException {
        Parcel data = B();
        // The two floats are written in parameter order, first then second; swapping them changes
        // what the remote side receives.
        data.writeFloat(first);
        data.writeFloat(second);
        Parcel reply = a(3, data);
        com.google.android.gms.dynamic.b_2 result = com.google.android.gms.dynamic.b_2.a_2.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final com.google.android.gms.dynamic.b_2 c(LatLng latLng) throws RemoteException {
        Parcel data = B();
        b.b.a.a.b.c.h_2.a(data, latLng);
        Parcel reply = a(8, data);
        com.google.android.gms.dynamic.b_2 result = com.google.android.gms.dynamic.b_2.a_2.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final com.google.android.gms.dynamic.b_2 a(LatLng latLng, float zoom) throws RemoteException {
        Parcel data = B();
        b.b.a.a.b.c.h_2.a(data, latLng);
        data.writeFloat(zoom);
        Parcel reply = a(9, data);
        com.google.android.gms.dynamic.b_2 result = com.google.android.gms.dynamic.b_2.a_2.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final com.google.android.gms.dynamic.b_2 a(LatLngBounds bounds, int padding) throws RemoteException {
        Parcel data = B();
        b.b.a.a.b.c.h_2.a(data, bounds);
        // Padding is written as an int after the bounds, so the remote side reads the bounds
        // first.
        data.writeInt(padding);
        Parcel reply = a(10, data);
        com.google.android.gms.dynamic.b_2 result = com.google.android.gms.dynamic.b_2.a_2.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }
}
