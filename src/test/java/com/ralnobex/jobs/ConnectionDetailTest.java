/*
 * Walks from journey search through the results to the connection detail and then the train
 * detail. It checks their texts, the stops and line drawn on each map, the note link, the path
 * segment states and finally the offline dialog. The timetable and fixed clock come from
 * JourneySearchTest: the clock is fixed before each test and reset after it, so every activity
 * here sees the same now. A second test checks the relative departure texts directly.
 */
package com.ralnobex.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ralnobex.AppHarness;
import com.ralnobex.common.SharedPreferencesManager;
import com.ralnobex.public_transport.activity.ConnectionActivity;
import com.ralnobex.public_transport.activity.ResultsActivity;
import com.ralnobex.public_transport.activity.SearchActivity;
import com.ralnobex.public_transport.activity.TrainActivity;
import com.ralnobex.public_transport.crws.CrwsPlaces.CrwsObjectName;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.TimeAndDistanceUtils;
import com.ralnobex.view.public_transport.TrainNoteLayout;
import com.ralnobex.view.public_transport.TrainPathSegmentView;
import com.ralnobex.view.public_transport.TrainView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 29: connection detail and train detail from a row of the search results. */
public class ConnectionDetailTest extends AppHarness {

    @Before
    public void setUpTimetable() throws Exception {
        // Every relative text such as in 55 min depends on this fixed now, so without it the
        // expected texts would drift.
        DateTimeUtils.setCurrentMillisFixed(JourneySearchTest.NOW.getMillis());
        // The shared timetable is written with single quotes and becomes JSON once each one is
        // replaced by a double quote.
        write("timetable.json", JourneySearchTest.TIMETABLE.replace('\'', '"'));
    }

