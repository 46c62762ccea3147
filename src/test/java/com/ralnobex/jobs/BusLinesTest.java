/*
 * Exercises the bus-line screens against data files written into the replacement servers' folder.
 * JSON builders make vehicles and train routes with chosen positions and delays. Helpers find map
 * markers by title and identify a marker's colour band from its bitmap pixels. The tests go from
 * choosing a line to its live map, polling, sheets and camera buttons. They then cover offline and
 * empty data, an unknown stored line, pause and resume keeping a single poll, and the delay text
 * format.
 */
package com.ralnobex.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonParser;
import com.ralnobex.AppHarness;
import com.ralnobex.activity.BusLinesChooseLineActivity;
import com.ralnobex.activity.BusLinesWorkspaceActivity;
import com.ralnobex.api.DataManager;
import com.ralnobex.common.SharedPreferencesManager;
import com.ralnobex.model.Bus;
import com.ralnobex.trnava.R;
import com.ralnobex.view.BottomSheetBusLinesHeader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class BusLinesTest extends AppHarness {
    /**
     * Colour resources in band order, so an index into BANDS is a delay band from lowest to
     * highest.
     */
    static final int[] BANDS = {R.color.colorAppBusLinesGreen, R.color.colorAppBusLinesYellow, R.color.colorAppBusLinesOrange,
            R.color.colorAppBusLinesRed};

    /**
     * Latitude is fixed at 48.37 and coordinates list longitude first, so the lng argument alone
     * places the bus; the trip id is the vehicle id with a "t" in front.
     */
    static String bus(String id, String line, double lng, int deviation) {
        return "{\"vehicleId\":\"" + id + "\",\"tripId\":\"t" + id + "\",\"position\":{\"coordinates\":[" + lng + ",48.37]},"
                + "\"occupancy\":40,\"bearing\":90,\"deviation\":" + deviation + ",\"route\":{\"shortName\":\"" + line + "\"}}";
    }

    /**
     * Two route segments share the point (48.37, 17.59), so each train gives two polylines and
     * three distinct points. lat sets only the first point's latitude, which is how the tests tell
     * the lines' routes apart.
     */
    static String train(String line, double lat) {
        return "{\"info\":{\"num1\":\"" + line + "\"},\"route\":[{\"coorX\":[" + lat + ",48.37],\"coorY\":[17.58,17.59]},"
                + "{\"coorX\":[48.37,48.36],\"coorY\":[17.59,17.60]}]}";
    }

    /** The one colour of colours that the marker's picture holds. */
    static int colourOf(Marker marker, int... colours) {
        // Each candidate colour is searched over all pixels, walked row by row with i % width and
        // i / width.
        Bitmap bitmap = marker.getOptions().getIcon().getBitmap();
        int found = -1;
        for (int res : colours) {
            int c = ContextCompat.getColor(RuntimeEnvironment.getApplication(), res);
            for (int i = 0; i < bitmap.getWidth() * bitmap.getHeight(); i++) {
                if (bitmap.getPixel(i % bitmap.getWidth(), i / bitmap.getWidth()) == c) {
                    // Fails if a second candidate colour is also present, so the icon must hold
                    // exactly one band colour; -1 means none was found.
                    assertEquals("one colour", -1, found);
                    found = res;
                    break;
                }
            }
        }
        return found;
    }

    static Marker marker(GoogleMap map, String title) {
        // Returns the first marker with that title, or null while none has been added.
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        return null;
    }

    private void ovalTint(View table, String line, int colour) {
        // Ovals are tagged with their line name; the check compares the inner foreground image's
        // tint, SRC_IN with the given colour.
        View oval = table.findViewWithTag(line);
        PorterDuffColorFilter tint = new PorterDuffColorFilter(ContextCompat.getColor(app, colour), PorterDuff.Mode.SRC_IN);
        assertEquals(tint, ((ImageView) oval.findViewById(R.id.iv_bts_bus_lines_workspace_oval_fg)).getBackground().getColorFilter());
    }

    private void writeLines() throws Exception {
        write("transit/lines.json", "[{\"name\":\"12\",\"lineNumber\":600},{\"name\":\"14\",\"lineNumber\":660},{\"name\":\"15\",\"lineNumber\":2760}]");
        write("transit/trains/1.json", "{\"data\":[" + train("12", 48.39) + "," + train("14", 48.38) + "]}");
    }

    @Before
    public void noEarlierLoads() {
        // as when the screens of an earlier test were closed
        DataManager.getInstance().cancelBusLines();
    }

    @Test
    public void chooseLineThenItsMap() throws Exception {
        writeLines();
        write("MobileApps.PublicTransport.Vehicles.List.json", "[" + bus("101", "12", 17.58, 125) + "," + bus("201", "14", 17.581, 125) + ","
                + bus("202", "14", 17.582, 659) + "," + bus("203", "14", 17.583, 660) + "," + bus("204", "14", 17.584, 1560) + ","
                + bus("205", "14", 17.585, 2759) + "," + bus("206", "14", 17.586, 2760) + "]");
        BusLinesChooseLineActivity chooser = start(BusLinesChooseLineActivity.class, BusLinesChooseLineActivity.newIntent(app));
        ViewGroup table = chooser.findViewById(R.id.tl_choose_line_ovals);
        // The tag of the last line appearing means the whole oval table has been built.
        waitFor(() -> table.findViewWithTag("15") != null);
        ovalTint(table, "12", R.color.colorAppWhite);
        ovalTint(table, "14", R.color.colorAppBusLinesYellow);
        ovalTint(table, "15", R.color.colorAppBusLinesRed);
        table.findViewWithTag("14").performClick();
        // The tap stores the chosen line before the chooser finishes, and the workspace reads it
        // from there.
        assertEquals("14", new SharedPreferencesManager(app).getLastSelectedBusLine());
        assertTrue(chooser.isFinishing());
        Intent next = shadowOf(chooser).getNextStartedActivity();
        assertEquals(BusLinesWorkspaceActivity.class.getName(), next.getComponent().getClassName());

        // Started from the recorded intent, as Android would start it after the chooser.
        BusLinesWorkspaceActivity activity = start(BusLinesWorkspaceActivity.class, next);
        waitFor(() -> activity.getMap() != null && marker(activity.getMap(), "206") != null && activity.getMap().getPolylines().size() == 2);
        idle(500);
        GoogleMap map = activity.getMap();
        assertEquals(6 + 3, map.getMarkers().size()); // six buses of line 14, three stop pins
        assertEquals(48.38, map.getPolylines().get(0).getOptions().getPoints().get(0).latitude, 1e-9);
        // Band indices for buses 201 to 206 with deviations 125, 659, 660, 1560, 2759 and 2760:
        // 659 and 660 fall on either side of the first edge, and 2759 and 2760 on either side of
        // the last.
        int[] expected = {0, 0, 1, 2, 2, 3};
        for (int i = 0; i < 6; i++) {
            assertEquals("bus 20" + (i + 1), BANDS[expected[i]], colourOf(marker(map, "20" + (i + 1)), BANDS));
        }
        // The sheet lists the current line, followed by one oval label per line in table order.
        assertTrue(texts(activity.getBottomSheetLayout()).contains("Line 14\n12\n14\n15"));

        // another line's oval switches the map to that line (before the first 10 s poll)
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.tl_ovals)).getChildAt(0)).getChildAt(0).performClick();
        waitFor(() -> marker(map, "101") != null && map.getPolylines().size() == 2 && map.getMarkers().size() == 4);
        assertEquals(48.39, map.getPolylines().get(0).getOptions().getPoints().get(0).latitude, 1e-9);
        waitFor(() -> texts(activity.getBottomSheetLayout()).contains("Line 12"));

        // a bus: its sheet, kept selected across a poll that brings its new delay
        int plain = marker(map, "101").getOptions().getIcon().getBitmap().getWidth();
        map.clickMarker(marker(map, "101"));
        // The workspace id becomes 101 once the bus sheet is open; a deviation of 125 renders as 2
        // min 5 s.
        waitFor(() -> activity.getWorkspaceId() == 101 && texts(activity.getBottomSheetLayout()).contains("Delay\n2 min 5 s"));
        assertTrue(texts(activity.getBottomSheetLayout()).contains("101\nClose\nLine\n12\nDelay\n2 min 5 s\nOccupancy\n40"));
        // The next poll brings bus 101 at a new longitude with deviation -75, and a new bus 102.
        write("MobileApps.PublicTransport.Vehicles.List.json", "[" + bus("101", "12", 17.6, -75) + "," + bus("102", "12", 17.61, 0) + "]");
        // Ten seconds of looper time reach the poll.
        idle(10000);
        waitFor(() -> texts(activity.getBottomSheetLayout()).contains("Ahead\n1 min 15 s"));
        assertEquals(17.6, marker(map, "101").getPosition().longitude, 1e-9);
        // After the poll the selected bus keeps a wider icon, while the new bus gets the plain
        // width.
        assertTrue(marker(map, "101").getOptions().getIcon().getBitmap().getWidth() > plain);
        assertEquals(plain, marker(map, "102").getOptions().getIcon().getBitmap().getWidth());
        activity.findViewById(R.id.ll_bts_header_bus_line_close).performClick();
        // Closing the sheet returns the workspace id to 100.
        waitFor(() -> activity.getWorkspaceId() == 100);

        // info toggles the legend; my location; zoom out to the buses and stops
        activity.findViewById(R.id.iv_workspace_info).performClick();
        waitFor(() -> activity.getWorkspaceId() == 104 && texts(activity.getBottomSheetLayout()).contains("growing delay"));
        activity.findViewById(R.id.iv_workspace_info).performClick();
        waitFor(() -> activity.getWorkspaceId() == 100);
        activity.findViewById(R.id.iv_workspace_map_my_location).performClick();
        // My location centres on the harness fix at zoom 17.
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(17f, map.getCameraPosition().zoom, 0.01);
        activity.findViewById(R.id.iv_workspace_map_zoom_out).performClick();
        assertTrue(map.getCameraPosition().zoom < 17f);
        assertEquals(48.375, map.getCameraPosition().target.latitude, 0.002);
    }

    @Test
    public void offlineNoDataAndUnknownLine() throws Exception {
        // Offline is simulated by removing the active network; the original info is kept so it can
        // be restored.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        start(BusLinesChooseLineActivity.class, BusLinesChooseLineActivity.newIntent(app));
        idle(100);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet connection.", shadowOf(first).getMessage());
        BusLinesWorkspaceActivity offline = start(BusLinesWorkspaceActivity.class, BusLinesWorkspaceActivity.createIntent(app));
        // Dialogs are compared by identity, so this waits for a new dialog rather than the
        // chooser's.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet connection.", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // OK on the no-connection dialog finishes the workspace.
        assertTrue(offline.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(online);
        start(BusLinesChooseLineActivity.class, BusLinesChooseLineActivity.newIntent(app));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        // Back online, but with no data files written yet, the chooser reports that no data is
        // available.
        assertEquals("No data is available right now.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        writeLines();
        write("MobileApps.PublicTransport.Vehicles.List.json", "[]");
        new SharedPreferencesManager(app).setLastSelectedBusLine("99");
        BusLinesWorkspaceActivity activity = start(BusLinesWorkspaceActivity.class, BusLinesWorkspaceActivity.createIntent(app));
        waitFor(() -> activity.getMap() != null && activity.getMap().getPolylines().size() == 2
                && texts(activity.getBottomSheetLayout()).contains("Line 12"));
        assertEquals(48.39, activity.getMap().getPolylines().get(0).getOptions().getPoints().get(0).latitude, 1e-9);

        // a line without stops whose only bus has no valid position
        write("MobileApps.PublicTransport.Vehicles.List.json", "[" + bus("301", "15", 0, 0) + "]");
        new SharedPreferencesManager(app).setLastSelectedBusLine("15");
        BusLinesWorkspaceActivity nowhere = start(BusLinesWorkspaceActivity.class, BusLinesWorkspaceActivity.createIntent(app));
        waitFor(() -> nowhere.getMap() != null && marker(nowhere.getMap(), "301") != null);
        idle(500);
        // In this case the camera ends at exactly zoom 11.
        assertEquals(11f, nowhere.getMap().getCameraPosition().zoom, 0);
    }

    @Test
    public void pauseAndResumeKeepOnePoll() throws Exception {
        writeLines();
        ActivityController<BusLinesChooseLineActivity> chooser = Robolectric.buildActivity(BusLinesChooseLineActivity.class,
                BusLinesChooseLineActivity.newIntent(app)).setup();
        ViewGroup table = chooser.get().findViewById(R.id.tl_choose_line_ovals);
        waitFor(() -> table.findViewWithTag("15") != null);
        // Pause and resume only, without stop.
        chooser.pause().resume(); // paused, not stopped
        Object task = ReflectionHelpers.getField(chooser.get(), "pollingTask");
        int queued = 0;
        // Walks the main looper's pending messages from the private mMessages head through each
        // message's next link.
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
            // Counts the messages whose callback is the activity's own pollingTask object.
            queued += m.getCallback() == task ? 1 : 0;
        }
        // Exactly one poll is pending after resume.
        assertEquals(1, queued);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void delayOrAheadText() {
        // Only created, not resumed, which is enough to get a themed layout inflater; the header
        // is inflated without a parent.
        BusLinesChooseLineActivity activity = Robolectric.buildActivity(BusLinesChooseLineActivity.class).create().get();
        BottomSheetBusLinesHeader header = (BottomSheetBusLinesHeader) activity.getLayoutInflater().inflate(R.layout.layout_bts_bus_lines_marker_header, null);
        // Each case is a deviation with its expected title and value. Anything over 60 splits into
        // minutes and seconds, 60 and below stay in seconds, a negative value is titled Ahead, and
        // -30 keeps its minus sign.
        String[][] cases = {{"125", "Delay\n2 min 5 s"}, {"-125", "Ahead\n2 min 5 s"}, {"61", "Delay\n1 min 1 s"}, {"60", "Delay\n60 s"},
                {"-30", "Ahead\n-30 s"}, {"0", "Delay\n0 s"}};
        for (String[] c : cases) {
            header.setupData(new Bus(JsonParser.parseString(bus("7", "14", 17.5, Integer.parseInt(c[0]))).getAsJsonObject()));
            // The case's deviation is the failure message, so a failure names its case.
            assertEquals(c[0], c[1], text(header, R.id.tv_bts_bus_lines_delay_title) + "\n" + text(header, R.id.tv_bts_bus_lines_delay_value));
        }
        // A bus with only a vehicle id has no deviation and shows N/A.
        header.setupData(new Bus(JsonParser.parseString("{\"vehicleId\":\"7\"}").getAsJsonObject()));
        assertEquals("N/A", text(header, R.id.tv_bts_bus_lines_delay_value));
    }
}
