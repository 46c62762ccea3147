/*
 * Drives the level-of-service screen under Robolectric: each test writes a travel-time list,
 * starts the workspace activity, then checks the sheet rows, which start is picked, the map camera
 * and the sheet state. Fixtures come either from LIST or from data(). rows() turns the destination
 * rows into one string of names and badge colours, so a single assertEquals checks both. The last
 * test stops the activity and checks that a listener added before the stop is not called by a
 * later fix and that no LocationState receiver remains.
 */
package com.ralnobex.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonParser;
import com.ralnobex.AppHarness;
import com.ralnobex.activity.LevelOfServiceWorkspaceActivity;
import com.ralnobex.model.LevelOfServiceObject;
import com.ralnobex.trnava.R;
import com.ralnobex.view.BottomSheetLevelOfServiceContent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

// native graphics as the other two classes of this helper, so that they share one sandbox
public class LevelOfServiceTest extends AppHarness {
    /**
     * Two starts in a fixed order, Far then Near, and the tests expect the test location to pick
     * Near. Times are in seconds and are shown in minutes, so 240 reads as 4 min and 600 as 10
     * min. Each level maps to one pair of badge and text colours, which the tests below assert.
     */
    static final String LIST = "[{\"from\":{\"name\":\"Far\",\"lat\":48.30,\"lng\":17.50},\"to\":[{\"name\":\"X\",\"time\":240,\"level\":3}]},"
            + "{\"from\":{\"name\":\"Near\",\"lat\":48.377,\"lng\":17.587},\"to\":[{\"name\":\"Y\",\"time\":600,\"level\":2},{\"name\":\"Z\",\"time\":60,\"level\":1}]}]";

