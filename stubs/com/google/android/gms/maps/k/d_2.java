// Stand-in for Google Play services maps: the map view delegate's binder interface (client in q0).
package com.google.android.gms.maps.k;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface d_2 extends IInterface {
    void a() throws RemoteException;

    void b() throws RemoteException;

    void c() throws RemoteException;

    void d() throws RemoteException;

    void e() throws RemoteException;

    void onLowMemory() throws RemoteException;

    void a(Bundle bundle) throws RemoteException;

    void b(Bundle bundle) throws RemoteException;

    com.google.android.gms.dynamic.b_2 p() throws RemoteException;

    void a(p callback) throws RemoteException;
}
