/*
 * Shows a caller-owned list plus one trailing loading row while hasMoreItems is set. Binding that
 * row asks the listener for the page after currentPage, and pageRequested stops further requests
 * until it is cleared.
 */
package com.ralnobex.public_transport.lib.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnobex.public_transport.lib.view.LoadingView;
import com.ralnobex.trnava.R;

import java.util.List;

public abstract class BaseAdapterWithPaging<Item> extends BaseAdapter {

	public static interface OnLoadMoreItemsListener {
		public abstract boolean onLoadMore(int page);
	}

	public BaseAdapterWithPaging(Context context, List<Item> items) {
		this.inflater = LayoutInflater.from(context);
		// The list is kept by reference, so caller changes show after notifyDataSetChanged.
		this.items = items;
	}

	public View createLoadingView(int position, ViewGroup parent) {
		View view = inflater.inflate(R.layout.adapter_loading_view, parent,
				false);
		onBindLoadingView((LoadingView) view);
		return view;
	}

	@Override
	public int getCount() {
		// For example, 10 items with more to load give 11 rows, and row 10 is the loading row.
		return items.size() + (hasMoreItems ? 1 : 0);
	}

	@Override
	public Item getItem(int position) {
		return position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return !hasMoreItems || position != items.size() ? 0 : 1;
	}

	protected abstract View getItemView(int position, View convertView,
			ViewGroup parent);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!hasMoreItems || position != items.size()) {
			return getItemView(position, convertView, parent);
		}
		// pageRequested holds the listener's answer. If the listener returns false, the next bind
		// of the row asks again.
		if (!pageRequested) {
			pageRequested = loadPage(currentPage + 1);
		}
		// A recycled view is returned as it is, so onBindLoadingView runs only on newly inflated
		// loading views.
		return convertView != null ? convertView : createLoadingView(position,
				parent);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		// The loading row, at position items.size(), is not clickable.
		return position < items.size();
	}

	protected boolean loadPage(int page) {
		if (loadMoreListener != null) {
			return loadMoreListener.onLoadMore(page);
		}
		// With no listener nothing is requested, and false lets later binds retry.
		return false;
	}

	protected void onBindLoadingView(LoadingView loadingView) {
	}

	private LayoutInflater inflater;

	private int currentPage;
	private boolean pageRequested;
	private boolean hasMoreItems;
	private List<Item> items;
	private OnLoadMoreItemsListener loadMoreListener;
}
