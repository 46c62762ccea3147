/*
 * Base class for fragments that survive activity recreation.
 */
package com.ralnobex.public_transport.lib.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/** A fragment kept across configuration changes, so work it holds outlives its activity. */
public class BaseRetainFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so that on a rotation the same instance, fields included, is reattached
        // to the new activity instead of being rebuilt.
        setRetainInstance(true);
    }
}
