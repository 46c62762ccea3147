/*
 * Tests the public-transport journey search end to end: picking places by name and on a map, the
 * time and vehicle settings, the search request's query parameters, the results list with its
 * paging, and the messages for bad places and server statuses. Every test runs against the small
 * TIMETABLE written before it and a Joda clock frozen at NOW, which is restored afterwards.
 * Helpers wait on started intents and map callbacks, and restore saved places through
 * SharedPreferencesManager before a SearchActivity starts. They read the request by calling the
 * private CrwsParam.getUrl by reflection.
 */
package com.ralnobex.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.ralnobex.AppHarness;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.common.SharedPreferencesManager;
import com.ralnobex.public_transport.activity.ResultsActivity;
import com.ralnobex.public_transport.activity.SearchActivity;
import com.ralnobex.public_transport.activity.StopsActivity;
import com.ralnobex.public_transport.activity.StopsMapActivity;
import com.ralnobex.public_transport.crws.CrwsBase.CrwsParam;
import com.ralnobex.public_transport.crws.CrwsConnections.CrwsConnectionInfo;
import com.ralnobex.public_transport.crws.CrwsConnections.CrwsSearchConnectionsResult;
import com.ralnobex.public_transport.crws.CrwsPlaces.CrwsObjectName;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITask;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITaskContext;
import com.ralnobex.trnava.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

/** Issue 28: journey search from SearchActivity.createIntent against the CRWS stand-in. */
public class JourneySearchTest extends AppHarness {
    /** Now for the app: 4 March 2030, 12:00. */
    static final DateTime NOW = new DateTime(2030, 3, 4, 12, 0);
    /** Alpha lies at the harness location; buses 12 run Alpha - Beta - Gamma three times a day, tram 3 Alpha - Gamma. */
    static final String TIMETABLE = "{'stops':[{'id':1,'name':'Alpha','lat':48.3774,'lng':17.5872},{'id':2,'name':'Beta','lat':48.38,'lng':17.595},"
            + "{'id':3,'name':'Gamma','lat':48.385,'lng':17.605},{'id':4,'name':'Gamma Nord','lat':48.395,'lng':17.605}],'trips':["
            + "{'id':'12-1','line':'12','type':2,'stops':[1,2,3],'times':['07:00','07:10','07:20']},"
            + "{'id':'3-1','line':'3','type':3,'stops':[1,3],'times':['08:00','08:15']},"
            + "{'id':'12-2','line':'12','type':2,'stops':[1,2,3],'times':['09:00','09:10','09:20']},"
            + "{'id':'12-3','line':'12','type':2,'delay':2,'stops':[1,2,3],'times':['12:45','12:55','13:05'],"
            + "'remarks':{'remarks':[{'type':16384,'text':'x|Beta - Gamma|i|||||||CD:77'}],'legend':[]},"
            + "'prices':[{'sections':[{'station1':'Beta','station2':'Gamma','prices':[{'price':'1.20','priceDest':'Adult','priceInfo':'card'}]}]}]}]}";

    @Before
    public void setUpTimetable() throws Exception {
        // The clock is fixed before any activity starts, so Today, in 45 min and the choice of
        // trips all count from 12:00.
        DateTimeUtils.setCurrentMillisFixed(NOW.getMillis());
        // Single quotes are swapped for double quotes, so no name or text in TIMETABLE may contain
        // an apostrophe.
        write("timetable.json", TIMETABLE.replace('\'', '"'));
    }

    @After
    public void tearDownClock() {
        // Restores the system clock so the frozen time does not carry into other test classes.
        DateTimeUtils.setCurrentMillisSystem();
    }

    /** Waits until the activity has started one of the type and gives its intent. */
    static Intent next(Activity from, Class<?> type) {
        Intent[] next = new Intent[1];
        // Each poll takes the next started intent off the queue, so intents of other types started
        // meanwhile are dropped. The array carries the result out of the lambda.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null && next[0].getComponent().getClassName().equals(type.getName()));
        return next[0];
    }

