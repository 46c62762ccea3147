/*
 * Sets up each Robolectric test as a fresh run of the app and provides helpers for driving it.
 * setUpHost runs before every test in the subclasses: it clears static singletons and seeds the
 * permission and a GPS fix. Tests then write data files, start activities and step the main looper
 * with waitFor or idle. They read the screen back with texts, or check a finishing dialog with
 * dialogFinishes.
 */
package com.ralnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnobex.api.DataManager;
import com.ralnobex.common.SharedPreferencesManager;
import com.ralnobex.server.Servers;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the job tests: the replacement servers over a data folder that the test writes, the
 * location permission granted and a location set, as the start does. One graphics mode for all, so
 * that they share one sandbox.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHarness {
    /**
     * The fix the GPS provider reports; BusLinesTest checks that the my-location button centres
     * the camera on LAT.
     */
    public static final double LAT = 48.3774;
    public static final double LNG = 17.5872;

    /**
     * TemporaryFolder gives each test its own empty folder and deletes it afterwards, so data
     * written by one test never reaches another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected File data;
    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        // The folder rule has created the root before any @Before method runs.
        data = folder.getRoot();
        Servers.start(data);
        // each test is a new start of the app: no data manager (with its task slots), image loader (with
        // its threads) or preferences left from an earlier one
        ReflectionHelpers.setStaticField(DataManager.class, "ourInstance", null);
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        ReflectionHelpers.setStaticField(SharedPreferencesManager.class, "instance", null);
        ReflectionHelpers.setStaticField(SharedPreferencesManager.class, "preferences", null);
        app = RuntimeEnvironment.getApplication();
        // Granted in the shadow application, so permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT);
        location.setLongitude(LNG);
        location.setAccuracy(10);
        // The time is set to now and the accuracy to 10 m, so the fix is current and precise.
        location.setTime(System.currentTimeMillis());
        // The provider must be enabled as well as holding a last known location.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Writes a file of the data folder (a dataset is "MobileApps.<Name>.List.json"). */
    protected void write(String path, String content) throws Exception {
        File file = new File(data, path);
        // Creates any subfolders of path. Files.write replaces an existing file, which lets a test
        // swap the data between polls.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views are attached when it returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper, 50 ms of its clock at a time, until done, for at most 20 s. */
    public static void waitFor(BooleanSupplier done) {
        // The timeout counts wall-clock time, unlike the 50 ms steps, which move only the looper's
        // clock.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each round runs what the main looper has due in the next 50 ms, then sleeps 5 ms of
            // real time so that background threads can post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper's clock forward. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the screen's message dialog, checks its message, and that its OK button finishes the screen. */
    public static void dialogFinishes(Activity activity, String message) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // After OK, the looper runs for 100 ms so the click's handlers finish before the check.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
    }

    /** The texts of the shown text views under root, one per line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews too, so their labels appear; empty texts add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth first in child order, so the lines follow the layout's declared order.
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
