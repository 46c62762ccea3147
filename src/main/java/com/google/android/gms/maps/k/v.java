/*
 * Binder callback interface whose single method receives a b_2 binder wrapper, dispatched by w.
 */
package com.google.android.gms.maps.k;

import android.os.IInterface;
import android.os.RemoteException;

public interface v extends IInterface {
    void b(com.google.android.gms.dynamic.b_2 location) throws RemoteException;
}
