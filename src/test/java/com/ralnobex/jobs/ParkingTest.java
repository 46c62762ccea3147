/*
 * Checks the parking screen under Robolectric. Tests write lot fixtures as JSON, start the
 * workspace activity, then inspect markers, icons, the lot detail sheet, navigation intents and
 * the camera. Icons are compared by bitmap with drawn(), which renders the expected marker through
 * the activity's own createMarkerBitmap, while icon() reaches createMarkerIcon by reflection. at()
 * finds a marker by exact latitude, so the fixtures it is used on keep every latitude distinct.
 */
package com.ralnobex.jobs;

import static com.ralnobex.jobs.EnvironmentTest.allShown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.ralnobex.AppHarness;
import com.ralnobex.activity.ParkingWorkspaceActivity;
import com.ralnobex.activity.WorkspaceActivity;
import com.ralnobex.model.ParkingLot;
import com.ralnobex.trnava.R;
import com.ralnobex.view.BottomSheetParkingHeader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class ParkingTest extends AppHarness {

    /**
     * Opening hours for a full week. Sunday's empty string is shown as N/A in the sheet, as
     * asserted below.
     */
    static final String DAYS = "{\"monday\":\"0-24\",\"tuesday\":\"0-24\",\"wednesday\":\"0-24\",\"thursday\":\"0-24\",\"friday\":\"0-24\",\"saturday\":\"8-12\",\"sunday\":\"\"}";

    static Marker at(GoogleMap map, double lat) {
        // Matches on exact double equality of the latitude and returns null when no marker has
        // that latitude.
        return map.getMarkers().stream().filter(marker -> marker.getPosition().latitude == lat).findFirst().orElse(null);
    }

    @Test
    public void parkingFromStart() throws Exception {
        new File(data, "v1").mkdirs();
        // The lot's photo path /north.jpg is resolved under the v1 folder of the data directory,
        // so a sample image is copied there first. It later shows 160 pixels wide.
        Files.copy(new File("stubs/data/v1/parking/parking-1.jpg").toPath(), new File(data, "v1/north.jpg").toPath());
        // North has 35 free and 85 occupied spaces, shown as 35 out of 120. South has 0 of 20, and
        // Far lies outside the view at zoom 17. Of North's three entrances, the one at 0,0 is
        // dropped and the unnamed one is labelled Entry.
        write("MobileApps.Parking.List.json", "[{\"id\":\"n\",\"name\":\"North\",\"lat\":48.3776,\"lng\":17.5874,\"description\":\"d\","
                + "\"open24h\":true,\"parkingType\":\"OffStreet\",\"photo\":\"/north.jpg\",\"address\":\"Main 1\",\"rate\":\"1 EUR/h\",\"provider\":\"City\","
                + "\"entrances\":[{\"name\":\"Gate\",\"lat\":48.3777,\"lng\":17.5875},{\"name\":\"Nowhere\",\"lat\":0,\"lng\":0},{\"name\":\"\",\"lat\":48.3778,\"lng\":17.5876}],"
                + "\"occupancy\":{\"total\":{\"free\":35,\"occupied\":85},\"disabled\":{\"free\":2}},\"payment\":{\"cashAccepted\":true,\"cardAccepted\":true},"
                + "\"accessibility\":{\"lpg\":true,\"maxHeight\":210},\"accessories\":{\"cctv\":true},\"poi\":{\"bus\":true},\"openingHours\":" + DAYS + ","
                + "\"statistics\":{\"monday\":70,\"tuesday\":72,\"wednesday\":75,\"thursday\":74,\"friday\":80,\"saturday\":40,\"sunday\":30}},"
                + "{\"id\":\"s\",\"name\":\"South\",\"lat\":48.3772,\"lng\":17.587,\"description\":\"d\",\"free\":true,\"parkingType\":\"OnStreet\","
                + "\"occupancy\":{\"total\":{\"free\":0,\"occupied\":20},\"disabled\":{\"free\":0}}},"
                + "{\"id\":\"f\",\"name\":\"Far\",\"lat\":48.39,\"lng\":17.6,\"description\":\"d\",\"occupancy\":{\"total\":{\"free\":1,\"occupied\":1}}}]");
        ParkingWorkspaceActivity activity = start(ParkingWorkspaceActivity.class, ParkingWorkspaceActivity.createIntent(app));
        // after the load the camera goes to the location at zoom 17, where the far lot is not shown
        waitFor(() -> activity.getMap() != null && activity.getMap().getCameraPosition().zoom == 17 && activity.getMap().getMarkers().size() == 2);
        GoogleMap map = activity.getMap();
        activity.getZoomOutButton().performClick();
        waitFor(() -> map.getMarkers().size() == 3);
        assertTrue(allShown(map));
        // North's icon must equal a marker drawn with label 35 on green, and South's a marker
        // drawn with label 0 on red.
        assertTrue(at(map, 48.3776).getOptions().getIcon().getBitmap().sameAs(drawn(activity, "35", R.color.colorAppParkingGreen)));
        assertTrue(at(map, 48.3772).getOptions().getIcon().getBitmap().sameAs(drawn(activity, "0", R.color.colorAppParkingRed)));

        // a lot without type or handicapped data first: the next lot shows its type icon and count again
        map.clickMarker(at(map, 48.39));
        // Each idle lets the sheet finish updating before the next click or assertion.
        idle(1000);
        map.clickMarker(at(map, 48.3776));
        idle(1000);
        assertTrue(activity.findViewById(R.id.iv_bts_content_parking_type).isShown() && activity.findViewById(R.id.iv_bts_header_parking_disabled).isShown());
        // Selecting a lot gives workspace 101 and sheet state 201. Later, the info button gives
        // workspace 100 and closing gives state 200.
        assertEquals(101, activity.getWorkspaceId());
        assertEquals(201, activity.getBottomSheetState());
        // The header reads the name, Close, 35 free, out of 120 as free plus occupied, and 2 free
        // disabled spaces. OffStreet without free reads as Paid off-street parking.
        assertTrue(texts(activity.getBottomSheetLayout()).startsWith("North\nClose\n35\nout of 120\n2\nPaid off-street parking\nMain 1\nNavigate\n"
                + "Opening hours\nMonday\n0-24\n"));
        // open24h gives Non-stop, and a maxHeight of 210 shows as 2.1 m, so the height is divided
        // by 100.
        assertTrue(texts(activity.getBottomSheetLayout()).contains("Sunday\nN/A\nRate\n1 EUR/h\nPayment\nCash, Credit card\nProvider\nCity\n"
                + "Non-stop, CCTV, Max. height 2.1 m\n"));
        assertTrue(activity.findViewById(R.id.iv_bts_content_bus).isShown() && !activity.findViewById(R.id.iv_bts_content_tram).isShown());
        // The graph holds each weekday's statistic divided by ten, so Monday's 70 becomes 7f. The
        // values are read from its values field by reflection.
        assertEquals(Arrays.asList(7f, 7.2f, 7.5f, 7.4f, 8f, 4f, 3f), ReflectionHelpers.getField(activity.findViewById(R.id.graph_parking), "values"));
        ImageView photo = activity.findViewById(R.id.iv_bts_content_photo);
        waitFor(() -> photo.getDrawable() != null);
        assertEquals(160, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

        // with entrances, navigate offers those with a position; an unnamed one is "Entry"
        activity.findViewById(R.id.ll_bts_content_navigation).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // Two items: Nowhere at 0,0 is left out. Item 1 is the unnamed entrance, and its geo
        // intent uses its own coordinates with the Entry label.
        assertEquals(2, menu.size());
        assertEquals("Gate", menu.getItem(0).getTitle());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(1));
        assertEquals("geo:0,0?q=48.3778,17.5876 (Entry)", shadowOf(activity).getNextStartedActivity().getDataString());

        // without entrances it opens the lot itself
        map.clickMarker(at(map, 48.3772));
        idle(1000);
        assertTrue(texts(activity.getBottomSheetLayout()).startsWith("South\nClose\n0\nout of 20\n0\nFree on-street parking\nNavigate\n"));
        activity.findViewById(R.id.ll_bts_content_navigation).performClick();
        // South has no entrances, so navigate starts the geo intent at once with the lot's own
        // position and name, without a popup.
        assertEquals("geo:0,0?q=48.3772,17.587 (South)", shadowOf(activity).getNextStartedActivity().getDataString());
        // callbacks cleared: close does nothing, and no longer throws
        ((BottomSheetParkingHeader) activity.findViewById(R.id.ll_bts_header_parking_close).getParent().getParent()).setupCallbacks(null);
        activity.findViewById(R.id.ll_bts_header_parking_close).performClick();
        assertEquals(201, activity.getBottomSheetState());
        // Selecting North again sets up the header afresh, and after that close brings the sheet
        // to state 200.
        map.clickMarker(at(map, 48.3776));
        idle(1000);
        activity.findViewById(R.id.ll_bts_header_parking_close).performClick();
        idle(1000);
        assertEquals(200, activity.getBottomSheetState());

        activity.findViewById(R.id.iv_workspace_info).performClick();
        idle(1000);
        assertEquals(100, activity.getWorkspaceId());
        // The info sheet shows only the title, Close and the legend.
        assertEquals("Parking\nClose\n" + app.getString(R.string.parking_legend) + "\n", texts(activity.getBottomSheetLayout()));
        activity.findViewById(R.id.iv_workspace_map_my_location).performClick();
        idle(1000);
        // My location brings the camera back to zoom 17 at LAT.
        assertEquals(17f, map.getCameraPosition().zoom, 0);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void clusterWithoutOccupancyAndNoValidPosition() throws Exception {
        String lots = "[{\"lat\":48.3776,\"lng\":17.5874}"; // no occupancy
        // Five lots share one position, so they merge into a single marker. The first lot also
        // lacks a description.
        for (int i = 0; i < 4; i++) {
            lots += ",{\"lat\":48.3776,\"lng\":17.5874,\"description\":\"d\",\"occupancy\":{\"total\":{\"free\":0,\"occupied\":5}}}";
        }
        write("MobileApps.Parking.List.json", lots + "]");
        ParkingWorkspaceActivity activity = start(ParkingWorkspaceActivity.class, ParkingWorkspaceActivity.createIntent(app));
        waitFor(() -> activity.getMap() != null && activity.getMap().getMarkers().size() == 1); // one cluster, red
        // The first activity is finished before the list is rewritten for the second start.
        activity.finish();

        // The only lot lies at 0,0. The camera still reaches zoom 17, and zoom out ends at 11.
        write("MobileApps.Parking.List.json", "[{\"lat\":0,\"lng\":0,\"description\":\"d\"}]");
        ParkingWorkspaceActivity nowhere = start(ParkingWorkspaceActivity.class, ParkingWorkspaceActivity.createIntent(app));
        waitFor(() -> nowhere.getMap() != null && nowhere.getMap().getCameraPosition().zoom == 17);
        nowhere.getZoomOutButton().performClick();
        assertEquals(11f, nowhere.getMap().getCameraPosition().zoom, 0);
    }

    @Test
    public void noDataShowsDialogWhoseButtonFinishes() {
        dialogFinishes(start(ParkingWorkspaceActivity.class, ParkingWorkspaceActivity.createIntent(app)), app.getString(R.string.dialog_no_data_msg));
    }

    @Test
    public void markerColourAndLabelByOccupancy() {
        // Created without an intent or data, which is enough to call the icon builder.
        ParkingWorkspaceActivity activity = Robolectric.buildActivity(ParkingWorkspaceActivity.class).create().get();
        // Free 35 out of a total of 50 gives the label 35 on green, and free 0 gives 0 on red.
        assertTrue(icon(activity, "{\"description\":\"d\",\"occupancy\":{\"total\":{\"free\":35,\"total\":50}}}").sameAs(drawn(activity, "35", R.color.colorAppParkingGreen)));
        assertTrue(icon(activity, "{\"description\":\"d\",\"occupancy\":{\"total\":{\"free\":0,\"total\":50}}}").sameAs(drawn(activity, "0", R.color.colorAppParkingRed)));
        String na = activity.getString(R.string.string_na);
        // Each case gets N/A on the disabled colour: an empty description, a missing description,
        // no occupancy, free -1, or total -1. The lot string is the assertion message, so it names
        // the failing case.
        for (String lot : new String[] {"{\"description\":\"\",\"occupancy\":{\"total\":{\"free\":3}}}", "{\"occupancy\":{\"total\":{\"free\":3}}}",
                "{\"description\":\"d\"}", "{\"description\":\"d\",\"occupancy\":{\"total\":{\"free\":-1}}}",
                "{\"description\":\"d\",\"occupancy\":{\"total\":{\"free\":3,\"total\":-1}}}"}) {
            assertTrue(lot, icon(activity, lot).sameAs(drawn(activity, na, R.color.colorAppParkingDisabled)));
        }
    }

    static Bitmap icon(ParkingWorkspaceActivity activity, String lot) {
        // Calls createMarkerIcon by reflection with a lot parsed by Gson and false as the flag.
        // Renaming that method therefore fails here only at run time.
        return ReflectionHelpers.callInstanceMethod(activity, "createMarkerIcon",
                ClassParameter.from(ParkingLot.class, new Gson().fromJson(lot, ParkingLot.class)), ClassParameter.from(boolean.class, false));
    }

    /** The marker drawing of a label on a colour, as the other markers of the screen are drawn. */
    static Bitmap drawn(ParkingWorkspaceActivity activity, String label, int colour) {
        // Only the label and the colour vary between callers. The padding comes from the parking
        // dimension, and the remaining resources are fixed.
        return activity.createMarkerBitmap(new WorkspaceActivity.MarkerOptionsProperty(null, label, null, R.color.colorAppWhite, R.color.colorAppParking,
                R.color.colorAppWhite, colour, false, activity.getResources().getDimension(R.dimen.marker_oval_side_padding_parking), -1), false);
    }
}
