/*
 * Checks the launcher dashboard: the tile grid built from the travel-time tile dataset, the
 * level-of-service number and subtitle, tile clicks opening their screens, the 30 s poll, the
 * no-data text, and reloading when connectivity returns. launch resolves and builds the real
 * launcher activity and keeps a single controller, which both close and the next launch tear down.
 * controller.visible() must be called before any check that depends on layout. awaitLoad reaches
 * into the data manager singleton's private dashboardTask to wait for the request now running, and
 * setOnline swaps the shadowed active network.
 */
package com.ralnobex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;

import com.ralnobex.AppHarness;
import com.ralnobex.activity.AboutActivity;
import com.ralnobex.activity.EnvironmentWorkspaceActivity;
import com.ralnobex.activity.LevelOfServiceWorkspaceActivity;
import com.ralnobex.activity.SmartBinsWorkspaceActivity;
import com.ralnobex.api.BaseDataManager;
import com.ralnobex.api.DataManager;
import com.ralnobex.common.CustomApplication;
import com.ralnobex.model.DashboardTile;
import com.ralnobex.trnava.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;

public class DashboardTest extends AppHarness {
    private static final String TILE = "MobileApps.TravelTime.Tile.json";
    /**
     * Two origins, the second with no destinations. Every tile body shares this part, so only the
     * level changes between loads.
     */
    private static final String TIMES = "\"travelTimes\":[{\"from\":{\"name\":\"Centre\",\"lat\":48.37,\"lng\":17.58},"
            + "\"to\":[{\"name\":\"North\",\"lat\":48.39,\"lng\":17.59,\"time\":300,\"delay\":60,\"level\":2}]},"
            + "{\"from\":{\"name\":\"North\",\"lat\":48.39,\"lng\":17.59},\"to\":[]}]";

    private ActivityController<? extends Activity> controller;

