/*
 * Binder stub that answers transaction code 1 by calling k() and writing a no-exception marker
 * followed by the returned boolean into the reply. Any other code returns false, reporting it
 * unhandled.
 */
package com.google.android.gms.maps.k;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class u extends b.b.a.a.b.c.g_2 implements t {
    public u() {
        super("com.google.android.gms.maps.internal.IOnMyLocationButtonClickListener");
    }

    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return false;
        }
        boolean handled = k();
        reply.writeNoException();
        b.b.a.a.b.c.h_2.a(reply, handled);
        return true;
    }
}
