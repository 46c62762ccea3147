/*
 * Binder stub that answers transaction code 1 by calling j() and writing only a no-exception
 * marker into the reply; any other code returns false, reporting it unhandled.
 */
package com.google.android.gms.maps.k;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class s0 extends b.b.a.a.b.c.g_2 implements r0 {
    public s0() {
        super("com.google.android.gms.maps.internal.IOnCameraIdleListener");
    }

    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return false;
        }
        j();
        reply.writeNoException();
        return true;
    }
}
