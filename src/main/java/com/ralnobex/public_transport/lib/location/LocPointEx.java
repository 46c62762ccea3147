/*
 * Pairs a LocPoint with the accuracy reported by its fix; validity comes only from the point, so
 * the accuracy of an invalid point carries no meaning.
 */
package com.ralnobex.public_transport.lib.location;

/** A point with its accuracy in metres. */
public class LocPointEx {
    private final LocPoint locPoint;
    private final float accuracy;

    public LocPointEx(LocPoint locPoint, float accuracy) {
        this.locPoint = locPoint;
        this.accuracy = accuracy;
    }

    public boolean isValid() {
        return locPoint.isValid();
    }

    public float getAccuracy() {
        return accuracy;
    }

    public LocPoint getLocPoint() {
        return locPoint;
    }
}
