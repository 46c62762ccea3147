package com.ralnobex.public_transport.lib.adapter.base;

import android.database.DataSetObserver;

/**
 * Relays change and invalidation notices to wrapper, which must be assigned before either fires.
 */
class AdapterWrapper$1 extends DataSetObserver {

    public void onChanged() {
        wrapper.notifyDataSetChanged();
    }

    public void onInvalidated() {
        wrapper.notifyDataSetInvalidated();
    }

    AdapterWrapper wrapper;

    AdapterWrapper$1() {
    }
}
