/*
 * Looks up a fragment by tag in an activity's support FragmentManager, tolerating a null activity,
 * such as getActivity() returns for a detached fragment.
 */
package com.ralnobex.public_transport.lib.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

public class FragmentUtils {

    /** The activity's fragment with that tag, or null (also without an activity). */
    public static Fragment findByTag(FragmentActivity activity, String tag) {
        return activity == null ? null : activity.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
