// Stand-in for Google Play services maps: MapStyleOptions, a map style (nothing is drawn, so its JSON is read but not kept).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

public final class MapStyleOptions {
    private MapStyleOptions() {
    }

    /** Reads the style from a raw resource; throws Resources.NotFoundException when it can't be read. */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) throws Resources.NotFoundException {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            in.readAllBytes();
            return new MapStyleOptions();
        } catch (IOException e) {
            throw new Resources.NotFoundException("failed to read style resource " + resourceId);
        }
    }
}
