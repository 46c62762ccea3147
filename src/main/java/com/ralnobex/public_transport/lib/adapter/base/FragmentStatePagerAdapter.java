package com.ralnobex.public_transport.lib.adapter.base;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implementation of {@link PagerAdapter} that
 * uses a {@link Fragment} to manage each page. This class also handles saving
 * and restoring of fragment's state.
 *
 * <p>
 * When pages are not visible to the user, their entire fragment may be
 * destroyed, only keeping the saved state of that fragment.
 *
 * <p>
 * The host ViewPager must have a valid ID set.
 * </p>
 *
 * <p>
 * Subclasses implement {@link #getItem(int)} to supply the page fragments.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {
	public FragmentStatePagerAdapter(FragmentManager fm) {
		super();
		savedStates = new ArrayList<Fragment.SavedState>();
		fragments = new ArrayList<Fragment>();
		currentPrimaryItem = null;
		currentTransaction = null;

		this.fragmentManager = fm;
	}

	/**
	 * Return the Fragment associated with a specified position.
	 */
	public abstract Fragment getItem(int position);

	/**
	 * A new fragment gets any state saved for its position before it is queued. The tag is built
	 * from container id and position, e.g. 7 and 2 -> "android:switcher:7:2".
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// If we already have this item instantiated, there is nothing
		// to do... this can happen when we are restoring the entire pager
		// from its saved state, where the fragment manager has already
		// taken care of restoring the fragments we previously had instantiated.
		if (fragments.size() > position) {
			Fragment f = fragments.get(position);
			if (f != null) {
				return f;
			}
		}

		// One transaction is shared across calls until finishUpdate(ViewGroup) finishes it and sets the field
		// back to null.
		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}

		Fragment fragment = getItem(position);
		if (savedStates.size() > position) {
			Fragment.SavedState fss = savedStates.get(position);
			if (fss != null) {
				fragment.setInitialSavedState(fss);
			}
		}
		// Pads with nulls so set works past the end, e.g. size 2 and position 4 add three nulls.
		while (fragments.size() <= position) {
			fragments.add(null);
		}
		fragment.setMenuVisibility(false);
		fragments.set(position, fragment);
		currentTransaction.add(container.getId(), fragment,
				makeFragmentName(container.getId(), position));

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Saves the fragment's state at its position for a later re-creation, then drops the
		// reference. fragments must already have a slot at position, or set throws.
		Fragment fragment = (Fragment) object;

		if (currentTransaction == null) {
			currentTransaction = fragmentManager.beginTransaction();
		}
		while (savedStates.size() <= position) {
			savedStates.add(null);
		}
		savedStates.set(position, fragmentManager.saveFragmentInstanceState(fragment));
		fragments.set(position, null);

		currentTransaction.remove(fragment);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		// "states" holds the per-position saved states, and each live fragment goes under "f" plus
		// its index, e.g. "f3". The result is null when there is nothing to save.
		Bundle state = null;
		if (savedStates.size() > 0) {
			state = new Bundle();
			Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
			savedStates.toArray(fss);
			state.putParcelableArray("states", fss);
		}
		for (int i = 0; i < fragments.size(); i++) {
			Fragment f = fragments.get(i);
			if (f != null) {
				if (state == null) {
					state = new Bundle();
				}
				fragmentManager.putFragment(state, "f" + i, f);
			}
		}
		return state;
	}

	@Override
	public void startUpdate(ViewGroup container) {
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		// Acts only when the primary page changes. A null object just clears the old one.
		if (fragment != currentPrimaryItem) {
			if (currentPrimaryItem != null) {
				currentPrimaryItem.setMenuVisibility(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
			}
			currentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (currentTransaction != null) {
			currentTransaction.commitAllowingStateLoss();
			currentTransaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		// Both lists are rebuilt from scratch. A key "f3" fills slot 3, and a key starting with
		// "f" but not followed by digits throws NumberFormatException. A missing fragment is
		// logged and its slot left empty.
		if (state != null) {
			Bundle bundle = (Bundle) state;
			bundle.setClassLoader(loader);
			Parcelable[] fss = bundle.getParcelableArray("states");
			savedStates.clear();
			fragments.clear();
			if (fss != null) {
				for (int i = 0; i < fss.length; i++) {
					savedStates.add((Fragment.SavedState) fss[i]);
				}
			}
			Iterator<String> keys = bundle.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.startsWith("f")) {
					int index = Integer.parseInt(key.substring(1));
					Fragment f = fragmentManager.getFragment(bundle, key);
					if (f != null) {
						while (fragments.size() <= index) {
							fragments.add(null);
						}
						f.setMenuVisibility(false);
						fragments.set(index, f);
					} else {
						Log.w(TAG, "Bad fragment at key " + key);
					}
				}
			}
		}
	}

	private static final String makeFragmentName(int viewId, int index) {
		return "android:switcher:" + viewId + ":" + index;
	}

	private FragmentTransaction currentTransaction;
	private FragmentManager fragmentManager;
	private ArrayList<Fragment.SavedState> savedStates;
	private ArrayList<Fragment> fragments;
	private Fragment currentPrimaryItem;

	private static final String TAG = "FragmentStatePagerAdapt";
}
