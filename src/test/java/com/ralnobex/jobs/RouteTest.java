/*
 * Checks the car and on-foot route screen reached from search. search() sets the travel mode and
 * picks both ends through StopsActivity, and route() runs the search and opens RouteResultActivity
 * from the intent it started. The tests then read back the summary text, the vehicle icon, the map
 * drawing and the maps intent built by Navigate. Each test fixes the Joda clock to
 * JourneySearchTest.NOW so arrival times are exact, and places.json supplies the two named places.
 */
package com.ralnobex.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ralnobex.AppHarness;
import com.ralnobex.public_transport.activity.RouteResultActivity;
import com.ralnobex.public_transport.activity.SearchActivity;
import com.ralnobex.public_transport.activity.StopsActivity;
import com.ralnobex.trnava.R;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 30: a route by car or on foot from the search screen, against the Google directions stand-in. */
public class RouteTest extends AppHarness {

    @Before
    public void setUpPlaces() throws Exception {
        DateTimeUtils.setCurrentMillisFixed(JourneySearchTest.NOW.getMillis());
        // Market and Arena are the ends picked in the tests; a name not listed here matches no
        // place.
        write("places.json", "[{\"name\":\"Market\",\"address\":\"Market Street 1\",\"lat\":48.3748,\"lng\":17.5904},"
                + "{\"name\":\"Arena\",\"address\":\"Arena Road 20\",\"lat\":48.3736,\"lng\":17.5792}]");
    }

    @After
    public void tearDownClock() {
        // Restores the system clock so the fixed time does not carry into other tests.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Picks a place by name (row 0 is "My location", the typed name follows). */
    void pick(SearchActivity search, int button, String name, int row) {
        search.findViewById(button).performClick();
        // The button starts StopsActivity for a result. Its intent is replayed here to create that
        // activity, and the activity's result is handed back to the search screen with RESULT_OK.
        Intent pick = shadowOf(search).getNextStartedActivityForResult().intent;
        StopsActivity stops = start(StopsActivity.class, pick);
        ((EditText) stops.findViewById(R.id.et_stop_name)).setText(name);
        shadowOf((ListView) stops.findViewById(R.id.lv_stops)).performItemClick(row);
        shadowOf(search).receiveResult(pick, Activity.RESULT_OK, shadowOf(stops).getResultIntent());
    }

    SearchActivity search(int mode, String from, String to) {
        SearchActivity search = start(SearchActivity.class, SearchActivity.createIntent(app));
        search.findViewById(mode).performClick();
        // A null start picks row 0, the current location, instead of a typed place.
        pick(search, R.id.btn_from, from, from == null ? 0 : 1);
        pick(search, R.id.btn_to, to, 1);
        return search;
    }

    RouteResultActivity route(SearchActivity search) {
        search.findViewById(R.id.btn_search).performClick();
        // JourneySearchTest.next yields the intent the search started, which is then launched
        // directly.
        RouteResultActivity route = start(RouteResultActivity.class, JourneySearchTest.next(search, RouteResultActivity.class));
        // tv_arrive is shown only once the route has loaded, so it marks the screen as ready.
        waitFor(() -> route.findViewById(R.id.tv_arrive) != null && route.findViewById(R.id.tv_arrive).isShown());
        return route;
    }

    static String shown(RouteResultActivity route) {
        // Collects every text under the root view, so the whole result screen is returned
        // newline-separated.
        return texts(route.findViewById(R.id.tv_arrive).getRootView());
    }

    @Test
    public void routeOnFoot() throws Exception {
        RouteResultActivity route = route(search(R.id.iv_by_foot, "Market", "Arena"));
        // the answer's duration and length, summary; arrival = now + duration (599 s)
        assertEquals("Public transport\nRoute\n10 min, 0.9 km\nMarket - Arena\nArrive 12:09\nNavigate\n", shown(route));
        assertEquals(R.drawable.ic_route_foot, shadowOf(((ImageView) route.findViewById(R.id.iv_vehicle)).getDrawable()).getCreatedFromResId());
        StringBuilder drawn = new StringBuilder();
        // Positions are cast to float so the string keeps the places' four decimals without double
        // noise; markers come first, then the polyline's points.
        for (Marker marker : route.getMap().getMarkers()) {
            drawn.append((float) marker.getPosition().latitude).append(',').append((float) marker.getPosition().longitude).append(' ');
        }
        for (LatLng point : route.getMap().getPolylines().get(0).getOptions().getPoints()) {
            drawn.append((float) point.latitude).append(',').append((float) point.longitude).append(' ');
        }
        // The start and end markers sit on Market and Arena, and the polyline runs straight
        // between the same two points.
        assertEquals("48.3748,17.5904 48.3736,17.5792 48.3748,17.5904 48.3736,17.5792", drawn.toString().trim());
        // One minute later, a time-tick broadcast makes the screen recompute arrival from the new
        // clock, moving it from 12:09 to 12:10.
        DateTimeUtils.setCurrentMillisFixed(JourneySearchTest.NOW.plusMinutes(1).getMillis());
        route.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(100);
        assertTrue(shown(route).contains("Arrive 12:10\n"));
        route.findViewById(R.id.btn_navigate).performClick();
        // On foot the intent carries the start address as saddr, the destination as daddr and
        // dirflg w.
        assertEquals("http://maps.google.com/maps?saddr=Market Street 1&daddr=Arena Road 20&dirflg=w", shadowOf(route).getNextStartedActivity().getDataString());
    }

    @Test
    public void noRoute() {
        // Nowhere matches no place, so row 1 is only the typed name and the search finds no route.
        SearchActivity search = search(R.id.iv_by_foot, "Market", "Nowhere");
        search.findViewById(R.id.btn_search).performClick();
        // A ProgressDialog is itself an AlertDialog and may be the latest while the search runs,
        // so the wait skips it to reach the result dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("No route found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void routeByCarFromMyLocation() throws Exception {
        // my location goes as "lat,lng"; the maps intent then leaves the start to the maps app
        RouteResultActivity route = route(search(R.id.iv_by_vehicle, null, "Arena"));
        assertEquals("Public transport\nRoute\n1 min, 0.8 km\n48.3774,17.5872 - Arena\nArrive 12:01\nNavigate\n", shown(route));
        assertEquals(R.drawable.ic_route_vehicle, shadowOf(((ImageView) route.findViewById(R.id.iv_vehicle)).getDrawable()).getCreatedFromResId());
        route.findViewById(R.id.btn_navigate).performClick();
        // Starting from my location, the intent has no saddr, and dirflg d marks driving.
        assertEquals("http://maps.google.com/maps?&daddr=Arena Road 20&dirflg=d", shadowOf(route).getNextStartedActivity().getDataString());
    }
}
