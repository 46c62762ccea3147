/*
 * Singleton callback for CrwsTrainDataInfo that hands the route list back unchanged, so no route
 * is filtered out.
 */
package com.ralnobex.api;

import com.google.common.collect.ImmutableList;

import com.ralnobex.public_transport.crws.CrwsTrains;

public final class IdentityCallback implements CrwsTrains.ICrwsTrainDataInfoCallback {
    public static final IdentityCallback INSTANCE = new IdentityCallback();

    private IdentityCallback() { }

    @Override
    public final ImmutableList<CrwsTrains.CrwsTrainRouteInfo> filterRoutes(ImmutableList<CrwsTrains.CrwsTrainRouteInfo> routesArray) {
        return routesArray;
    }
}
