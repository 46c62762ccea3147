package com.google.android.gms.maps.k;

import android.os.IInterface;
import android.os.RemoteException;

public interface r extends IInterface {
    boolean a(b.b.a.a.b.c.l marker) throws RemoteException;
}
