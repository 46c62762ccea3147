/*
 * Extends the library's global context into the app-wide singleton, which also serves as a
 * CrwsBase.ICrwsContext. It adds two lazily built shared objects: a map-pin cache and a Google API
 * client for location services. setInstance is package-private and called at application start,
 * and getInstance casts the stored base instance back to GlobalContext, so that cast fails if any
 * other type was stored there.
 */
package com.ralnobex.common;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.ralnobex.public_transport.crws.CrwsBase;
import com.ralnobex.public_transport.lib.base.GlobalContextLib;
import com.ralnobex.public_transport.style.MapPinCache;
import com.ralnobex.utils.Utils;

public class GlobalContext extends GlobalContextLib implements CrwsBase.ICrwsContext {

    static void setInstance(GlobalContext value) {
        GlobalContextLib.setBaseInstance(value);
    }

    public static GlobalContext getInstance() {
        return (GlobalContext) GlobalContextLib.getBaseInstance();
    }

    private MapPinCache m_mapPinCache;
    /**
     * Public and mutable, and a non-null value short-circuits getGoogleApiClient, so setting it
     * back to null forces a rebuild on the next call.
     */
    public GoogleApiClient googleApiClient;

    public GlobalContext(Context context) {
        super(context);
    }

    /**
     * Synchronized so concurrent first calls build a single cache; every later call returns that
     * same instance.
     */
    public synchronized MapPinCache getMapPinCache() {
        if (m_mapPinCache == null)
            m_mapPinCache = new MapPinCache(getAndroidContext());
        return m_mapPinCache;
    }

    /**
     * Only a client that connect was called on is stored; once one is, later calls return it
     * without using the new context. The context must implement both connection callback
     * interfaces or the casts throw ClassCastException.
     */
    public GoogleApiClient getGoogleApiClient(Context context) {
        if (googleApiClient != null) {
            return googleApiClient;
        }

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) context);
        builder.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) context);
        googleApiClient = builder.build();

        // Without Play Services, or if connect throws, the new client is discarded and null is
        // returned, so the next call builds a client again.
        if (Utils.isPlayServicesAvailable(context)) {
            try {
                googleApiClient.connect();
            } catch (Exception ex) {
                timber.log.Timber.e(ex);
                googleApiClient = null;
                return null;
            }
            return googleApiClient;
        }
        googleApiClient = null;
        return null;
    }
}
