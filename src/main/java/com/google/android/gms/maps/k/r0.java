/*
 * Binder callback interface with one argument-less method j(), dispatched by s0.
 */
package com.google.android.gms.maps.k;

import android.os.IInterface;
import android.os.RemoteException;

public interface r0 extends IInterface {
    void j() throws RemoteException;
}
