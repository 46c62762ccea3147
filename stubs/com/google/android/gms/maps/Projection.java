// Stand-in for Google Play services maps: Projection, Web-Mercator between LatLng and screen pixels for one camera, view size and padding.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Maps as if bearing and tilt were zero, since CameraPosition here holds neither; the real
 * projection takes both into account.
 */
public final class Projection {
    /** Tile edge in dp: at zoom z the world is 256 * 2^z dp wide. */
    private static final double TILE_DP = 256.0;
    private static final double MAX_LATITUDE = 85.05112878;

    final CameraPosition camera;
    final int width;
    final int height;
    final int[] padding;
    private final float density;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.padding = padding;
        this.density = density;
    }

    public Point toScreenLocation(LatLng location) {
        double world = worldSize(camera.zoom);
        double dx = x(location.longitude) - x(camera.target.longitude);
        dx -= Math.floor(dx + 0.5);
        return new Point((int) Math.round(centerX() + dx * world),
                (int) Math.round(centerY() + (y(location.latitude) - y(camera.target.latitude)) * world));
    }

    public LatLng fromScreenLocation(Point point) {
        double world = worldSize(camera.zoom);
        double wx = x(camera.target.longitude) + (point.x - centerX()) / world;
        double wy = Math.max(0.0, Math.min(1.0, y(camera.target.latitude) + (point.y - centerY()) / world));
        return new LatLng(latitude(wy), wx * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(LatLngBounds.builder()
                .include(fromScreenLocation(new Point(0, 0)))
                .include(fromScreenLocation(new Point(width, 0)))
                .include(fromScreenLocation(new Point(0, height)))
                .include(fromScreenLocation(new Point(width, height)))
                .build());
    }

    double worldSize(float zoom) {
        return TILE_DP * density * Math.pow(2.0, zoom);
    }

    /** The camera target's pixel: the middle of the view inside its padding. */
    double centerX() {
        return padding[0] + (width - padding[0] - padding[2]) / 2.0;
    }

    double centerY() {
        return padding[1] + (height - padding[1] - padding[3]) / 2.0;
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the north edge. */
    static double y(double latitude) {
        double phi = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return 0.5 - Math.log(Math.tan(Math.PI / 4.0 + phi / 2.0)) / (2.0 * Math.PI);
    }

    /** The latitude at a fraction y of the world's height. */
    static double latitude(double y) {
        return Math.toDegrees(2.0 * Math.atan(Math.exp((0.5 - y) * 2.0 * Math.PI)) - Math.PI / 2.0);
    }
}
