/*
 * Tests the pedestrian zone screen. A JSON list of zones is written, the workspace activity draws
 * each zone as a map polygon, and the tests click polygons and entrance rows, then check the sheet
 * text, the selected outline and the camera. A later poll with changed data must rebuild the
 * polygons and keep the selection. The last test calls buildPolygonOptions by reflection to check
 * the colour for each state and the need for at least three points.
 */
package com.ralnobex.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.Gson;
import com.ralnobex.AppHarness;
import com.ralnobex.activity.PedestrianZoneWorkspaceActivity;
import com.ralnobex.model.PedestrianZoneZone;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.ViewUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class PedestrianZonesTest extends AppHarness {

    /**
     * The first zone's name is the %s, so the poll test can rename it. That zone has four points,
     * one entrance at 0,0 and opening hours. Square has three points and is closed. Line has only
     * two points and gets no polygon, so two polygons are expected.
     */
    static final String ZONES = "[{\"name\":\"%s\",\"opened\":true,\"openingHours\":{\"monday\":\"10-22\"},"
            + "\"entrances\":[{\"name\":\"Gate\",\"lat\":48.3752,\"lng\":17.5866},{\"name\":\"Unknown\",\"lat\":0,\"lng\":0}],"
            + "\"areas\":[{\"lat\":48.375,\"lng\":17.586},{\"lat\":48.378,\"lng\":17.586},{\"lat\":48.378,\"lng\":17.5895},{\"lat\":48.375,\"lng\":17.5895}]},"
            + "{\"name\":\"Square\",\"opened\":false,\"areas\":[{\"lat\":48.3805,\"lng\":17.5925},{\"lat\":48.3815,\"lng\":17.5925},{\"lat\":48.3815,\"lng\":17.5945}]},"
            + "{\"name\":\"Line\",\"opened\":true,\"areas\":[{\"lat\":48.37,\"lng\":17.58},{\"lat\":48.371,\"lng\":17.58}]}]";

    /**
     * The outline colour that marks the selected zone.
     */
    int black() {
        return ContextCompat.getColor(app, R.color.colorAppBlack);
    }

    static Polygon named(GoogleMap map, double firstLat) {
        // Finds a polygon by the exact latitude of its first point, which stays the same across a
        // rebuild. get() throws if nothing matches.
        return map.getPolygons().stream().filter(p -> p.getPoints().get(0).latitude == firstLat).findFirst().get();
    }

    @Test
    public void zonesFromStart() throws Exception {
        write("MobileApps.PedestrianZones.List.json", String.format(ZONES, "Old town"));
        PedestrianZoneWorkspaceActivity activity = start(PedestrianZoneWorkspaceActivity.class, PedestrianZoneWorkspaceActivity.createIntent(app));
        waitFor(() -> activity.getMap() != null && activity.getMap().getPolygons().size() == 2);
        GoogleMap map = activity.getMap();
        idle(1000);
        // The zoom after the load is kept, so the test can check that selecting a zone moves the
        // camera.
        float zoom = map.getCameraPosition().zoom;

        map.clickPolygon(named(map, 48.375));
        idle(1000);
        assertEquals(black(), named(map, 48.375).getOptions().getStrokeColor());
        assertEquals(101, activity.getWorkspaceId());
        assertEquals(201, activity.getBottomSheetState());
        assertTrue(map.getCameraPosition().zoom != zoom);
        // The camera centres on the zone: 48.3765 is the midpoint of its 48.375 and 48.378
        // corners.
        assertEquals(48.3765, map.getCameraPosition().target.latitude, 1e-4);
        assertTrue(texts(activity.getBottomSheetLayout()).startsWith("Old town\nClose\n" + app.getString(R.string.workspace_pedestrian_zone_opened)
                + "\nOpening hours\nMonday\n10-22\n"));
        ViewGroup entries = activity.findViewById(R.id.ll_entries);
        // Both entrances get a row, including the one at 0,0. Gate starts a geo intent, while the
        // row at 0,0 starts nothing.
        assertEquals(2, entries.getChildCount());
        entries.getChildAt(0).performClick();
        assertEquals("geo:0,0?q=48.3752,17.5866 (Gate)", shadowOf(activity).getNextStartedActivity().getDataString());
        entries.getChildAt(1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a poll rebuilds the polygons from new data and keeps the selection by its points
        Polygon before = named(map, 48.375);
        write("MobileApps.PedestrianZones.List.json", String.format(ZONES, "Old town (renamed)"));
        // The rewritten list renames the first zone, and 30 seconds of idling let the periodic
        // poll load it.
        idle(30000);
        waitFor(() -> texts(activity.getBottomSheetLayout()).startsWith("Old town (renamed)\n"));
        assertEquals(2, map.getPolygons().size());
        // The polygon object is new, yet it stays black, because the selection is matched by its
        // points rather than by object or name.
        assertNotSame(before, named(map, 48.375));
        assertEquals(black(), named(map, 48.375).getOptions().getStrokeColor());

        activity.findViewById(R.id.ll_bts_header_pedestrian_close).performClick();
        idle(1000);
        assertEquals(200, activity.getBottomSheetState());
        // Closing sets state 200 and takes the black outline off the zone.
        assertNotEquals(black(), named(map, 48.375).getOptions().getStrokeColor());

        map.clickPolygon(named(map, 48.3805));
        idle(1000);
        // Square is closed, so the closed text follows right after the title and Close.
        assertTrue(texts(activity.getBottomSheetLayout()).startsWith("Square\nClose\n" + app.getString(R.string.workspace_pedestrian_zone_closed) + "\n"));
    }

    @Test
    public void noDataShowsDialogWhoseButtonFinishes() {
        dialogFinishes(start(PedestrianZoneWorkspaceActivity.class, PedestrianZoneWorkspaceActivity.createIntent(app)), app.getString(R.string.dialog_no_data_msg));
    }

    @Test
    public void colourByStateAndAtLeastThreePoints() {
        PedestrianZoneWorkspaceActivity activity = Robolectric.buildActivity(PedestrianZoneWorkspaceActivity.class).create().get();
        // Three points, the fewest that still give a polygon.
        String three = "\"areas\":[{\"lat\":1,\"lng\":1},{\"lat\":2,\"lng\":1},{\"lat\":2,\"lng\":2}]";
        assertEquals(R.color.colorAppPedestrianZonesGreen, colour(activity, "{\"opened\":true," + three + "}"));
        assertEquals(R.color.colorAppPedestrianZonesRed, colour(activity, "{\"opened\":false," + three + "}"));
        // A zone with no opened field is drawn yellow.
        assertEquals(R.color.colorAppPedestrianZonesYellow, colour(activity, "{" + three + "}"));
        // Two points, or no areas at all, give null options, so no polygon is drawn for such a
        // zone.
        assertNull(options(activity, "{\"opened\":true,\"areas\":[{\"lat\":1,\"lng\":1},{\"lat\":2,\"lng\":1}]}", false));
        assertNull(options(activity, "{\"opened\":true}", false));
    }

    static PolygonOptions options(PedestrianZoneWorkspaceActivity activity, String zone, boolean selected) {
        // Calls buildPolygonOptions by reflection with a zone parsed by Gson and the given
        // selection flag.
        return ReflectionHelpers.callInstanceMethod(activity, "buildPolygonOptions",
                ClassParameter.from(PedestrianZoneZone.class, new Gson().fromJson(zone, PedestrianZoneZone.class)), ClassParameter.from(boolean.class, selected));
    }

    /** The colour resource whose half and three-quarter alphas fill and outline the zone. */
    static int colour(PedestrianZoneWorkspaceActivity activity, String zone) {
        PolygonOptions options = options(activity, zone, false);
        // Tries each colour and returns the first whose alpha at 0.5 matches the fill and whose
        // alpha at 0.75 matches the stroke. A result of 0 means none matched, which fails the
        // caller's assertEquals.
        for (int res : new int[] {R.color.colorAppPedestrianZonesGreen, R.color.colorAppPedestrianZonesRed, R.color.colorAppPedestrianZonesYellow}) {
            int colour = ContextCompat.getColor(activity, res);
            if (options.getFillColor() == ViewUtils.adjustAlpha(colour, 0.5f) && options.getStrokeColor() == ViewUtils.adjustAlpha(colour, 0.75f)) {
                return res;
            }
        }
        return 0;
    }
}
