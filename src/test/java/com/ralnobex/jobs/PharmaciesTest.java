/*
 * Tests the pharmacies screen. Pharmacy JSON is written, the workspace activity shows clustered
 * markers, and the tests check marker and cluster colours by status, the detail sheet with its
 * navigation and dial intents, the info legend and the camera. Colours are read from icon pixels:
 * through pixel() for markers on the map, or through colourOf() for icons built by the activity's
 * markerClusterCache, which is reached by reflection.
 */
package com.ralnobex.jobs;

import static com.ralnobex.jobs.EnvironmentTest.allShown;
import static com.ralnobex.jobs.EnvironmentTest.pixel;
import static com.ralnobex.jobs.EnvironmentTest.selected;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.ralnobex.AppHarness;
import com.ralnobex.activity.PharmaciesWorkspaceActivity;
import com.ralnobex.model.Pharmacy;
import com.ralnobex.trnava.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;

public class PharmaciesTest extends AppHarness {

    static String pharmacy(double lat, double lng, String status) {
        // Builds one pharmacy with a trailing comma, so every fixture must end with another
        // object. The id joins lat and lng as text, so 48.37755 and 17.5873 give 48.3775517.5873,
        // which keeps ids distinct.
        return "{\"id\":\"" + lat + lng + "\",\"name\":\"N\",\"lat\":" + lat + ",\"lng\":" + lng + ",\"status\":\"" + status + "\"},";
    }

    int colour(int res) {
        return ContextCompat.getColor(app, res);
    }

    static Marker at(GoogleMap map, double lat) {
        // Matches the exact latitude, and get() throws when no marker has it.
        return map.getMarkers().stream().filter(marker -> marker.getPosition().latitude == lat).findFirst().get();
    }

