/*
 * Holds a shared interface for objects that can hand out the Android Context they run in.
 */
package com.ralnobex.public_transport.lib.base;

import android.content.Context;

public class CommonClasses {

    public interface IGlobalContext {
        Context getAndroidContext();
    }
}
