/*
 * Server-side Binder stub that answers transaction code 1 by unwrapping the incoming strong binder
 * through m.a and passing it to a(). It writes a no-exception marker and then the boolean result
 * into the reply, and returns false for any other code to report it unhandled.
 */
package com.google.android.gms.maps.k;

import android.os.Parcel;
import android.os.RemoteException;

public abstract class s extends b.b.a.a.b.c.g_2 implements r {
    public s() {
        super("com.google.android.gms.maps.internal.IOnMarkerClickListener");
    }

    @Override
    protected final boolean a(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1) {
            return false;
        }
        boolean clicked = a(b.b.a.a.b.c.m.a(data.readStrongBinder()));
        reply.writeNoException();
        b.b.a.a.b.c.h_2.a(reply, clicked);
        return true;
    }
}
