/*
 * Binder callback interface whose single method receives a b.b.a.a.b.c.o, dispatched by z.
 */
package com.google.android.gms.maps.k;

import android.os.IInterface;
import android.os.RemoteException;

public interface y extends IInterface {
    void a(b.b.a.a.b.c.o polygon) throws RemoteException;
}
