/*
 * Serves plain Views as pager pages and reuses them through a RecycleBin. instantiateItem takes a
 * scrapped view of the page's type and hands it to getView as convertView. destroyItem detaches
 * the page and scraps it under its position. The view itself is the page key, so pages are matched
 * by identity.
 */
package com.ralnobex.public_transport.lib.adapter.base;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ralnobex.public_transport.lib.utils.LogUtils;

public abstract class RecyclingPagerAdapter extends PagerAdapter {
	public RecyclingPagerAdapter() {
		this(new RecycleBin());
	}


	@Override
    public final Object instantiateItem(ViewGroup container, int position) {
		LogUtils.logDebug(TAG, "instantiateItem: " + position);

		int viewType = getItemViewType(position);
		View currentView = null;
		// Pages of type ITEM_VIEW_TYPE_IGNORE get no convertView and are never pooled.
		if (viewType != AdapterView.ITEM_VIEW_TYPE_IGNORE) {
			currentView = recycleBin.getScrapView(position, viewType);
		}
		
		View view = getView(position, currentView, container);
		container.addView(view);
		return view;
	}

	RecyclingPagerAdapter(RecycleBin recycleBin) {
		this.recycleBin = recycleBin;		
		// This runs during construction, before a subclass's fields are set, so an overriding
		// getViewTypeCount must not rely on them. It must return at least 1, or RecycleBin throws.
		recycleBin.setViewTypeCount(getViewTypeCount());
	}
	
	@Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);

		int viewType = getItemViewType(position);
		if (viewType != AdapterView.ITEM_VIEW_TYPE_IGNORE) {
			// The view is filed under the type its position has now.
			recycleBin.putScrapView(view, position, viewType);
		}
	}
	
	public abstract View getView(int position, View convertView, ViewGroup container);
	
	@Override
    public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * With the default single type, RecycleBin takes its single-type path.
	 */
	public int getViewTypeCount() {
		return 1;
	}
	
	public int getItemViewType(int position) {
		return 0;
	}
	
	private final RecycleBin recycleBin;
    private final static String TAG  = "RecyclingPagerAdapter";
}
