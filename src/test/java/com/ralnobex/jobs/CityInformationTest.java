/*
 * Checks the city information screen from start to back. It starts refreshing and holds a tweet
 * timeline adapter with no items. It stops refreshing after a short idle, shows its own toolbar
 * without the map buttons and finishes on the back arrow. When offline, it raises the
 * no-connection dialog, whose button finishes it.
 */
package com.ralnobex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ralnobex.AppHarness;
import com.ralnobex.activity.CityInformationWorkspaceActivity;
import com.ralnobex.trnava.R;
import com.twitter.sdk.android.tweetui.TweetTimelineRecyclerViewAdapter;

import org.junit.Test;

public class CityInformationTest extends AppHarness {

    @Test
    public void timelineToolbarAndSpinner() {
        CityInformationWorkspaceActivity activity = start(CityInformationWorkspaceActivity.class,
                CityInformationWorkspaceActivity.createIntent(app));
        assertTrue(activity.getSwipeRefreshLayout().isRefreshing());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // the timeline comes through Twitter Kit, which can't be had here: its stand-in holds no tweets
        assertTrue(list.getAdapter() instanceof TweetTimelineRecyclerViewAdapter);
        // The refresh state is read before the 800 ms idle and again after it, so the spinner must
        // stop even though no tweets ever arrive.
        assertEquals(0, list.getAdapter().getItemCount());
        idle(800);
        assertFalse(activity.getSwipeRefreshLayout().isRefreshing());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_workspace_toolbar).getVisibility());
        // The toolbar's whole text is the title alone.
        assertEquals("City information\n", texts(activity.findViewById(R.id.rl_workspace_toolbar)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_workspace_icon).getVisibility());
        for (int id : new int[] {R.id.iv_workspace_map_my_location, R.id.iv_workspace_map_zoom_out}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        activity.findViewById(R.id.iv_back_arrow).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineShowsDialog89WhoseButtonFinishes() {
        // A null active network is what makes the screen offline, and it is set before the
        // activity starts.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        dialogFinishes(start(CityInformationWorkspaceActivity.class, CityInformationWorkspaceActivity.createIntent(app)), "No internet connection.");
    }
}