    /** The launcher activity, started from the launcher intent as Android does; resumed, not yet shown. */
    private Activity launch() throws Exception {
        // A dashboard left from an earlier launch is destroyed first, so only one instance
        // receives polls and broadcasts.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher class is found through the package manager rather than named in the test,
        // so the test follows whatever the manifest declares.
        String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        launcher.setClassName(app, name);
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), launcher);
        // The activity is resumed but not made visible; callers call controller.visible() before
        // they read laid-out views.
        return controller.create().start().postCreate(null).resume().get();
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Waits until the dashboard request now under way has been answered. */
    private static void awaitLoad() throws Exception {
        // The task is read once, so the wait is for the request under way at the call. A task
        // started later is not awaited.
        Field field = BaseDataManager.class.getDeclaredField("dashboardTask");
        field.setAccessible(true);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) field.get(DataManager.getInstance());
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    private static String grid(Activity activity) {
        return texts(activity.findViewById(R.id.gv_tiles));
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The level-of-service tile's level text lies inside the tile, above its title. */
    private static void levelTextInsideTile(Activity dashboard) {
        // Child 1 is the level-of-service tile, the second in the order Environment, Level of
        // service, Smart bins.
        View tile = ((GridView) dashboard.findViewById(R.id.gv_tiles)).getChildAt(1);
        View level = tile.findViewById(R.id.tv_sub_title);
        int[] tileAt = new int[2], levelAt = new int[2], titleAt = new int[2];
        tile.getLocationInWindow(tileAt);
        level.getLocationInWindow(levelAt);
        tile.findViewById(R.id.tv_tile_title).getLocationInWindow(titleAt);
        // In window y coordinates, the level text must start at or below the tile's top and end at
        // or above the title's top, and the title must start within the tile's height.
        assertTrue(levelAt[1] >= tileAt[1] && levelAt[1] + level.getHeight() <= titleAt[1]
                && titleAt[1] < tileAt[1] + tile.getHeight());
    }

    @Test
    public void tilesFromDataOpenTheirScreensAndPoll() throws Exception {
        write(TILE, "{\"level\":3," + TIMES + "}");
        Activity dashboard = launch();
        assertTrue(app instanceof CustomApplication);
        SwipeRefreshLayout spinner = dashboard.findViewById(R.id.swipe_refresh_layout);
        // Before visible() the first load is still running, so the swipe spinner shows.
        assertTrue(spinner.isRefreshing());
        controller.visible();
        waitFor(() -> grid(dashboard).contains("Level of service"));
        // Level 3 gives the text 3 and the subtitle Approaching unstable flow, matching the table
        // in levelOfServiceSubtitles. The other tiles have no subtitle.
        assertEquals("Environment\n3\nApproaching unstable flow\nLevel of service\nSmart bins\n", grid(dashboard));
        levelTextInsideTile(dashboard);
        idle(500);
        assertFalse(spinner.isRefreshing());

        GridView tiles = dashboard.findViewById(R.id.gv_tiles);
        Class<?>[] opens = {EnvironmentWorkspaceActivity.class, LevelOfServiceWorkspaceActivity.class, SmartBinsWorkspaceActivity.class};
        for (int i = 0; i < opens.length; i++) {
            // Each check consumes one started intent, so the clicks must follow the order of
            // opens.
            tiles.performItemClick(tiles.getChildAt(i), i, 0);
            assertEquals(opens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
        dashboard.findViewById(R.id.iv_dashboard_info).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        // the 30 s poll shows the new level
        write(TILE, "{\"level\":5," + TIMES + "}");
        // Idles 30 s to reach the poll, then waits on that poll's own task. Level 5 shows
        // Breakdown flow.
        idle(30000);
        awaitLoad();
        waitFor(() -> grid(dashboard).contains("Breakdown flow"));
        assertTrue(grid(dashboard).contains("5\n"));
        levelTextInsideTile(dashboard);

        // a poll that brings nothing keeps the tiles
        assertTrue(new File(data, TILE).delete());
        idle(30000);
        awaitLoad();
        idle(500);
        assertTrue(grid(dashboard).contains("Breakdown flow"));
        assertEquals(View.VISIBLE, tiles.getVisibility());
    }

    @Test
    public void noDataAndOfflineShowEmptyTextThenReloadOnConnection() throws Exception {
        // no dataset: the user load shows the empty-data text
        Activity dashboard = launch();
        controller.visible();
        // No tile file was written, so the load ends empty: the grid is GONE and tv_data reads No
        // data.
        awaitLoad();
        idle(500);
        assertEquals(View.GONE, dashboard.findViewById(R.id.gv_tiles).getVisibility());
        assertEquals("No data\n", texts(dashboard.findViewById(R.id.tv_data)));

        // offline: the empty-data text, then a reload when the connection returns; a tile without level shows no subtitle
        write(TILE, "{" + TIMES + "}");
        // The network is off before launch, so the tile body written above is expected to appear
        // only after the connectivity broadcast.
        setOnline(false);
        Activity offline = launch();
        controller.visible();
        idle(500);
        assertEquals("No data\n", texts(offline.findViewById(R.id.tv_data)));
        setOnline(true);
        // The broadcast starts the reload. The body has no level, so the tile shows neither a
        // number nor a subtitle line.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> grid(offline).contains("Level of service"));
        assertEquals("Environment\nLevel of service\nSmart bins\n", grid(offline));
        assertEquals(View.GONE, offline.findViewById(R.id.tv_data).getVisibility());
    }

    @Test
    public void levelOfServiceSubtitles() {
        // Levels 1 to 5 have subtitles. 0, 6 and Integer.MIN_VALUE give null, so out-of-range
        // levels return null rather than throw.
        String[] expected = {null, "Free flow", "Stable flow", "Approaching unstable flow", "Unstable flow", "Breakdown flow", null};
        for (int level = 0; level < expected.length; level++) {
            assertEquals(expected[level], DashboardTile.getLevelOfServiceSubTitle(app, level));
        }
        assertNull(DashboardTile.getLevelOfServiceSubTitle(app, Integer.MIN_VALUE));
    }
}
