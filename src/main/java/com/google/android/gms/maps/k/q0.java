/*
 * Client-side Binder proxy that forwards map-view lifecycle calls to a remote object registered
 * under the IMapViewDelegate descriptor. Each method takes a fresh data parcel from B(),
 * optionally writes a Bundle or callback into it through h_2.a, and sends it with a fixed
 * transaction code. Methods that need nothing back go through b(code, data), while those that read
 * a result go through a(code, data) and then recycle the reply parcel.
 */
package com.google.android.gms.maps.k;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class q0 extends b.b.a.a.b.c.a_2 implements d_2 {
    q0(IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IMapViewDelegate");
    }

    @Override
    public final void a() throws RemoteException {
        b(3, B());
    }

    @Override
    public final void b(Bundle bundle) throws RemoteException {
        Parcel data = B();
        b.b.a.a.b.c.h_2.a(data, bundle);
        b(2, data);
    }

    @Override
    public final void c() throws RemoteException {
        b(13, B());
    }

    @Override
    public final void d() throws RemoteException {
        b(4, B());
    }

    @Override
    public final void e() throws RemoteException {
        b(5, B());
    }

    @Override
    public final void onLowMemory() throws RemoteException {
        b(6, B());
    }

    @Override
    public final com.google.android.gms.dynamic.b_2 p() throws RemoteException {
        Parcel reply = a(8, B());
        // Reads the strong binder from the reply and wraps it as a b_2 before the reply is
        // recycled, because a recycled Parcel must not be read again.
        com.google.android.gms.dynamic.b_2 result = com.google.android.gms.dynamic.b_2.a_2.a(reply.readStrongBinder());
        reply.recycle();
        return result;
    }

    @Override
    public final void a(Bundle bundle) throws RemoteException {
        Parcel data = B();
        b.b.a.a.b.c.h_2.a(data, bundle);
        Parcel reply = a(7, data);
        // A non-zero leading int means the remote side wrote bundle contents back, so they are
        // read into the caller's own bundle in place; on zero the bundle is left as passed.
        if (reply.readInt() != 0) {
            bundle.readFromParcel(reply);
        }
        reply.recycle();
    }

    @Override
    public final void b() throws RemoteException {
        b(12, B());
    }

    @Override
    public final void a(p callback) throws RemoteException {
        Parcel data = B();
        b.b.a.a.b.c.h_2.a(data, callback);
        b(9, data);
    }
}
