/*
 * Binder callback interface whose single method k() returns a boolean, dispatched by u.
 */
package com.google.android.gms.maps.k;

import android.os.IInterface;
import android.os.RemoteException;

public interface t extends IInterface {
    boolean k() throws RemoteException;
}
