package com.ralnobex.jobs;

import static com.ralnobex.jobs.BusLinesTest.colourOf;
import static com.ralnobex.jobs.BusLinesTest.marker;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.ralnobex.AppHarness;
import com.ralnobex.activity.PublicTransportWorkspaceActivity;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.Stop;
import com.ralnobex.model.StopDetailRequest;
import com.ralnobex.model.Vehicle;
import com.ralnobex.model.VehicleDetailRequest;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class PublicTransportTest extends AppHarness {
    static final int[] DELAYS = {R.color.colorNoDelay, R.color.colorSmallDelay, R.color.colorMediumDelay, R.color.colorLargeDelay};

    static String vehicle(String id, String type, double lng, int deviation) {
        return "{\"vehicleId\":\"" + id + "\",\"vehicleType\":\"" + type + "\",\"position\":{\"coordinates\":[" + lng + ",48.37]},"
                + "\"deviation\":" + deviation + ",\"bearing\":45,\"route\":{\"shortName\":\"L" + id + "\",\"longName\":\"Route " + id + "\"}}";
    }

    private void writeData() throws Exception {
        write("MobileApps.PublicTransport.Vehicles.List.json", "[" + vehicle("v1", "Bus", 17.58, 120) + "," + vehicle("v2", "Tram", 17.59, 1600)
                + "," + vehicle("v3", "Hovercraft", 17.6, 0) + "]");
        write("MobileApps.PublicTransport.Stops.List.json", "[{\"stopId\":\"S1\",\"name\":\"Station\",\"position\":{\"coordinates\":[17.57,48.36]},"
                + "\"departures\":[{\"scheduleTime\":\"2030-01-01T07:05:00\",\"routeShortName\":\"12\",\"direction\":\"University\",\"deviation\":130}],"
                + "\"routes\":[{\"shortName\":\"12\"},{\"shortName\":\"14\"}]},"
                + "{\"stopId\":\"S2\",\"name\":\"Square\",\"position\":{\"coordinates\":[17.61,48.38]},\"departures\":[],\"routes\":[]}]");
    }

    private static int centre(Marker marker) {
        Bitmap bitmap = marker.getOptions().getIcon().getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void vehiclesAndStopsFromStart() throws Exception {
        writeData();
        PublicTransportWorkspaceActivity activity = start(PublicTransportWorkspaceActivity.class, new Intent(app, PublicTransportWorkspaceActivity.class));
        waitFor(() -> activity.getMap() != null && activity.getMap().getMarkers().size() == 4);
        idle(500);
        GoogleMap map = activity.getMap();
        assertNull(marker(map, "v3"));
        assertEquals(R.color.colorNoDelay, colourOf(marker(map, "v1"), DELAYS));
        assertEquals(R.color.colorMediumDelay, colourOf(marker(map, "v2"), DELAYS));
        assertEquals(0xFF000000, centre(marker(map, "S1")));
        assertEquals(0xFFFFFFFF, centre(marker(map, "S2")));
        assertTrue(map.getCameraPosition().zoom > 11); // fitted to the data

        // a vehicle: its detail in the sheet, highlighted, kept across a poll
        int plain = marker(map, "v2").getOptions().getIcon().getBitmap().getWidth();
        map.clickMarker(marker(map, "v2"));
        waitFor(() -> activity.getWorkspaceId() == 101 && texts(activity.getBottomSheetLayout()).contains("Route v2"));
        assertTrue(texts(activity.getBottomSheetLayout()).contains("Lv2\nClose\nRoute\nRoute v2\nDelay\n26 min"));
        assertTrue(marker(map, "v2").getOptions().getIcon().getBitmap().getWidth() > plain);
        write("MobileApps.PublicTransport.Vehicles.List.json", "[" + vehicle("v1", "Bus", 17.58, 0) + "," + vehicle("v2", "Tram", 17.62, 3000) + "]");
        idle(30000);
        waitFor(() -> texts(activity.getBottomSheetLayout()).contains("50 min"));
        assertEquals(17.62, marker(map, "v2").getPosition().longitude, 1e-9);
        assertTrue(marker(map, "v2").getOptions().getIcon().getBitmap().getWidth() > plain);

        // a stop: name, routes, departures; close
        map.clickMarker(marker(map, "S1"));
        waitFor(() -> activity.getWorkspaceId() == 104 && texts(activity.getBottomSheetLayout()).contains("Station"));
        assertTrue(texts(activity.getBottomSheetLayout()).contains("Station\nClose\n12\n14\n12\nUniversity\n07:05\n2 min"));
        assertEquals(plain, marker(map, "v2").getOptions().getIcon().getBitmap().getWidth());
        activity.findViewById(R.id.ll_bts_header_stop_close).performClick();
        waitFor(() -> activity.getBottomSheetState() == 200);
        map.clickMarker(marker(map, "S2"));
        waitFor(() -> texts(activity.getBottomSheetLayout()).contains("Square"));
        assertTrue(texts(activity.getBottomSheetLayout()).contains(app.getString(R.string.stop_no_information)));

        activity.findViewById(R.id.iv_workspace_map_my_location).performClick();
        assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-6);
        assertEquals(17f, map.getCameraPosition().zoom, 0.01);
        activity.findViewById(R.id.iv_workspace_map_zoom_out).performClick();
        assertEquals(48.37, map.getCameraPosition().target.latitude, 0.002);
    }

    @Test
    public void offlineAndInvalidData() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        start(PublicTransportWorkspaceActivity.class, new Intent(app, PublicTransportWorkspaceActivity.class));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No internet connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        shadowOf(cm).setActiveNetworkInfo(online);
        writeData();
        new java.io.File(data, "MobileApps.PublicTransport.Stops.List.json").delete();
        android.app.AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        start(PublicTransportWorkspaceActivity.class, new Intent(app, PublicTransportWorkspaceActivity.class));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        assertEquals("No line data found.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void detailIsTheRecordAskedFor() throws Exception {
        writeData();
        List<Object> got = new ArrayList<>();
        DataManager manager = DataManager.getInstance();
        manager.loadVehicleDetail(new VehicleDetailRequest("v2"), (v, a, b) -> got.add(v));
        waitFor(() -> got.size() == 1);
        manager.loadStopDetail(new StopDetailRequest("S2"), (s, a, b) -> got.add(s));
        waitFor(() -> got.size() == 2);
        manager.loadVehicleDetail(new VehicleDetailRequest("nope"), (v, a, b) -> got.add(v));
        waitFor(() -> got.size() == 3);
        assertEquals("v2", ((Vehicle) got.get(0)).getVehicleId());
        assertEquals(1600, ((Vehicle) got.get(0)).getDeviation());
        assertEquals("Square", ((Stop) got.get(1)).getName());
        assertNull(got.get(2));
    }

    @Test
    public void delayColour() {
        int[][] cases = {{Integer.MIN_VALUE, R.color.colorNoDelay}, {-3000, R.color.colorNoDelay}, {599, R.color.colorNoDelay},
                {600, R.color.colorSmallDelay}, {1499, R.color.colorSmallDelay}, {1500, R.color.colorMediumDelay},
                {2699, R.color.colorMediumDelay}, {2700, R.color.colorLargeDelay}};
        for (int[] c : cases) {
            assertEquals(String.valueOf(c[0]), c[1], AppUtils.getDelayColor(c[0]));
        }
    }
}
