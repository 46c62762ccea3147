package com.ralnobex.public_transport.activity;

import android.view.ViewTreeObserver;

/**
 * Clears the defer flag before replaying the pending camera move, so the replay runs at once
 * instead of being stored again.
 */
class StopsMapActivity$11 implements ViewTreeObserver.OnGlobalLayoutListener {
    StopsMapActivity activity;

    @Override
    public void onGlobalLayout() {
        activity.deferCameraUpdate = false;
        activity.map.a(0, 0, 0, activity.rootCard.getHeight());
        // Cleared after running, so a stored move is replayed only once.
        if(activity.pendingLayoutListener != null) {
        	activity.pendingLayoutListener.onGlobalLayout();
        	activity.pendingLayoutListener = null;
        }
    }
}
