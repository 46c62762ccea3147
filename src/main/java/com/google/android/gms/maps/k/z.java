/*
 * Binder stub that answers transaction code 1 by unwrapping the incoming strong binder through p.a
 * and passing it to a(). It writes only a no-exception marker; any other code returns false,
 * reporting it unhandled.
 */
package com.google.android.gms.maps.k;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class z extends b.b.a.a.b.c.g_2 implements y {
    public z() {
        super("com.google.android.gms.maps.internal.IOnPolygonClickListener");
    }

    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return false;
        }
        a(b.b.a.a.b.c.p.a(data.readStrongBinder()));
        reply.writeNoException();
        return true;
    }
}
