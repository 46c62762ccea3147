/*
 * Exercises the environment map: markers made from the station list, selection drawn as a halo on
 * the marker icon, the station bottom sheet with formatted readings, the poll keeping the
 * selection, and the my-location and zoom-out buttons. Marker state is read from icon pixels and
 * from the camera's visible bounds, not from activity fields. Markers are looked up by their tag,
 * which holds the station id.
 */
package com.ralnobex.jobs;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.ralnobex.AppHarness;
import com.ralnobex.activity.EnvironmentWorkspaceActivity;
import com.ralnobex.trnava.R;
import com.ralnobex.view.BottomSheetEnvironmentHeader;

import org.junit.Test;

public class EnvironmentTest extends AppHarness {
    /**
     * The %s is e2's latitude, changed between loads so the test can see the poll move the marker.
     * e3 at 0,0 is expected to get no marker.
     */
    static final String STATIONS = "[{\"id\":\"e1\",\"name\":\"Square\",\"lat\":48.37,\"lng\":17.58,"
            + "\"data\":{\"airTemperature\":21.5,\"airHumidity\":40,\"noiseLevel\":55}},"
            + "{\"id\":\"e2\",\"name\":\"Park\",\"lat\":%s,\"lng\":17.60,\"data\":{\"airCo2\":410}},"
            + "{\"id\":\"e3\",\"name\":\"Nowhere\",\"lat\":0,\"lng\":0,\"data\":{}}]";

    /** The colour of a marker's icon at x (a fraction of its width) on its middle line. */
    static int pixel(Marker marker, double x) {
        Bitmap icon = marker.getOptions().getIcon().getBitmap();
        // x is a fraction of the width, so 0.1 on a 100-pixel-wide icon reads column 10; the row
        // is always the middle one.
        return icon.getPixel((int) (icon.getWidth() * x), icon.getHeight() / 2);
    }

    /** A selected marker is drawn with a halo reaching the icon's edge. */
    static boolean selected(Marker marker) {
        // A fully transparent pixel is 0 in ARGB, so any drawn pixel near the left edge counts as
        // the halo.
        return pixel(marker, 0.1) != 0;
    }

    static Marker marker(GoogleMap map, String tag) {
        for (Marker marker : map.getMarkers()) {
            if (tag.equals(marker.getTag())) {
                return marker;
            }
        }
        // Returns null when no marker carries the tag.
        return null;
    }

    /** Whether every marker is in view. */
    static boolean allShown(GoogleMap map) {
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        // Also true for a map with no markers, since allMatch holds on an empty stream.
        return map.getMarkers().stream().allMatch(marker -> visible.contains(marker.getPosition()));
    }

    @Test
    public void stationsFromStart() throws Exception {
        write("MobileApps.Environment.List.json", String.format(STATIONS, "48.39"));
        EnvironmentWorkspaceActivity activity = start(EnvironmentWorkspaceActivity.class, EnvironmentWorkspaceActivity.newIntent(app));
        // the station at 0,0 gets no marker
        waitFor(() -> activity.getMap() != null && activity.getMap().getMarkers().size() == 2);
        GoogleMap map = activity.getMap();
        idle(1000);
        assertTrue(allShown(map));
        assertFalse(selected(marker(map, "e1")) || selected(marker(map, "e2")));

        map.clickMarker(marker(map, "e1"));
        idle(1000);
        assertEquals(201, activity.getBottomSheetState());
        // Whole readings such as humidity 40 are shown with one decimal, as 40.0 %, each under its
        // label. A station lists only the readings it carries.
        assertEquals("Square\nClose\nTemperature\n21.5 °C\nHumidity\n40.0 %\nNoise level\n55.0 dB\n", texts(activity.getBottomSheetLayout()));
        assertTrue(selected(marker(map, "e1")) && !selected(marker(map, "e2")));

        // a poll redraws the markers from the new data and keeps the selection
        write("MobileApps.Environment.List.json", String.format(STATIONS, "48.38"));
        idle(30000);
        // Waits until the redrawn e2 sits at the new latitude. e1 must still be drawn as selected.
        waitFor(() -> marker(map, "e2").getPosition().latitude == 48.38);
        assertTrue(selected(marker(map, "e1")) && !selected(marker(map, "e2")));

        activity.findViewById(R.id.ll_bts_header_environment_close).performClick();
        idle(1000);
        assertEquals(200, activity.getBottomSheetState());
        // Closing the sheet also removes the halo from e1.
        assertFalse(selected(marker(map, "e1")));

        map.clickMarker(marker(map, "e2"));
        idle(1000);
        assertEquals("Park\nClose\nCO2\n410.0 ppm\n", texts(activity.getBottomSheetLayout()));
        // callbacks cleared: close does nothing, and no longer throws
        ((BottomSheetEnvironmentHeader) activity.findViewById(R.id.ll_bts_header_environment_close).getParent().getParent()).setupCallbacks(null);
        activity.findViewById(R.id.ll_bts_header_environment_close).performClick();
        assertEquals(201, activity.getBottomSheetState());
        activity.findViewById(R.id.iv_workspace_map_my_location).performClick();
        idle(1000);
        CameraPosition camera = map.getCameraPosition();
        // My location centres the map at zoom 17 on the harness position LAT, LNG and deselects
        // e2; at that zoom not every marker fits, and zoom out fits them all again.
        assertEquals(17f, camera.zoom, 0);
        assertEquals(LAT, camera.target.latitude, 1e-6);
        assertEquals(LNG, camera.target.longitude, 1e-6);
        assertFalse(selected(marker(map, "e2")));
        assertFalse(allShown(map));

        activity.findViewById(R.id.iv_workspace_map_zoom_out).performClick();
        idle(1000);
        assertTrue(allShown(map));
    }

    @Test
    public void noDataShowsDialogWhoseButtonFinishes() {
        dialogFinishes(start(EnvironmentWorkspaceActivity.class, EnvironmentWorkspaceActivity.newIntent(app)), app.getString(R.string.dialog_no_data_msg));
    }

}
