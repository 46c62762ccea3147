// Stand-in for Fabric (not served): starting kits does nothing; no network.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Does nothing here, unlike Fabric, which initialises the given kits.
     */
    public static void with(Context context, Object... kits) {
    }
}