    static GoogleMap map(FragmentActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** A search screen restored with these places (null = none saved). */
    SearchActivity searchWith(String from, String to) {
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance(app);
        // Places are saved before the start so the screen restores them; null clears a saved
        // place.
        preferences.setTransportFrom(from == null ? null : new CrwsObjectName(from, true, 0, 0, true));
        preferences.setTransportTo(to == null ? null : new CrwsObjectName(to, true, 0, 0, true));
        return start(SearchActivity.class, SearchActivity.createIntent(app));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The departure day and time of each connection listed. */
    static String departures(ListView rows) {
        StringBuilder out = new StringBuilder();
        // The last row is not a connection but the bottom row that loads the later page, hence
        // getCount() - 1.
        for (int i = 0; i < rows.getCount() - 1; i++) {
            // Each entry is day of month and time: "4 12:45 " plus the appended space gives two
            // spaces between entries, and trim drops the last pair.
            out.append(((CrwsConnectionInfo) rows.getItemAtPosition(i)).getTrains().get(0).getStartDateTime().toString("d H:mm ")).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void searchFromStart() throws Exception {
        SearchActivity search = start(SearchActivity.class, SearchActivity.createIntent(app));
        search.findViewById(R.id.btn_from).performClick();
        Intent pick = shadowOf(search).getNextStartedActivityForResult().intent;
        StopsActivity stops = start(StopsActivity.class, pick);
        ((EditText) stops.findViewById(R.id.et_stop_name)).setText("Alp");
        ListView names = stops.findViewById(R.id.lv_stops);
        // Two rows are expected: My location and Alpha, the only stop matching Alp.
        waitFor(() -> names.getCount() == 2);
        assertEquals("My location", names.getItemAtPosition(0));
        shadowOf(names).performItemClick(1);
        // The picker's result is handed back by hand, since each activity runs on its own here.
        shadowOf(search).receiveResult(pick, Activity.RESULT_OK, shadowOf(stops).getResultIntent());

        search.findViewById(R.id.iv_map_to).performClick();
        pick = shadowOf(search).getNextStartedActivityForResult().intent;
        StopsMapActivity onMap = start(StopsMapActivity.class, pick);
        // The tap lands just off Gamma, so the nearest stop, Gamma, is chosen rather than Gamma
        // Nord.
        map(onMap).clickMap(new LatLng(48.3851, 17.6049));
        waitFor(() -> text(onMap, R.id.txt_stop).equals("Gamma"));
        onMap.findViewById(R.id.btn_choose).performClick();
        shadowOf(search).receiveResult(pick, Activity.RESULT_OK, shadowOf(onMap).getResultIntent());
        search.findViewById(R.id.iv_switch_direction).performClick();
        idle(300);
        assertEquals("Gamma>Alpha", text(search, R.id.btn_from) + ">" + text(search, R.id.btn_to));
        search.findViewById(R.id.iv_switch_direction).performClick();
        idle(300);
        assertEquals("Alpha>Gamma", text(search, R.id.btn_from) + ">" + text(search, R.id.btn_to));

        search.findViewById(R.id.btn_search_time).performClick();
        idle(300);
        NumberPicker minute = search.findViewById(R.id.minute);
        // NumberPicker.setValue does not call the change listener, so the listener is called here
        // with old value 1 and new value 0.
        minute.setValue(0);
        shadowOf(minute).getOnValueChangeListener().onValueChange(minute, 1, 0);
        assertEquals("Departure Today at 12:00", text(search, R.id.btn_search_time));
        search.findViewById(R.id.ll_vehicles).performClick();
        idle(300);
        search.findViewById(R.id.cb_tram).performClick();
        // Unchecking tram hides its icon in the vehicle summary; trip 3-1 is a tram, so it leaves
        // the results.
        assertFalse(search.findViewById(R.id.iv_tram).isShown());

        search.findViewById(R.id.btn_search).performClick();
        search.getSupportFragmentManager().executePendingTransactions();
        // The progress dialog shows while the search runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        ResultsActivity results = start(ResultsActivity.class, next(search, ResultsActivity.class));
        ListView rows = results.findViewById(R.id.list);
        // From 12:00, the only bus left on the first day is 12:45; the following days give 7:00,
        // 9:00 and 12:45, and the list stops after five. Tram 3 is absent.
        assertEquals("4 12:45  5 7:00  5 9:00  5 12:45  6 7:00", departures(rows));
        // For row 0, 12:45 minus 12:00 gives in 45 min, 12:45 to 13:05 gives 20 min, and the
        // trip's delay of 2 shows as +2 min.
        assertEquals("in 45 min\n20 min, 1.6 km\nBus 12\n12:45\nAlpha\n13:05\nGamma\n+2 min\n", texts(rows.getChildAt(0)));
        DateTimeUtils.setCurrentMillisFixed(NOW.plusMinutes(1).getMillis());
        // After the clock moves one minute, the time-tick broadcast refreshes the countdown to 44
        // min.
        results.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle(100);
        assertTrue(texts(rows.getChildAt(0)).startsWith("in 44 min\n"));

        // pull for earlier: the earlier page, then no more
        SwipeRefreshLayout swipe = results.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener private, so it is read by reflection and called as
        // a pull would call it.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // 11 rows: the earlier page adds five connections to the first five, plus the bottom row.
        waitFor(() -> rows.getCount() == 11);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A second pull finds nothing earlier and only shows a toast.
        assertEquals("No earlier journeys", ShadowToast.getTextOfLatestToast());
        // the bottom row brings the later page
        rows.setSelection(rows.getCount() - 1);
        // Selecting the bottom row loads the later page: two more connections make 12, and with
        // the bottom row 13 rows.
        waitFor(() -> rows.getCount() == 13);
        assertEquals("3 7:00  3 9:00  3 12:45  4 7:00  4 9:00  4 12:45  5 7:00  5 9:00  5 12:45  6 7:00  6 9:00  6 12:45", departures(rows));
    }

    /** Searches and gives the message of the dialog that comes (not the progress). */
    static String searchDialog(SearchActivity search) {
        // The reset stops a dialog left from an earlier search being taken as this one's.
        ShadowAlertDialog.reset();
        search.findViewById(R.id.btn_search).performClick();
        // Progress dialogs are skipped, so only the alert that ends the search counts.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void emptyPlacesAndPlaceFlags() throws Exception {
        SearchActivity search = searchWith(null, "Alpha");
        // No From is saved, so the first check fails on From. After the switch, Alpha is in From
        // and To is empty.
        assertEquals("Enter where you travel from.", searchDialog(search));
        search.findViewById(R.id.iv_switch_direction).performClick();
        idle(300);
        assertEquals("Enter where you travel to.", searchDialog(search));

        // not unique: the From picker again with the name; the choice there searches again (no trip Gamma - Alpha)
        search = searchWith("Gam", "Alpha");
        search.findViewById(R.id.btn_search).performClick();
        SearchActivity first = search;
        waitFor(() -> shadowOf(first).peekNextStartedActivityForResult() != null);
        // Gam matches both Gamma and Gamma Nord, so a toast and the From picker follow instead of
        // a search.
        assertEquals("From: the place is not unique.", ShadowToast.getTextOfLatestToast());
        Intent pick = shadowOf(search).getNextStartedActivityForResult().intent;
        StopsActivity stops = start(StopsActivity.class, pick);
        ListView names = stops.findViewById(R.id.lv_stops);
        // Three rows: My location and the two Gamma stops. The picker opens with the typed name.
        waitFor(() -> names.getCount() == 3);
        assertEquals("Gam", text(stops, R.id.et_stop_name));
        shadowOf(names).performItemClick(1);
        ShadowAlertDialog.reset();
        // Receiving the choice starts a new search at once. Trips only run from Alpha towards
        // Gamma, so Gamma to Alpha finds nothing.
        shadowOf(search).receiveResult(pick, Activity.RESULT_OK, shadowOf(stops).getResultIntent());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("No connection found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Gamma", text(search, R.id.btn_from));

        search = searchWith("Alpha", "Zeta");
        search.findViewById(R.id.btn_search).performClick();
        SearchActivity second = search;
        waitFor(() -> shadowOf(second).peekNextStartedActivityForResult() != null);
        assertEquals("To: the place does not exist.", ShadowToast.getTextOfLatestToast());
        // Zeta matches no stop, so the To picker opens with Zeta as its placeName.
        assertEquals("Zeta", ((StopsActivity.AcActivityParam) shadowOf(search).getNextStartedActivityForResult().intent.getParcelableExtra("activityParam")).placeName);

        // Alpha and alpha count as the same place, so case is ignored in this comparison.
        assertEquals("From and to are the same place.", searchDialog(searchWith("Alpha", "alpha")));
    }

    /** The time, vehicle and transfer parameters of the search request that opened the results. */
    static String request(SearchActivity search) throws Exception {
        search.findViewById(R.id.btn_search).performClick();
        // The param is taken from the results intent, so the request checked is the one the search
        // actually sent.
        CrwsParam param = ((CrwsSearchConnectionsResult) next(search, ResultsActivity.class).getParcelableExtra("connectionsResult")).getParam();
        Method url = CrwsParam.class.getDeclaredMethod("getUrl", ITaskContext.class, ITask.class);
        url.setAccessible(true);
        // getUrl is called with the app's task context and a null task. Absent parameters print as
        // null.
        Uri query = Uri.parse((String) url.invoke(param, GlobalContext.getInstance(), null));
        StringBuilder out = new StringBuilder();
        // Only these five parameters are compared, in this fixed order, each as name=value
        // separated by spaces.
        for (String name : new String[] {"dateTime", "isDep", "maxChange", "minTime", "trTypeId"}) {
            out.append(name).append('=').append(query.getQueryParameter(name)).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void requestOfTimeVehiclesDirectAndTransfer() throws Exception {
        SearchActivity search = searchWith("Alpha", "Gamma");
        search.findViewById(R.id.btn_search_time).performClick();
        idle(300);
        search.findViewById(R.id.rb_arrival).performClick();
        NumberPicker hour = search.findViewById(R.id.hour);
        hour.setValue(13);
        // setValue does not notify, so the listener is called by hand; moving from 12 to 13 sets
        // arrival at 13:00.
        shadowOf(hour).getOnValueChangeListener().onValueChange(hour, 12, 13);
        search.findViewById(R.id.rl_mtft).performClick();
        ListView minutes = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Item 7 of the popup list is expected to set 10 min as the minimum transfer time.
        shadowOf(minutes).performItemClick(7);
        assertEquals("Arrival Today at 13:00|10 min", text(search, R.id.btn_search_time) + "|" + text(search, R.id.tv_mtft_value));
        // Arrival sends isDep=false with the chosen time, and minTime carries the transfer
        // minutes. maxChange and trTypeId are absent here.
        assertEquals("dateTime=2030/03/04 13:00 isDep=false maxChange=null minTime=10 trTypeId=null", request(search));

        // clear = departure now; the direct switch drops the transfer time; a vehicle unchecked sends the others
        search.findViewById(R.id.iv_clear_search_time).performClick();
        search.findViewById(R.id.ll_vehicles).performClick();
        idle(300);
        search.findViewById(R.id.cb_tram).performClick();
        search.findViewById(R.id.rl_only_direct_conn).performClick();
        // Clearing the time drops dateTime and returns to departure. Direct-only sends maxChange=0
        // and drops minTime, and trTypeId lists the checked types without tram.
        assertEquals("dateTime=null isDep=true maxChange=0 minTime=null trTypeId=1,2,5,6", request(search));
        // the last vehicle box stays checked
        for (int box : new int[] {R.id.cb_train, R.id.cb_metro, R.id.cb_ship, R.id.cb_bus}) {
            search.findViewById(box).performClick();
        }
        // The click on the last checked box is refused, so bus stays checked and is the only type
        // sent.
        assertTrue(((CheckBox) search.findViewById(R.id.cb_bus)).isChecked());
        assertEquals("dateTime=null isDep=true maxChange=0 minTime=null trTypeId=2", request(search));
        // bound again to a saved selection that shares no type with the boxes: that one alone is checked
        SharedPreferencesManager.getInstance(app).setTransportVehicles(new HashSet<>(Arrays.asList(3)));
        search.findViewById(R.id.ll_vehicles).performClick();
        assertFalse(((CheckBox) search.findViewById(R.id.cb_bus)).isChecked());
        assertTrue(((CheckBox) search.findViewById(R.id.cb_tram)).isChecked());
    }

    @Test
    public void serverStatusMessages() throws Exception {
        SearchActivity search = searchWith("Alpha", "Gamma");
        search.findViewById(R.id.btn_search).performClick();
        CrwsSearchConnectionsResult found = next(search, ResultsActivity.class).getParcelableExtra("connectionsResult");
        StringBuilder messages = new StringBuilder();
        for (int status : new int[] {0x12, 0x1000001, 0x100, 0x2000}) {
            ShadowAlertDialog.reset();
            // Each status goes straight to onResult under the find-journeys task id, reusing the
            // real param. The statuses must give the messages in the assertion below, in the same
            // order.
            search.onResult("TASK_FIND_JOURNEYS", new CrwsSearchConnectionsResult(found.getParam(), new JSONObject("{'result':" + status + "}")), null);
            idle(100);
            messages.append(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).append('|');
        }
        assertEquals("From and to are the same place.|No connection found in the time given.|No stops found for From.|No stops found for To.|", messages.toString());
    }

    @Test
    public void resultsWithoutExtraFinish() {
        // With no connectionsResult extra, create alone must leave the activity finishing.
        ResultsActivity results = org.robolectric.Robolectric.buildActivity(ResultsActivity.class, new Intent(app, ResultsActivity.class)).create().get();
        assertTrue(results.isFinishing());
    }

    @Test
    public void myLocationChosenOnMapWithoutFix() {
        // Fine location is denied, so no position fix is available.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        StopsMapActivity onMap = start(StopsMapActivity.class, StopsMapActivity.createIntent(app,
                new StopsMapActivity.StopsMapActivityParam(true, false, "From", "#loc: 48.38 17.595", true, true)));
        // The place is shown as My location, and choosing it finishes the screen even without a
        // fix.
        waitFor(() -> text(onMap, R.id.txt_stop).equals("My location"));
        onMap.findViewById(R.id.btn_choose).performClick();
        assertTrue(onMap.isFinishing());
    }
}
