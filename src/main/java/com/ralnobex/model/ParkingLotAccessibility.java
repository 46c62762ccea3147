/*
 * Holds read-only accessibility data for a parking lot: wheelchair and tactile-guidance flags,
 * three float size limits and an LPG flag. Nothing here sets them, so they stay false and 0 unless
 * filled from outside.
 */
package com.ralnobex.model;

public class ParkingLotAccessibility {
    private boolean wheelchairAccessible;
    private boolean tactileGuidance;
    private float maxWidth;
    private float maxHeight;
    private float maxLength;
    private boolean lpg;

    public boolean isWheelchairAccessible() {
        return wheelchairAccessible;
    }

    public boolean isTactileGuidance() {
        return tactileGuidance;
    }

    public float getMaxHeight() {
        return maxHeight;
    }

    public float getMaxLength() {
        return maxLength;
    }

    public float getMaxWidth() {
        return maxWidth;
    }

    public boolean isLpg() {
        return lpg;
    }
}
