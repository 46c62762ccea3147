/*
 * Keeps detached page views for reuse, one SparseArrayCompat per view type, keyed by the position
 * each view was removed from. setViewTypeCount must run before any get or put, because the arrays
 * stay null until then. A bin with a single type skips the array and uses singleTypeScrap.
 */
package com.ralnobex.public_transport.lib.adapter.base;

import android.support.v4.util.SparseArrayCompat;

import android.view.View;

public class RecycleBin {
	@SuppressWarnings("unchecked")
	public void setViewTypeCount(int viewTypeCount) {
		if (viewTypeCount < 1) {
			throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
		}

		// Calling this again throws away every view scrapped so far.
		SparseArrayCompat<View>[] scrapViews = (SparseArrayCompat<View>[]) new SparseArrayCompat[viewTypeCount];
		for (int i = 0; i < viewTypeCount; i++) {
			scrapViews[i] = new SparseArrayCompat<View>();
		}
		this.viewTypeCount = viewTypeCount;
		singleTypeScrap = scrapViews[0];
		this.scrapViews = scrapViews;

	}

	View getScrapView(int position, int viewType) {
		if (viewTypeCount == 1) {
			return pollScrapView(singleTypeScrap, position);
		}
		else if (viewType >= 0 && viewType < scrapViews.length) {
			return pollScrapView(scrapViews[viewType], position);
		}
		else {
			return null;
		}
	}

	void putScrapView(View scrap, int position, int viewType) {
		if (viewTypeCount == 1) {
				// A later view scrapped at the same position replaces the earlier one.
				singleTypeScrap.put(position, scrap);
			}
		else {
			scrapViews[viewType].put(position, scrap);
		}
	}

	// prefers a view scrapped from the same position, otherwise takes the last one
	static View pollScrapView(SparseArrayCompat<View> scrapViews, int position) {
		int n = scrapViews.size();
		if (n > 0) {
			// SparseArrayCompat keeps keys sorted. With keys {2,5,7}, position 5 gets the view
			// from 5, and position 3 gets the view from 7, the last key.
			for (int i=0; i<n; i++) {
				View scrap = scrapViews.valueAt(i);
				int fromPosition = scrapViews.keyAt(i);
				if (fromPosition == position) {
					scrapViews.removeAt(i);
					return scrap;
				}
			}
			int last = n-1;
			View result = scrapViews.valueAt(last);
			scrapViews.removeAt(last);
			return result;
		}
		// An empty bin gives null, so getView receives no convertView and must build a new view.
		return null;
	}
	
	private int viewTypeCount;
	private SparseArrayCompat<View> singleTypeScrap;
	private SparseArrayCompat<View>[] scrapViews;
}
