// Stand-in for Twitter Kit's core (not served): initialising does nothing; no network.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    /**
     * Does nothing here, unlike Twitter Kit, which sets up its shared instance.
     */
    public static void initialize(Context context) {
    }
}