    @After
    public void tearDownClock() {
        // Restores the real clock so the fixed time does not leak into later tests in the same
        // run.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /**
     * Counts matches among direct children only, and nested views are never searched. index-- is
     * compared before it is decremented, so index 1 skips the first match (1 becomes 0) and
     * returns the second. Returns null when there are too few matches.
     */
    static <T extends View> T find(ViewGroup root, Class<T> type, int index) {
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i)) && index-- == 0) {
                return type.cast(root.getChildAt(i));
            }
        }
        return null;
    }

    /** Marker titles and polyline points on the map. */
    static String drawn(GoogleMap map) {
        StringBuilder out = new StringBuilder();
        for (Marker marker : map.getMarkers()) {
            out.append(marker.getTitle()).append(' ');
        }
        // Only the first polyline is read, and it must exist, which is why callers wait for a
        // polyline before calling this.
        for (LatLng point : map.getPolylines().get(0).getOptions().getPoints()) {
            out.append(point.latitude).append(',').append(point.longitude).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void connectionAndTrainFromResult() throws Exception {
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance(app);
        // From, to and search time are stored in preferences before SearchActivity starts, so a
        // bare click on search runs the journey with them.
        preferences.setTransportFrom(new CrwsObjectName("Beta", true, 0, 0, true));
        preferences.setTransportTo(new CrwsObjectName("Gamma", true, 0, 0, true));
        preferences.setTransportSearchTimeInMillis(new DateTime(2030, 3, 4, 12, 0, DateTimeZone.UTC).getMillis());
        SearchActivity search = start(SearchActivity.class, SearchActivity.createIntent(app));
        search.findViewById(R.id.btn_search).performClick();
        // Each screen is started from the intent the previous one fired, as returned by
        // JourneySearchTest.next.
        ResultsActivity results = start(ResultsActivity.class, JourneySearchTest.next(search, ResultsActivity.class));
        ListView rows = results.findViewById(R.id.list);
        shadowOf(rows).performItemClick(0);
        Intent detail = JourneySearchTest.next(results, ConnectionActivity.class);
        ConnectionActivity connection = start(ConnectionActivity.class, detail);
        // The detail fills in asynchronously. Both the fare block being shown and a drawn polyline
        // are required before the texts and the map are read.
        waitFor(() -> connection.findViewById(R.id.root_fare) != null && connection.findViewById(R.id.root_fare).isShown() && connection.getMap().getPolylines().size() > 0);
        ViewGroup content = connection.findViewById(R.id.root_content);
        // Texts are read two levels above root_content so that the header, with the countdown 55
        // minutes ahead of the fixed clock, is included.
        assertEquals("in 55 min\n10 min, 0.9 km\nBus 12\nDirection Gamma\n12:55\nBeta\n13:05\nGamma\n+2 min\nTraffic restrictions\n"
                + "Exception in the section Beta - Gamma\nFare\nSection\nBeta - Gamma\nTariff\nAdult\nPrice\n1.20 (card)\n", texts((View) content.getParent().getParent()));
        // The map holds two markers per stop title, followed by the first polyline's points as
        // latitude,longitude.
        assertEquals("Beta Beta Gamma Gamma 48.38,17.595 48.385,17.605", drawn(connection.getMap()));
        find(content, TrainNoteLayout.class, 0).performClick();
        // The note opens its link as the data string of the next started intent.
        assertEquals("http://m.cd.cz/aktualne/mimoradnost.html?mid=77", shadowOf(connection).getNextStartedActivity().getDataString());

        find(content, TrainView.class, 0).performClick();
        TrainActivity train = start(TrainActivity.class, JourneySearchTest.next(connection, TrainActivity.class));
        waitFor(() -> train.findViewById(R.id.root_stops) != null && train.findViewById(R.id.root_stops).isShown() && train.getMap().getPolylines().size() > 0);
        ViewGroup stops = train.findViewById(R.id.root_stops);
        assertEquals("Bus 12\n", texts(train.findViewById(R.id.txt_veh_name)));
        assertEquals("Alpha\n12:45\nBeta\n12:55 - 12:55\nGamma\n13:05\n", texts(stops));
        assertEquals("+2 min\n", texts(train.findViewById(R.id.txt_delay)));
        assertEquals("Beta Beta Gamma Gamma 48.38,17.595 48.385,17.605", drawn(train.getMap()));
        // the active segment runs from Beta to Gamma: line types above and below each stop
        StringBuilder segments = new StringBuilder();
        java.lang.reflect.Field state = TrainPathSegmentView.class.getDeclaredField("state");
        state.setAccessible(true);
        for (int i = 0; i < stops.getChildCount(); i++) {
            // state is private, so each stop's path segment is read through reflection. The stops
            // are the direct children of root_stops.
            TrainPathSegmentView.PathSegmentState s = (TrainPathSegmentView.PathSegmentState) state.get(stops.getChildAt(i).findViewById(R.id.path_segment));
            segments.append(s.topType).append(s.bottomType).append(' ');
        }
        // Each group is one stop's top type followed by its bottom type, in stop order Alpha,
        // Beta, Gamma.
        assertEquals("01 12 20", segments.toString().trim());

        // offline: the dialog with code 89, whose button finishes the screen
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Clearing the recorded dialogs makes sure the dialog checked next comes from the newly
        // started activity.
        ShadowAlertDialog.reset();
        // The same detail intent is reused, so only the missing network differs from the run
        // above.
        dialogFinishes(start(ConnectionActivity.class, detail), "No internet connection.");
    }

    @Test
    public void relativeDepartureTexts() {
        DateTime now = JourneySearchTest.NOW;
        // The search day runs from midnight of the fixed now to the next midnight. Times outside
        // it get a red day name.
        Interval day = new Interval(now.withTimeAtStartOfDay(), now.withTimeAtStartOfDay().plusDays(1));
        StringBuilder texts = new StringBuilder();
        // The expected texts imply a fixed now of 12:00. At 359 minutes the text still counts down
        // as 5 h 59 min, while exactly six hours gives Today at 18:00. Five minutes in the past
        // gives a clock time rather than a countdown. Nineteen hours lands at 7:00 the next day,
        // outside the search day.
        for (DateTime departure : new DateTime[] {now.plusMinutes(45), now.plusHours(2), now.plusMinutes(135), now.plusMinutes(359), now.plusHours(6), now.minusMinutes(5), now.plusHours(19)}) {
            // Results are joined with a bar so that one assertion covers every case, including the
            // double space after in.
            texts.append(TimeAndDistanceUtils.formatRelativeTime(app, departure, false, day)).append('|');
        }
        // within six hours a countdown; else day and time, the day in red outside the search day
        assertEquals("in  45 min|in  2 h|in  2 h 15 min|in  5 h 59 min|Today at 18:00|Today at 11:55|<font color=\"#E53935\">Tomorrow</font> at 7:00|", texts.toString());
    }
}