    /** "name badge-colour text-colour" of each row. */
    static String rows(View content) {
        // Builds one line per destination row, in the child order of the ll_bts_tos container, so
        // two rows read like "Y fffb8c00 ffffffff" and then "Z ffffffff ff212121", each line
        // ending in a newline.
        StringBuilder out = new StringBuilder();
        ViewGroup rows = content.findViewById(R.id.ll_bts_tos);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.tv_bts_content_level_of_service_name);
            TextView badge = rows.getChildAt(i).findViewById(R.id.tv_bts_content_level_of_service_delay);
            // The badge background must be a GradientDrawable or the cast throws. Its default
            // colour and the text colour are written as unpadded hex ARGB, which gives eight
            // digits for opaque colours.
            out.append(name.getText()).append(' ').append(Integer.toHexString(((GradientDrawable) badge.getBackground()).getColor().getDefaultColor()))
                    .append(' ').append(Integer.toHexString(badge.getCurrentTextColor())).append('\n');
        }
        return out.toString();
    }

    @Test
    public void levelOfServiceFromStart() throws Exception {
        // The list is written before start so the first load finds data. Without it the activity
        // shows the no-data dialog, as the second test checks.
        write("MobileApps.TravelTime.List.json", LIST);
        LevelOfServiceWorkspaceActivity activity = start(LevelOfServiceWorkspaceActivity.class, LevelOfServiceWorkspaceActivity.newIntent(app));
        View root = activity.getWindow().getDecorView();
        // the start nearest to the location, its destinations with duration and badge
        waitFor(() -> texts(root).contains("Near\nY\n10 min\nZ\n1 min\n"));
        // Rows keep the data order, Y before Z, and the level sets the colours: level 2 gives a
        // fffb8c00 badge with ffffffff text, and level 1 gives a ffffffff badge with ff212121
        // text.
        assertEquals("Y fffb8c00 ffffffff\nZ ffffffff ff212121\n", rows(root));
        GoogleMap map = activity.getMap();
        assertNotNull(map.getMapStyle());
        assertTrue(map.isTrafficEnabled());

        // Clicking the title opens a popup that lists every start in data order, not in order of
        // distance.
        activity.findViewById(R.id.rl_bts_content_title).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Far", popup.getMenu().getItem(0).getTitle());
        assertEquals("Near", popup.getMenu().getItem(1).getTitle());
        // Item 0 is picked through the popup's own click listener. This switches the sheet to Far
        // and saves Far as the preferred start, which the preference assertion reads back.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        assertTrue(texts(root).contains("Far\nX\n4 min\n"));
        // Level 3 gives a ffe53935 badge with ffffffff text.
        assertEquals("X ffe53935 ffffffff\n", rows(root));
        assertEquals("Far", activity.getAppPreferences().getLevelOfServiceFrom().getName());

        ((View) activity.findViewById(R.id.tv_bts_content_level_of_service_name).getParent()).performClick();
        // A click on the row switches the duration to a clock time of two digits, a colon and two
        // digits. The (?s) flag lets .* run across the newlines between texts, and the message
        // argument prints all texts if the match fails.
        assertTrue(texts(root), texts(root).matches("(?s).*Far\nX\n\\d\\d:\\d\\d\n.*"));
        ((View) activity.findViewById(R.id.tv_bts_content_level_of_service_delay).getParent()).performClick();
        // A click on the badge's parent switches the display back to minutes.
        assertTrue(texts(root).contains("Far\nX\n4 min\n"));

        // Idling first lets pending work run before the camera checks. My location then sets zoom
        // 17 at LAT, and zoom out ends at 11.
        idle(1000);
        activity.findViewById(R.id.iv_workspace_map_my_location).performClick();
        assertEquals(17f, map.getCameraPosition().zoom, 0);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        activity.findViewById(R.id.iv_workspace_map_zoom_out).performClick();
        assertEquals(11f, map.getCameraPosition().zoom, 0);
        // The info button toggles the sheet between states 201 and 202, so two clicks bring it
        // back to where it began.
        assertEquals(201, activity.getBottomSheetState());
        activity.findViewById(R.id.iv_workspace_info).performClick();
        assertEquals(202, activity.getBottomSheetState());
        activity.findViewById(R.id.iv_workspace_info).performClick();
        assertEquals(201, activity.getBottomSheetState());
    }

    @Test
    public void noDataShowsDialogWhoseButtonFinishes() {
        // No list is written, so the start finds no data, and dialogFinishes checks for the dialog
        // carrying the no-data message.
        dialogFinishes(start(LevelOfServiceWorkspaceActivity.class, LevelOfServiceWorkspaceActivity.newIntent(app)), app.getString(R.string.dialog_no_data_msg));
    }

    /**
     * Each argument is "name lat lng destination level", split on single spaces, so a name can't
     * contain a space, and every destination takes 60 seconds. For example, "A 48.30 17.50 a 3"
     * gives start A at 48.30,17.50 with destination a at level 3.
     */
    static LevelOfServiceObject data(String... starts) {
        StringBuilder json = new StringBuilder("{\"travelTimes\":[");
        for (String start : starts) {
            String[] s = start.split(" ");
            // The prefix {"travelTimes":[ is 16 characters long, so the length test puts a comma
            // before every start except the first.
            json.append(json.length() > 16 ? "," : "").append("{\"from\":{\"name\":\"").append(s[0]).append("\",\"lat\":").append(s[1])
                    .append(",\"lng\":").append(s[2]).append("},\"to\":[{\"name\":\"").append(s[3]).append("\",\"time\":60,\"level\":").append(s[4]).append("}]}");
        }
        return new LevelOfServiceObject(JsonParser.parseString(json + "]}").getAsJsonObject());
    }

    /**
     * A bare Location with an empty provider that carries only the coordinates. It is passed to
     * setupData as the current position.
     */
    static Location at(double lat, double lng) {
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void startChoiceAndBadgeColour() throws Exception {
        write("MobileApps.TravelTime.List.json", LIST);
        LevelOfServiceWorkspaceActivity activity = start(LevelOfServiceWorkspaceActivity.class, LevelOfServiceWorkspaceActivity.newIntent(app));
        // The preference is set to C, at index 2. The position 48.381,17.589 lies nearest to B at
        // 48.38,17.59, so b at level 2 shows with the fffb8c00 badge.
        LevelOfServiceObject three = data("A 48.30 17.50 a 3", "B 48.38 17.59 b 2", "C 48.40 17.62 c 1");
        activity.getAppPreferences().setLevelOfServiceFrom(three.getTravelTimes().get(2).getFrom());
        // nearest to the location wins over the saved preference
        BottomSheetLevelOfServiceContent content = (BottomSheetLevelOfServiceContent) activity.getInflater().inflate(R.layout.layout_bts_level_of_service_content, null);
        content.setupData(three, at(48.381, 17.589));
        assertEquals("b fffb8c00 ffffffff\n", rows(content));
        // the previous start (by name) wins over the nearest on new data
        content.setupData(data("C 48.40 17.62 c 0", "A 48.30 17.50 a 3", "B 48.38 17.59 b2 3"), at(48.30, 17.50));
        assertEquals("b2 ffe53935 ffffffff\n", rows(content));
        // no location: the saved preference, then the first
        BottomSheetLevelOfServiceContent second = (BottomSheetLevelOfServiceContent) activity.getInflater().inflate(R.layout.layout_bts_level_of_service_content, null);
        second.setupData(three, null);
        assertEquals("c ffffffff ff212121\n", rows(second));
        // With the preference cleared as well, the first start D is used. Its level 4 gives the
        // same ffffffff badge and ff212121 text as level 1.
        activity.getAppPreferences().setLevelOfServiceFrom(null);
        BottomSheetLevelOfServiceContent third = (BottomSheetLevelOfServiceContent) activity.getInflater().inflate(R.layout.layout_bts_level_of_service_content, null);
        third.setupData(data("D 48.30 17.50 d 4", "B 48.38 17.59 b 2"), null);
        assertEquals("d ffffffff ff212121\n", rows(third));
    }

    @Test
    public void noFixThenStopLeavesNoLoopOrReceiver() throws Exception {
        write("MobileApps.TravelTime.List.json", LIST);
        LocationManager manager = app.getSystemService(LocationManager.class);
        // The last GPS fix is kept and then cleared, so the activity starts with no fix. It is
        // restored after the stop to see whether anything still reacts to it.
        Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        // Built with a controller rather than start, so the test can pause and stop the activity
        // later.
        ActivityController<LevelOfServiceWorkspaceActivity> controller = Robolectric.buildActivity(LevelOfServiceWorkspaceActivity.class,
                LevelOfServiceWorkspaceActivity.newIntent(app)).setup();
        LevelOfServiceWorkspaceActivity activity = controller.get();
        idle(1000);
        // a second start-up without a fix (a second listener); once stopped, a fix reaches no listener
        int[] calls = {0};
        // The listener only counts calls, and the one-element array lets the lambda change the
        // count.
        activity.addLocationListener((location, permission, timeout) -> calls[0]++);
        // Pause comes before stop, in lifecycle order. After this, neither the restored fix nor a
        // further second of idling may reach any listener.
        controller.pause().stop();
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        idle(1000);
        assertEquals(0, calls[0]);
        assertEquals(0, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver.getClass().getName().contains("LocationState")).count());
        // a header of null is allowed, for a new sheet and for the same one
        activity.showContent(null, null, 105, null);
        idle(100);
        activity.showContent(null, null, 105, null);
        idle(100);
    }
}
