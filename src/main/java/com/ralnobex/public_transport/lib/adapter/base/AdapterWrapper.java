/*
 * Puts a ListAdapter behind a BaseAdapter, keeping the wrapped adapter's positions, ids, view
 * types and enabled flags unchanged. The constructor ties the two together with an observer, so
 * views bound to the wrapper redraw whenever the inner adapter reports a change.
 */
package com.ralnobex.public_transport.lib.adapter.base;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Each method delegates to the wrapped adapter, whose change notices are relayed to the wrapper's
 * own observers.
 */
public class AdapterWrapper extends BaseAdapter {

    /**
     * Set once in the constructor. A null adapter fails at once with a NullPointerException,
     * because registerDataSetObserver is called on it.
     */
    private ListAdapter adapter;

    public AdapterWrapper(ListAdapter adapter) {
        this.adapter = adapter;
        AdapterObserver observer = new AdapterObserver();
        // If the inner adapter notified before this assignment, onChanged would dereference a null
        // wrapper and throw.
        observer.wrapper = this;
        adapter.registerDataSetObserver(observer);
    }

    public boolean areAllItemsEnabled() {
        return adapter.areAllItemsEnabled();
    }

    public int getCount() {
        // Position i of the wrapper is always position i of the wrapped adapter, since no rows are
        // added or hidden.
        return adapter.getCount();
    }

    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return adapter.getView(position, convertView, parent);
    }

    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    public boolean isEnabled(int position) {
        return adapter.isEnabled(position);
    }

    /**
     * Relays change and invalidation notices to wrapper, which the constructor assigns before
     * registering it.
     */
    static class AdapterObserver extends DataSetObserver {

        public void onChanged() {
            wrapper.notifyDataSetChanged();
        }

        public void onInvalidated() {
            wrapper.notifyDataSetInvalidated();
        }

        /**
         * Remains null until the owning wrapper's constructor sets it.
         */
        AdapterWrapper wrapper;

        AdapterObserver() {
        }
    }
}
