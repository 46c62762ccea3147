/*
 * Binder stub that answers transaction code 1 by wrapping the incoming strong binder as a b_2 and
 * passing it to b(). It then writes only a no-exception marker; any other code returns false,
 * reporting it unhandled.
 */
package com.google.android.gms.maps.k;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class w extends b.b.a.a.b.c.g_2 implements v {
    public w() {
        super("com.google.android.gms.maps.internal.IOnMyLocationChangeListener");
    }

    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return false;
        }
        b(com.google.android.gms.dynamic.b_2.a_2.a(data.readStrongBinder()));
        reply.writeNoException();
        return true;
    }
}
