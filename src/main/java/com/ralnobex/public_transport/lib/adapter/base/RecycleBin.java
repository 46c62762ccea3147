package com.ralnobex.public_transport.lib.adapter.base;

import a.b.e.g.o;

import android.view.View;

/**
 * Pools removed pager views by view type and by the position they came from, so a page gets its
 * own old view back when possible. setViewTypeCount must run before any get or put.
 */
public class RecycleBin {
	@SuppressWarnings("unchecked")
	public void setViewTypeCount(int viewTypeCount) {
		// Each call replaces all pools, dropping any views held before.
		if (viewTypeCount < 1) {
			throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
		}

		o<View>[] scrapViews = (o<View>[]) new o[viewTypeCount];
		for (int i = 0; i < viewTypeCount; i++) {
			scrapViews[i] = new o<View>();
		}
		this.viewTypeCount = viewTypeCount;
		singleTypeScrap = scrapViews[0];
		this.scrapViews = scrapViews;

	}

	View getScrapView(int position, int viewType) {
		// With one type the viewType is ignored. Otherwise an out-of-range type gets no view.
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
				singleTypeScrap.c(position, scrap);
			}
		else {
			// There is no range check here, so viewType must be within 0..viewTypeCount-1.
			scrapViews[viewType].c(position, scrap);
		}
	}

	// prefers a view scrapped from the same position, otherwise takes the last one
	static View pollScrapView(o<View> scrapViews, int position) {
		int n = scrapViews.b();
		if (n > 0) {
			for (int i=0; i<n; i++) {
				View scrap = scrapViews.b(i);
				int fromPosition = scrapViews.d(i);
				if (fromPosition == position) {
					scrapViews.e(i);
					return scrap;
				}
			}
			int last = n-1;
			View result = scrapViews.g(last);
			scrapViews.f(last);
			return result;
		}
		return null;
	}
	
	private int viewTypeCount;
	private o<View> singleTypeScrap;
	private o<View>[] scrapViews;
}
