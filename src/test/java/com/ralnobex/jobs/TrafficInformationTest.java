/*
 * Drives the traffic-information map. Events from the JSON file become markers, and a closure also
 * becomes a clickable line with an icon for each known end. A summary counts the events by kind.
 * Clicking a marker or line swaps the summary for that event's sheet and closing brings it back,
 * the info button toggles a legend, and the camera fits every event on the first load and on zoom
 * out. A rewritten file reaches the map on a later poll, a closure with odd ends still gets its
 * line, and with no data a dialog appears whose button finishes the activity.
 */
package com.ralnobex.jobs;

import static com.ralnobex.jobs.ClosuresTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.ralnobex.AppHarness;
import com.ralnobex.activity.TrafficInformationWorkspaceActivity;
import com.ralnobex.trnava.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class TrafficInformationTest extends AppHarness {

    /**
     * Two more roadworks and one accident, written as the tail of a JSON array: the text begins
     * with a comma and ends with the closing bracket.
     */
    static final String MORE = ",{\"id\":\"a2\",\"type\":\"Accident\",\"title\":\"Truck\",\"extras\":{\"position\":{\"type\":\"Point\",\"coordinates\":[17.57,48.40]}}},"
            + "{\"id\":\"r2\",\"type\":\"Roadworks\",\"title\":\"Lane\",\"extras\":{\"position\":{\"type\":\"Point\",\"coordinates\":[17.59,48.385]}}},"
            + "{\"id\":\"r3\",\"type\":\"Roadworks\",\"title\":\"Kerb\",\"extras\":{\"position\":{\"type\":\"Point\",\"coordinates\":[17.585,48.375]}}}]";

    static String texts(TrafficInformationWorkspaceActivity activity) {
        // Reads from the window's decor view, so sheet, summary and legend texts are all included.
        return AppHarness.texts(activity.getWindow().getDecorView());
    }

    static void fitsAll(GoogleMap map) {
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        // Every marker must lie inside the visible bounds, and its tag names the one that does
        // not; the zoom floor rules out fitting by zooming far out.
        for (Marker m : map.getMarkers()) assertTrue(m.getTag() + " off screen", visible.contains(m.getPosition()));
        assertTrue(map.getCameraPosition().zoom > 11);
    }

    @Test
    public void trafficFromStart() throws Exception {
        // Dropping the last character of EVENTS, its closing bracket, lets MORE continue the same
        // array.
        write("MobileApps.TrafficEvents.List.json", EVENTS.substring(0, EVENTS.length() - 1) + MORE);
        TrafficInformationWorkspaceActivity activity = start(TrafficInformationWorkspaceActivity.class, TrafficInformationWorkspaceActivity.createIntent(app));
        // Seven markers: five single-point events plus closure c1, which has one marker at each
        // end.
        waitFor(() -> activity.getMap() != null && activity.getMap().getMarkers().size() == 7);
        GoogleMap map = activity.getMap();
        idle(1000);
        // the summary, the markers by kind, and the first load fits the camera to the events
        assertEquals(100, activity.getWorkspaceId());
        // With MORE added the counts become 2, 1 and 3; the full text serves as the failure
        // message.
        assertTrue(texts(activity), texts(activity).contains("Traffic information\n2\nClosures\n1\nRoadworks\n3\n"));
        assertEquals(RED, centre(markers(map, "a1").get(0).getOptions().getIcon().getBitmap()));
        assertEquals(ORANGE, centre(markers(map, "r3").get(0).getOptions().getIcon().getBitmap()));
        assertEquals(RED, centre(markers(map, "c1").get(0).getOptions().getIcon().getBitmap()));
        // The closure's two end markers differ, the first red and the second black.
        assertEquals(BLACK, centre(markers(map, "c1").get(1).getOptions().getIcon().getBitmap()));
        fitsAll(map);

        // a marker opens its sheet; closing it returns to the summary
        map.clickMarker(markers(map, "a1").get(0));
        idle(1000);
        assertEquals(101, activity.getWorkspaceId());
        assertTrue(texts(activity), texts(activity).contains("Crash\nClose\nN/A\nTwo cars"));
        activity.findViewById(R.id.ll_bts_header_closures_close).performClick();
        idle(1000);
        assertEquals(100, activity.getWorkspaceId());
        assertTrue(texts(activity).contains("Roadworks\n3\n"));
        // Closing the sheet keeps every marker on the map.
        assertEquals(7, map.getMarkers().size());

        // a closure line opens the closure's sheet
        Polyline path = map.getPolylines().get(0);
        map.clickPolyline(path);
        idle(1000);
        // The closure's sheet shows its title, date range and description.
        assertTrue(texts(activity), texts(activity).contains("Main street\nClose\n1. 5. 2024 – 10. 5. 2024\nPipes"));

        // info toggles the legend and back
        activity.findViewById(R.id.iv_workspace_info).performClick();
        idle(1000);
        assertEquals(104, activity.getWorkspaceId());
        assertTrue(texts(activity).contains(activity.getString(R.string.traffic_information_legend)));
        activity.findViewById(R.id.iv_workspace_info).performClick();
        idle(1000);
        assertEquals(100, activity.getWorkspaceId());

        // zoom-out fits the events again after the camera went to the location
        activity.findViewById(R.id.iv_workspace_map_my_location).performClick();
        idle(500);
        assertEquals(17, map.getCameraPosition().zoom, 0.01);
        activity.findViewById(R.id.iv_workspace_map_zoom_out).performClick();
        idle(500);
        fitsAll(map);

        // polling: the next load redraws the map and the summary
        write("MobileApps.TrafficEvents.List.json", EVENTS);
        // With the file cut back to EVENTS, the 30 s idle must cover the next load. Four markers
        // remain, one per kind plus c1's second end, and each count drops to 1.
        idle(30000);
        waitFor(() -> map.getMarkers().size() == 4);
        assertTrue(texts(activity).contains("Traffic information\n1\nClosures\n1\nRoadworks\n1\n"));
    }

    @Test
    public void closureWithoutKnownEndsOrValidPoints() throws Exception {
        // A closure with one end of an unknown name, no other end, and a line of two zero
        // coordinates.
        write("MobileApps.TrafficEvents.List.json", "[{\"id\":\"c9\",\"type\":\"Closure\",\"title\":\"Odd\",\"extras\":{\"end2\":\"Sideways\","
                + "\"position\":{\"type\":\"Polyline\",\"coordinates\":[[0,0],[0,0]]}}}]");
        TrafficInformationWorkspaceActivity activity = start(TrafficInformationWorkspaceActivity.class, TrafficInformationWorkspaceActivity.createIntent(app));
        waitFor(() -> activity.getMap() != null && activity.getMap().getPolylines().size() == 1);
        idle(1000);
        assertTrue(activity.getMap().getMarkers().isEmpty()); // no icon for a missing or an unknown end
        // The line still opens the sheet, showing at least the title and Close.
        activity.getMap().clickPolyline(activity.getMap().getPolylines().get(0));
        idle(1000);
        assertTrue(texts(activity), texts(activity).contains("Odd\nClose"));
    }

    @Test
    public void noDataShowsTheDialog() {
        // No file is written, so the load finds no data.
        TrafficInformationWorkspaceActivity activity = start(TrafficInformationWorkspaceActivity.class, TrafficInformationWorkspaceActivity.createIntent(app));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Without data, every count shows N/A.
        assertTrue(texts(activity).contains("Traffic information\nN/A\nClosures\nN/A\nRoadworks\nN/A\n"));
        // The dialog's positive button finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
    }
}
