// Stand-in for Google Play services: ConnectionResult, the outcome of connecting to the services.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
