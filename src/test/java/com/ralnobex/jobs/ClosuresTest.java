/*
 * Exercises the closures map. Traffic events are written as JSON, loaded, and drawn as markers and
 * polylines tagged with the event id. They are then selected through a marker and a detour line,
 * closed, and cleared by the next poll. Icons are told apart by comparing their centre pixel with
 * the named ARGB constants. Other tests call DataManager directly to check how event types are
 * split, and they call the private legend-icon lookup through reflection.
 */
package com.ralnobex.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.ralnobex.AppHarness;
import com.ralnobex.activity.ClosuresWorkspaceActivity;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.ClosureRoadworkTrafficInfo;
import com.ralnobex.model.ClosuresRoadworksObject;
import com.ralnobex.model.Roadwork;
import com.ralnobex.model.TrafficEventsObject;
import com.ralnobex.trnava.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ClosuresTest extends AppHarness {
    /**
     * Opaque ARGB colours are matched against the centre pixel of drawn icons. Several kinds share
     * BLACK, so a match only identifies the colour group.
     */
    static final int RED = 0xFFE53935, BLACK = 0xFF000000, ORANGE = 0xFFFB8C00, YELLOW = 0xFFFDD835, BLUE = 0xFF1E88E5;

    /** A closure (two points, one detour), a roadwork and an accident. */
    static final String EVENTS = "[{\"id\":\"c1\",\"type\":\"Closure\",\"title\":\"Main street\",\"description\":\"Pipes\","
            + "\"from\":\"2024-05-01T12:00:00Z\",\"to\":\"2024-05-10T12:00:00Z\",\"extras\":{\"end1\":\"TwoWay\",\"end2\":\"Over35\","
            + "\"position\":{\"type\":\"Polyline\",\"coordinates\":[[17.58,48.37],[17.59,48.38]]},"
            + "\"routes\":[{\"title\":\"Detour\",\"path\":[{\"lat\":48.37,\"lng\":17.58},{\"lat\":48.375,\"lng\":17.60}]}]}},"
            + "{\"id\":\"r1\",\"type\":\"Roadworks\",\"title\":\"Bridge\",\"description\":\"New deck\",\"from\":\"2024-06-01T12:00:00Z\","
            + "\"extras\":{\"end1\":\"None\",\"end2\":\"None\",\"position\":{\"type\":\"Point\",\"coordinates\":[17.60,48.39]}}},"
            + "{\"id\":\"a1\",\"type\":\"Accident\",\"title\":\"Crash\",\"description\":\"Two cars\","
            + "\"extras\":{\"position\":{\"type\":\"Point\",\"coordinates\":[17.61,48.36]}}}]";

    /**
     * Keeps map order, so for the closure index 0 is the start marker and index 1 the end marker,
     * as asserted below.
     */
    static List<Marker> markers(GoogleMap map, String tag) {
        List<Marker> out = new ArrayList<>();
        for (Marker m : map.getMarkers()) if (tag.equals(m.getTag())) out.add(m);
        return out;
    }

    /**
     * For the 48-pixel bitmaps below, the middle pixel is (24, 24).
     */
    static int centre(Bitmap bmp) {
        return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
    }

    /**
     * Both latitude and longitude must agree to within 1e-4 degrees.
     */
    static void near(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-4);
        assertEquals(expected.longitude, actual.longitude, 1e-4);
    }

    @Test
    public void closuresFromStart() throws Exception {
        write("MobileApps.TrafficEvents.List.json", EVENTS);
        ClosuresWorkspaceActivity activity = start(ClosuresWorkspaceActivity.class, ClosuresWorkspaceActivity.newIntent(app));
        // The three markers are the closure's two ends and the roadwork. The accident gets no
        // marker on this map.
        waitFor(() -> activity.getMap() != null && activity.getMap().getMarkers().size() == 3);
        GoogleMap map = activity.getMap();
        idle(1000);
        // the closure: start icon by end1 (TwoWay, red), end icon by end2 (Over35, black), path and detour
        List<Marker> c1 = markers(map, "c1");
        // Event positions are longitude first, so [17.58,48.37] becomes LatLng(48.37, 17.58).
        // Detour paths use named lat and lng fields instead.
        near(new LatLng(48.37, 17.58), c1.get(0).getPosition());
        assertEquals(RED, centre(c1.get(0).getOptions().getIcon().getBitmap()));
        near(new LatLng(48.38, 17.59), c1.get(1).getPosition());
        assertEquals(BLACK, centre(c1.get(1).getOptions().getIcon().getBitmap()));
        // The unselected start icon is kept so it can be compared after selecting and after
        // closing.
        Bitmap plain = c1.get(0).getOptions().getIcon().getBitmap();
        // Index 0 is the closure's own path and index 1 its detour. Both carry the closure id as
        // tag, which lets a detour click lead back to its closure.
        assertEquals(2, map.getPolylines().size());
        Polyline path = map.getPolylines().get(0), detour = map.getPolylines().get(1);
        assertEquals("c1", path.getTag());
        near(new LatLng(48.38, 17.59), path.getOptions().getPoints().get(1));
        assertEquals("c1", detour.getTag());
        near(new LatLng(48.375, 17.60), detour.getOptions().getPoints().get(1));
        near(new LatLng(48.39, 17.60), markers(map, "r1").get(0).getPosition());

        // a roadwork marker: its sheet, zoomed to it, drawn selected in place of the plain one
        map.clickMarker(markers(map, "r1").get(0));
        idle(1000);
        String texts = texts(activity.getWindow().getDecorView());
        // The sheet shows the title, Close, the start date alone because this roadwork has no end,
        // and then the description.
        assertTrue(texts, texts.contains("Bridge\nClose\n1. 6. 2024\nNew deck"));
        assertEquals(101, activity.getWorkspaceId());
        near(new LatLng(48.39, 17.60), map.getCameraPosition().target);
        // There is still only one r1 marker, so the selected icon replaces the plain one rather
        // than being added.
        assertEquals(1, markers(map, "r1").size());

        // the detour line selects its closure
        map.clickPolyline(detour);
        idle(1000);
        texts = texts(activity.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Main street\nClose\n1. 5. 2024 – 10. 5. 2024\nPipes"));
        // The target is the centre of the box around path and detour. Latitude is (48.37+48.38)/2
        // = 48.375 and longitude is (17.58+17.60)/2 = 17.59.
        near(new LatLng(48.375, 17.59), map.getCameraPosition().target);
        // Selection redraws the closure icons without adding markers, and the start icon now
        // differs from the plain one.
        assertEquals(3, map.getMarkers().size());
        assertFalse(plain.sameAs(markers(map, "c1").get(0).getOptions().getIcon().getBitmap()));

        // close: the sheet hides and the closure is drawn unselected again
        activity.findViewById(R.id.ll_bts_header_closures_close).performClick();
        idle(1000);
        assertEquals(200, activity.getBottomSheetState());
        assertEquals(3, map.getMarkers().size());
        // After closing, the start icon matches the plain bitmap pixel for pixel again.
        assertTrue(plain.sameAs(markers(map, "c1").get(0).getOptions().getIcon().getBitmap()));

        // polling: the next load has no events, the map is cleared and the toast says so
        write("MobileApps.TrafficEvents.List.json", "[]");
        // The 30-second idle gives polling time to load the empty list. The wait below then covers
        // any drawing still pending.
        idle(30000);
        waitFor(() -> map.getMarkers().isEmpty() && map.getPolylines().isEmpty());
        assertEquals(activity.getString(R.string.traffic_information_closures_none), ShadowToast.getTextOfLatestToast());
        // the removed ones are no longer kept
        assertTrue(((List<?>) ReflectionHelpers.getField(activity, "markers")).isEmpty() && ((List<?>) ReflectionHelpers.getField(activity, "polylines")).isEmpty());
    }

    @Test
    public void noDataShowsTheDialog() {
        // No events file is written, so the load yields nothing and the no-data dialog appears.
        // Its positive button must finish the activity.
        ClosuresWorkspaceActivity activity = start(ClosuresWorkspaceActivity.class, ClosuresWorkspaceActivity.newIntent(app));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_no_data_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eventTypeSplit() throws Exception {
        // exact types only; a roadwork gets a position from a single point only
        write("MobileApps.TrafficEvents.List.json", "[" + event("c1", "Closure", P2) + "," + event("r1", "Roadworks", P1) + ","
                + event("r2", "Roadworks", P2) + "," + event("x1", "closure", P1) + "," + event("x2", "", P1) + "," + event("a1", "Accident", P1) + "]");
        // One-element arrays let the callbacks store their results, since a lambda can only
        // capture effectively final locals. Both loads start before the single wait.
        ClosuresRoadworksObject[] closures = new ClosuresRoadworksObject[1];
        TrafficEventsObject[] events = new TrafficEventsObject[1];
        DataManager.getInstance().loadClosuresRoadworks(false, (result, refreshed, cached) -> closures[0] = result);
        DataManager.getInstance().loadTrafficEvents(false, (result, refreshed, cached) -> events[0] = result);
        waitFor(() -> closures[0] != null && events[0] != null);
        // Only the exact type Closure counts. x1, with the lower-case closure, and x2, with an
        // empty type, are dropped from every list.
        assertEquals("[c1]", ids(closures[0].getClosuresObject().getClosures()));
        List<Roadwork> roadworks = closures[0].getRoadworksObject().getRoadworks();
        assertEquals("[r1, r2]", ids(roadworks));
        assertEquals(48.39, roadworks.get(0).getLat(), 1e-9);
        // r2's position is a polyline rather than a point, so its latitude is left at
        // Double.MIN_VALUE instead of being taken from a coordinate.
        assertEquals(Double.MIN_VALUE, roadworks.get(1).getLat(), 0);
        // The traffic events load carries the same closures and roadworks, plus a1, which the
        // closures load leaves out.
        assertEquals("[c1]", ids(events[0].getClosuresObject().getClosures()));
        assertEquals("[r1, r2]", ids(events[0].getRoadworksObject().getRoadworks()));
        assertEquals("[a1]", ids(events[0].getTrafficInformationObject().getTrafficInformations()));
    }

    @Test
    public void iconByKind() throws Exception {
        // The activity is only created, not started or resumed, which is enough for the icon
        // lookup.
        ClosuresWorkspaceActivity activity = Robolectric.buildActivity(ClosuresWorkspaceActivity.class).create().get();
        // getLegendIcon is private, so it is fetched by name and made accessible.
        Method legendIcon = ClosuresWorkspaceActivity.class.getDeclaredMethod("getLegendIcon", String.class);
        legendIcon.setAccessible(true);
        String[] kinds = {"TwoWay", "OneWay", "Over35", "Over60", "Over75", "Over125", "Water", "Danger"};
        // Colours pair with kinds by index, and all four Over kinds draw black.
        int[] colours = {RED, ORANGE, BLACK, BLACK, BLACK, BLACK, BLUE, YELLOW};
        for (int i = 0; i < kinds.length; i++) {
            Drawable icon = (Drawable) legendIcon.invoke(activity, kinds[i]);
            Bitmap bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            // Bounds must be set before drawing, or the drawable has no area to paint into.
            icon.setBounds(0, 0, 48, 48);
            icon.draw(new Canvas(bmp));
            assertEquals(kinds[i], colours[i], centre(bmp));
        }
        assertNull(legendIcon.invoke(activity, "None"));
        assertNull(legendIcon.invoke(activity, "Sideways"));
        // The cast passes a single null argument. A bare null would be taken as a null varargs
        // array instead.
        assertNull(legendIcon.invoke(activity, (Object) null));
    }

    /**
     * Each fragment starts inside a position object, because event() supplies the opening type key
     * and the closing brace. P1 is a single point and P2 a two-point polyline, both longitude
     * first.
     */
    static final String P1 = "\"Point\",\"coordinates\":[17.60,48.39]", P2 = "\"Polyline\",\"coordinates\":[[17.58,48.37],[17.59,48.38]]";

    /**
     * Every event gets end1 TwoWay and end2 None and has no title, description or times, so only
     * type and position vary between cases.
     */
    static String event(String id, String type, String position) {
        return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"extras\":{\"end1\":\"TwoWay\",\"end2\":\"None\",\"position\":{\"type\":" + position + "}}}";
    }

    /**
     * Renders ids in list order as [a, b], so a single assertion checks both order and membership.
     */
    static String ids(List<? extends ClosureRoadworkTrafficInfo> items) {
        List<String> out = new ArrayList<>();
        for (ClosureRoadworkTrafficInfo i : items) out.add(i.getId());
        return out.toString();
    }
}
