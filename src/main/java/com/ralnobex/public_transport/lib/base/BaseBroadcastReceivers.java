/*
 * Wraps the system's minute tick and clock-change broadcasts in a receiver base class whose
 * subclasses implement only onMinuteChange. Callers pair register with unregister on the same
 * Context, and every matching broadcast reaches the same callback through onReceive.
 */
package com.ralnobex.public_transport.lib.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BaseBroadcastReceivers {

    /**
     * Calls onMinuteChange on every clock minute and when the time or zone is set, while
     * registered.
     */
    public abstract static class OnMinuteChangeReceiver extends BroadcastReceiver {

        public abstract void onMinuteChange();

        /** With notifyNow, onMinuteChange also runs at once, catching up on minutes missed. */
        public void register(Context context, boolean notifyNow) {
            // ACTION_TIME_TICK is delivered only to receivers registered at run time, which is why
            // this receiver registers itself through the Context.
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            context.registerReceiver(this, filter);
            if (notifyNow)
                onMinuteChange();
        }

        public void unregister(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            onMinuteChange();
        }
    }
}
