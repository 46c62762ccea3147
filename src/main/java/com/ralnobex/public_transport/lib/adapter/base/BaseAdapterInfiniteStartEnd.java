/*
 * Shows a list of items followed by one loading row at the bottom and, when hasHeader is set, a
 * loading row before them. The loading rows take their text and spinner from state flags.
 * topLoading and topLoaded drive the top row. bottomChecked and bottomHasMore drive the bottom
 * row, and they cache the listener's answer until a data change clears them. Callers change the
 * data through prependItems, appendItems, replaceItemsWithScroll and the reset methods, and each
 * of these calls notifyDataSetChanged so the list rebinds.
 */
package com.ralnobex.public_transport.lib.adapter.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.common.collect.ImmutableList;

import com.ralnobex.public_transport.lib.view.CustomListView;
import com.ralnobex.public_transport.lib.view.LoadingView;
import com.ralnobex.trnava.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseAdapterInfiniteStartEnd<Item> extends BaseAdapter {
    /**
     * Asked through canLoadTop and canLoadBottom whether either end can supply more rows. Without
     * a listener, neither end can.
     */
    public static interface OnLoadMoreItemsListener {

        public abstract boolean isBottomLoadable();

        public abstract boolean isTopLoadable();
    }

    private int headerCount() {
        return hasHeader ? 1 : 0;
    }

    /**
     * Takes a data index, not a list position. Unlike getItem, it does not skip the header row.
     */
    public Item getDataItem(int position) {
        return items.get(position);
    }

    /**
     * A snapshot: later changes to the adapter do not show in it. Guava's copyOf rejects null
     * elements with NullPointerException.
     */
    public ImmutableList<Item> getItems() {
        return ImmutableList.copyOf(items);
    }

    public int getDataCount() {
        return items.size();
    }

    protected boolean canLoadBottom() {
        return loadMoreListener != null && loadMoreListener.isBottomLoadable();
    }

    protected boolean canLoadTop() {
        return loadMoreListener != null && loadMoreListener.isTopLoadable();
    }

    public int getCount() {
        // With 3 items and no header there are 4 rows: positions 0 to 2 are items and 3 is the
        // bottom loading row. With a header there are 5 rows and position 0 is the top row. An
        // empty adapter shows no rows, not even loading rows.
        return items.size() != 0 ? items.size() + 1 + headerCount() : 0;
    }

    public Item getItem(int position) {
        return !isLoadingPosition(position) ? items.get(position - headerCount()) : null;
    }

    public long getItemId(int position) {
        return 0L;
    }

    /**
     * Type 1 marks both loading rows, so they recycle the loading layout apart from item views.
     * This matches getViewTypeCount returning 2.
     */
    public int getItemViewType(int position) {
        return !isLoadingPosition(position) ? 0 : 1;
    }

    protected abstract View getItemView(int position, View convertView, ViewGroup parent);

    public View getView(int position, View convertView, ViewGroup parent) {
        if (isLoadingPosition(position)) {
            if (convertView == null)
                convertView = inflater.inflate(R.layout.adapter_loading_view, parent, false);
            LoadingView loadingView = (LoadingView) convertView;
            // Among loading rows, position 0 can only be the header. The bottom row sits at
            // items.size() plus the header count, which is at least 1 whenever rows are shown.
            if (position == 0) {
                if (topLoading) {
                    loadingView.setProgresBarVisible(true);
                    loadingView.setText(topLoadingText);
                } else
                if (topLoaded) {
                    loadingView.setProgresBarVisible(false);
                    loadingView.setText(topLoadedText);
                } else {
                    loadingView.setProgresBarVisible(false);
                    loadingView.setText(topIdleText);
                }
                onBindLoadingView(loadingView, true);
            } else {
                // The listener is asked only on the first bind after bottomChecked was cleared,
                // not on every rebind. appendItems, replaceItemsWithScroll, setCanLoadBottom and
                // reset clear it.
                if (!bottomChecked) {
                    bottomChecked = true;
                    bottomHasMore = bottomEnabled && canLoadBottom();
                }
                if (bottomHasMore) {
                    loadingView.setProgresBarVisible(true);
                    loadingView.setText(bottomLoadingText);
                } else {
                    loadingView.setProgresBarVisible(false);
                    loadingView.setText(bottomIdleText);
                }
                onBindLoadingView(loadingView, false);
            }
            return convertView;
        } else {
            // The position still includes the header row when one is present.
            return getItemView(position, convertView, parent);
        }
    }

    public int getViewTypeCount() {
        return 2;
    }

    public boolean isEnabled(int position) {
        // Because && binds tighter than ||, item rows are enabled, and so is the header once
        // topLoaded is set. loadTop sets topLoaded together with topLoading.
        return !isLoadingPosition(position) || isHeaderPosition(position) && topLoaded;
    }

    public boolean loadTop() {
        // Returns false, and changes nothing, while a top load runs, after setCanLoadTop(false),
        // or when the listener declines.
        if (topLoading || !topEnabled || !canLoadTop())
            return false;
        topLoading = true;
        // The header shows the loading text, because getView tests topLoading first. prependItems,
        // setCanLoadTop or a reset clears topLoading.
        topLoaded = true;
        notifyDataSetChanged();
        return true;
    }

    protected void onBindLoadingView(LoadingView loadingView, boolean top) {
    }

    /** Asked by canLoadTop and canLoadBottom unless a subclass overrides them. */
    public void setOnLoadMoreItemsListener(OnLoadMoreItemsListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /** Whether loadTop may load earlier items; also ends a top load that gave nothing. */
    public void setCanLoadTop(boolean canLoadTop) {
        topEnabled = canLoadTop;
        topLoading = false;
    }

    /**
     * Whether the bottom row may ask canLoadBottom for more. The next bind of the row asks again,
     * so a failed load is retried when the row is shown anew.
     */
    public void setCanLoadBottom(boolean canLoadBottom) {
        bottomEnabled = canLoadBottom;
        bottomChecked = false;
    }

    /**
     * The text arguments may be null. The public constructor passes null for both top-load texts.
     */
    private BaseAdapterInfiniteStartEnd(CustomListView listView, boolean hasHeader, String topLoadedText, String topLoadingText, String bottomLoadingText, String topIdleText, String bottomIdleText) {
        items = new ArrayList<>();
        this.listView = listView;
        this.hasHeader = hasHeader;
        context = listView.getContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.topLoadedText = topLoadedText;
        this.topLoadingText = topLoadingText;
        this.bottomLoadingText = bottomLoadingText;
        this.topIdleText = topIdleText;
        this.bottomIdleText = bottomIdleText;
    }

    public BaseAdapterInfiniteStartEnd(CustomListView listView, String bottomLoadingText, String topIdleText, String bottomIdleText) {
        this(listView, false, null, null, bottomLoadingText, topIdleText, bottomIdleText);
    }

    private boolean isBottomPosition(int position) {
        return position == items.size() + headerCount();
    }

    private boolean isLoadingPosition(int position) {
        return isHeaderPosition(position) || isBottomPosition(position);
    }

    public boolean isHeaderPosition(int position) {
        return position == 0 && hasHeader;
    }

    @SuppressLint({ "NewApi" })
    public void prependItems(Collection<? extends Item> newItems, boolean removeLoading) {
        // Inserts items at the top without moving what the user sees. It records the first visible
        // item row and its pixel offset, inserts, then restores that row at its shifted position.
        int headerViewsOffset = listView.getHeaderViewsCount();
        int first;
        // skip the leading header and loading rows to find the first visible item row
        for (first = listView.getFirstVisiblePosition(); first < listView.getLastVisiblePosition() && (!hasHeader ? !removeLoading ? 0 : 1 : !removeLoading ? 1 : 2) + headerViewsOffset >= first; first++) ;
        // The child index is counted from the first visible position.
        int viewOffset = listView.getChildTop(first - listView.getFirstVisiblePosition());
        topLoaded = true;
        topLoading = false;
        if (removeLoading)
            items.remove(0);
        items.addAll(0, newItems);
        notifyDataSetChanged();
        listView.setSelectionFromTop((first + newItems.size()) - (!removeLoading ? 0 : 1), viewOffset - listView.getPaddingTop());
        // With no header, when the row just below the list's header views was first visible, it
        // smoothly scrolls over 500 ms to the last inserted item.
        if (!hasHeader && first == headerViewsOffset + 1 && newItems.size() != 0)
            listView.smoothScrollToPositionFromTop((headerViewsOffset + newItems.size()) - 1 + headerCount(), listView.getPaddingTop() - listView.getDividerHeight(), 500);
    }

    public void replaceItems(Collection<? extends Item> newItems) {
        // Inserts newItems before the current ones without removing any, keeping the scroll
        // position as prependItems does.
        prependItems(newItems, false);
    }

    @SuppressLint({ "NewApi" })
    public void replaceItemsWithScroll(Collection<? extends Item> newItems, int scroll) {
        // An empty result goes through reset, which clears every flag and notifies only if
        // something changed.
        if (newItems.size() == 0) {
            reset();
        } else {
            items.clear();
            topLoaded = true;
            topLoading = false;
            // Makes the bottom row ask the listener again on its next bind.
            bottomHasMore = true;
            bottomChecked = false;
            items.addAll(0, newItems);
            notifyDataSetChanged();
            // Scroll 1 puts the first item row at the top, offset by the divider height. Scroll 2
            // selects header views + size - 1 without a header: with 1 header view and 4 items
            // that is 4, the last item. Any other value leaves the scroll alone.
            if (scroll == 1) {
                listView.setSelectionFromTop(listView.getHeaderViewsCount() + headerCount(), listView.getDividerHeight());
            } else
            if (scroll == 2)
                listView.setSelection((listView.getHeaderViewsCount() + newItems.size()) - (!hasHeader ? 1 : 0));
        }
    }

    public void appendItems(Collection<? extends Item> newItems) {
        // Clears the cached answer, so the bottom row asks the listener again for the next page.
        bottomHasMore = true;
        bottomChecked = false;
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void reset() {
        // Notifies only when some state actually changes, so a repeated reset causes no redraw.
        if (items.size() != 0 || topLoaded || topLoading || bottomHasMore || bottomChecked) {
            items.clear();
            topLoaded = false;
            topLoading = false;
            bottomHasMore = false;
            bottomChecked = false;
            notifyDataSetChanged();
        }
    }

    public void resetTopLoading(boolean notify) {
        // With no items no rows are shown, so the flags are left as they are and no notification
        // is sent.
        if (items.size() > 0) {
            topLoaded = false;
            topLoading = false;
            if (notify) {
                notifyDataSetChanged();
            }
        }
    }

    public void resetBottomLoading(boolean notify) {
        if (items.size() > 0) {
            // Pins the bottom row to the idle text without asking the listener, until appendItems,
            // replaceItemsWithScroll, setCanLoadBottom or reset clears bottomChecked.
            bottomChecked = true;
            bottomHasMore = false;
            if (notify) {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Decides whether position 0 is a loading row, and so shifts every item position by one.
     */
    private final boolean hasHeader;
    private final List<Item> items;
    private final CustomListView listView;
    private final Context context;
    private final LayoutInflater inflater;
    private final String topLoadedText;
    private final String topLoadingText;
    private final String bottomLoadingText;
    private final String topIdleText;
    private final String bottomIdleText;
    private boolean topLoading;
    private boolean topLoaded;
    private boolean bottomChecked;
    private boolean bottomHasMore;
    /**
     * Both ends start enabled. The setCanLoad methods switch them.
     */
    private boolean topEnabled = true;
    private boolean bottomEnabled = true;
    private OnLoadMoreItemsListener loadMoreListener;
}
