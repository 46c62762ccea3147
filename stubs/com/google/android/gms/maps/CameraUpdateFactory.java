// Stand-in for Google Play services maps: CameraUpdateFactory, the camera changes the app asks for.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(Projection projection) {
                return CameraPosition.fromLatLngZoom(target, zoom);
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(Projection projection) {
                return CameraPosition.fromLatLngZoom(target, projection.camera.zoom);
            }
        };
    }

    /** Scrolls by pixels: positive x moves the view east, positive y south. */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(Projection projection) {
                Point center = new Point((int) Math.round(projection.centerX() + xPixel), (int) Math.round(projection.centerY() + yPixel));
                return CameraPosition.fromLatLngZoom(projection.fromScreenLocation(center), projection.camera.zoom);
            }
        };
    }

    /**
     * Centres the bounds and takes the largest zoom at which they fit inside the view less the map
     * padding and padding pixels on each side. Without a laid-out view the zoom stays.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(Projection projection) {
                double west = Projection.x(bounds.southwest.longitude);
                double east = Projection.x(bounds.northeast.longitude);
                if (east < west) {
                    east += 1.0;
                }
                double north = Projection.y(bounds.northeast.latitude);
                double south = Projection.y(bounds.southwest.latitude);
                LatLng target = new LatLng(Projection.latitude((north + south) / 2.0), bounds.getCenter().longitude);
                double width = projection.width - projection.padding[0] - projection.padding[2] - 2.0 * padding;
                double height = projection.height - projection.padding[1] - projection.padding[3] - 2.0 * padding;
                // The Maps SDK throws IllegalStateException when the map has no size yet; this
                // stub instead keeps the current zoom.
                if (width <= 0 || height <= 0) {
                    return CameraPosition.fromLatLngZoom(target, projection.camera.zoom);
                }
                double scale = Math.min(width / ((east - west) * projection.worldSize(0)), height / ((south - north) * projection.worldSize(0)));
                return CameraPosition.fromLatLngZoom(target, (float) (Math.log(scale) / Math.log(2.0)));
            }
        };
    }
}