    @Test
    public void pharmaciesFromStart() throws Exception {
        new File(data, "v1/ph").mkdirs();
        // The photo /ph/1.jpg is resolved under the v1 folder, so a sample image is copied to
        // v1/ph/1.jpg. It later shows 160 pixels wide.
        Files.copy(new File("stubs/data/v1/parking/parking-1.jpg").toPath(), new File(data, "v1/ph/1.jpg").toPath());
        // five near the location (one closed) and one far away
        write("MobileApps.Pharmacies.List.json", "[" + pharmacy(48.37755, 17.5873, "Closed") + pharmacy(48.37725, 17.5873, "Opened")
                + pharmacy(48.37745, 17.5875, "Opened") + pharmacy(48.37735, 17.5871, "Opened") + pharmacy(48.2, 17.3, "Closing")
                + "{\"id\":\"p1\",\"name\":\"Central\",\"lat\":48.3774,\"lng\":17.5873,\"status\":\"Opened\",\"photo\":\"/ph/1.jpg\","
                + "\"address\":\"Main 1\",\"phone\":\"+421 1\",\"website\":\"https://web.example\",\"poi\":{\"bus\":true},\"openingHours\":{\"monday\":\"8-18\"}}]");
        PharmaciesWorkspaceActivity activity = start(PharmaciesWorkspaceActivity.class, PharmaciesWorkspaceActivity.createIntent(app));
        // the camera goes to the location at zoom 17: one grey cluster there, the far one not shown
        waitFor(() -> activity.getMap() != null && activity.getMap().getCameraPosition().zoom == 17 && activity.getMap().getMarkers().size() == 1);
        GoogleMap map = activity.getMap();
        // The near cluster is grey because one of its members is Closed.
        assertEquals(colour(R.color.colorAppPharmacyGrey), pixel(map.getMarkers().get(0), 0.3));

        map.clickMarker(map.getMarkers().get(0));
        // Clicking the cluster zooms past 18 until the five near pharmacies show separately.
        waitFor(() -> map.getMarkers().size() == 5);
        assertTrue(map.getCameraPosition().zoom > 18 && allShown(map));
        assertEquals(colour(R.color.colorAppPharmacyGrey), pixel(at(map, 48.37755), 0.3));
        // The Closed pharmacy is grey, and an Opened one takes the pharmacy colour.
        assertEquals(colour(R.color.colorAppPharmacy), pixel(at(map, 48.37725), 0.3));

        map.clickMarker(at(map, 48.3774));
        idle(1000);
        // Selection is applied asynchronously, so the test waits for the marker to look selected.
        waitFor(() -> selected(at(map, 48.3774)));
        assertEquals(201, activity.getBottomSheetState());
        assertTrue(texts(activity.getBottomSheetLayout()).startsWith("Central\nClose\nOpen\nMain 1\nNavigate\n+421 1\nOpening hours\nMonday\n8-18\n"));
        assertTrue(activity.findViewById(R.id.iv_bts_content_bus).isShown() && !activity.findViewById(R.id.iv_bts_content_tram).isShown());
        ImageView photo = activity.findViewById(R.id.iv_bts_content_photo);
        waitFor(() -> photo.getDrawable() != null);
        assertEquals(160, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        activity.findViewById(R.id.ll_bts_content_navigation).performClick();
        // Navigate starts ACTION_VIEW with a geo URI made from the pharmacy's position and name.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("geo:0,0?q=48.3774,17.5873 (Central)", started.getDataString());
        activity.findViewById(R.id.ll_bts_content_phone).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        // The dial intent's scheme-specific part is the number as written in the data, +421 1.
        assertEquals("+421 1", started.getData().getSchemeSpecificPart());
        activity.findViewById(R.id.ll_bts_header_pharmacy_close).performClick();
        idle(1000);
        assertEquals(200, activity.getBottomSheetState());

        activity.findViewById(R.id.iv_workspace_info).performClick();
        idle(1000);
        assertEquals(100, activity.getWorkspaceId());
        assertEquals(app.getString(R.string.pharmacy_legend) + "\n", texts(activity.getBottomSheetLayout()));

        activity.findViewById(R.id.iv_workspace_map_zoom_out).performClick();
        // Zoom out gives two markers: the near cluster and the far Closing pharmacy, which is
        // orange.
        waitFor(() -> map.getMarkers().size() == 2);
        assertTrue(allShown(map));
        assertEquals(colour(R.color.colorAppPharmacyOrange), pixel(at(map, 48.2), 0.3));
        activity.findViewById(R.id.iv_workspace_map_my_location).performClick();
        idle(1000);
        assertEquals(17f, map.getCameraPosition().zoom, 0);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void zoomOutWithNoValidPosition() throws Exception {
        // The only pharmacy lies at 0,0, and zoom out still ends at 11.
        write("MobileApps.Pharmacies.List.json", "[{\"name\":\"Nowhere\",\"lat\":0,\"lng\":0,\"status\":\"Opened\"}]");
        PharmaciesWorkspaceActivity activity = start(PharmaciesWorkspaceActivity.class, PharmaciesWorkspaceActivity.createIntent(app));
        waitFor(() -> activity.getMap() != null && activity.getMap().getCameraPosition().zoom == 17);
        activity.findViewById(R.id.iv_workspace_map_zoom_out).performClick();
        assertEquals(11f, activity.getMap().getCameraPosition().zoom, 0);
    }

    @Test
    public void noDataShowsDialogWhoseButtonFinishes() {
        dialogFinishes(start(PharmaciesWorkspaceActivity.class, PharmaciesWorkspaceActivity.createIntent(app)), app.getString(R.string.dialog_no_data_msg));
    }

    @Test
    public void markerAndClusterColourByState() {
        PharmaciesWorkspaceActivity activity = start(PharmaciesWorkspaceActivity.class, PharmaciesWorkspaceActivity.createIntent(app));
        // No list is written. Only the icon builder read from the markerClusterCache field is
        // used.
        Object icons = ReflectionHelpers.getField(activity, "markerClusterCache");
        // Opened gives the pharmacy colour and Closing orange. Closed and an unknown status both
        // give grey.
        assertEquals(colour(R.color.colorAppPharmacy), markerColour(icons, "Opened"));
        assertEquals(colour(R.color.colorAppPharmacyOrange), markerColour(icons, "Closing"));
        assertEquals(colour(R.color.colorAppPharmacyGrey), markerColour(icons, "Closed"));
        assertEquals(colour(R.color.colorAppPharmacyGrey), markerColour(icons, "Unknown"));
        // only a closed member makes a cluster grey
        assertEquals(colour(R.color.colorAppPharmacy), clusterColour(icons, "Opened", "Closing", "Unknown"));
        assertEquals(colour(R.color.colorAppPharmacyGrey), clusterColour(icons, "Opened", "Closed"));
    }

    static Pharmacy withStatus(String status) {
        // Gson builds a pharmacy with only a fixed position and the given status.
        return new Gson().fromJson("{\"lat\":48.37,\"lng\":17.58,\"status\":\"" + status + "\"}", Pharmacy.class);
    }

    static int colourOf(BitmapDescriptor icon) {
        Bitmap bitmap = icon.getBitmap();
        // Samples the pixel at 30% of the width and half the height, for example x 30 and y 20 on
        // a 100 by 40 bitmap. The tests compare the colour at that point.
        return bitmap.getPixel(bitmap.getWidth() * 3 / 10, bitmap.getHeight() / 2);
    }

    static int markerColour(Object icons, String status) {
        // Calls getMarkerIcon by reflection with the pharmacy and false as the flag.
        return colourOf(ReflectionHelpers.callInstanceMethod(icons, "getMarkerIcon",
                ClassParameter.from(Pharmacy.class, withStatus(status)), ClassParameter.from(boolean.class, false)));
    }

    static int clusterColour(Object icons, String... statuses) {
        // A StaticCluster at a fixed position collects one pharmacy for each status, and
        // getClusterIcon draws its icon.
        StaticCluster<Pharmacy> cluster = new StaticCluster<>(new LatLng(48.37, 17.58));
        for (String status : statuses) {
            cluster.add(withStatus(status));
        }
        return colourOf(ReflectionHelpers.callInstanceMethod(icons, "getClusterIcon", ClassParameter.from(Cluster.class, cluster)));
    }
}
