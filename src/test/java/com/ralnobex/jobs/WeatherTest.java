/*
 * Robolectric tests of the weather map workspace. Each test writes station JSON to
 * MobileApps.Weather.Tile.json through the harness, starts WeatherWorkspaceActivity and waits for
 * its map. It then checks marker positions, the colour band drawn into each marker icon, camera
 * moves from the zoom-out and my-location buttons, and the no-data dialog. It also calls the
 * activity's private icon builders by reflection. byLatitude sorts markers so that assertions do
 * not depend on the map's order. assertBand and resourceOf make an icon comparable, as either a
 * sampled pixel colour or the drawable resource it was inflated from.
 */
package com.ralnobex.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.ralnobex.AppHarness;
import com.ralnobex.activity.WeatherWorkspaceActivity;
import com.ralnobex.model.MeteoObject;
import com.ralnobex.trnava.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

public class WeatherTest extends AppHarness {

    /** The band colour of a marker icon: ring and fill are one colour, read inside the top of the circle. */
    void assertBand(int colorRes, MarkerOptions options) {
        // The colour resource is resolved against the app so that the expected value matches the
        // theme's actual colour, not the resource id.
        int expected = ContextCompat.getColor(app, colorRes);
        Bitmap icon = options.getIcon().getBitmap();
        // Samples at half the width and a sixth of the height, for example (30, 15) in a 60 by 90
        // bitmap.
        int pixel = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 6);
        // Red, green and blue must each be within 3 of the expected value, and alpha is not
        // compared. On failure the message shows the sampled pixel in hex.
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(expected)) < 4
                && Math.abs(Color.green(pixel) - Color.green(expected)) < 4 && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 4);
    }

    static List<Marker> byLatitude(GoogleMap map) {
        // Sorts a copy rather than the list getMarkers returns, ordered by ascending latitude, so
        // 48.37 comes before 48.39.
        List<Marker> markers = new ArrayList<>(map.getMarkers());
        markers.sort((a, b) -> Double.compare(a.getPosition().latitude, b.getPosition().latitude));
        return markers;
    }

    @Test
    public void weatherFromStart() throws Exception {
        // Two stations: the one at -3 is expected to get a white band and the one at 18.5 an
        // orange band, as asserted below.
        write("MobileApps.Weather.Tile.json", "{\"first\":{\"lat\":48.37,\"lng\":17.58,\"temperature\":-3,\"windSpeed\":1.2,\"windDirection\":90,\"fog\":true},"
                + "\"third\":{\"lat\":48.39,\"lng\":17.60,\"temperature\":18.5,\"windSpeed\":4.1,\"windDirection\":240,\"precipitation\":\"ModerateRain\"}}");
        WeatherWorkspaceActivity activity = start(WeatherWorkspaceActivity.class, WeatherWorkspaceActivity.createIntent(app));
        // The map may not exist yet when start returns, so the wait covers both its creation and
        // both markers being placed.
        waitFor(() -> activity.getMap() != null && activity.getMap().getMarkers().size() == 2);
        GoogleMap map = activity.getMap();
        assertNotNull(map.getMapStyle());
        // The initial zoom is 11; the zoom-out and my-location buttons below are expected to
        // return to this same level.
        assertEquals(11f, map.getCameraPosition().zoom, 0);
        List<Marker> markers = byLatitude(map);
        assertEquals(new LatLng(48.37, 17.58), markers.get(0).getPosition());
        assertEquals(new LatLng(48.39, 17.60), markers.get(1).getPosition());
        assertBand(R.color.colorAppWeatherWhite, markers.get(0).getOptions());
        assertBand(R.color.colorAppWeatherOrange, markers.get(1).getOptions());

        // the poll replaces the markers
        write("MobileApps.Weather.Tile.json", "{\"second\":{\"lat\":48.36,\"lng\":17.57,\"temperature\":4},\"fourth\":{\"lat\":48.38,\"lng\":17.59,\"temperature\":40}}");
        // The file was rewritten before idling 30000 ms so that the poll run during that time
        // reads the new stations.
        idle(30000);
        // The marker count is 2 both before and after, so waiting on latitude 48.36, found only in
        // the new data, is what tells the replaced markers apart.
        waitFor(() -> map.getMarkers().size() == 2 && byLatitude(map).get(0).getPosition().latitude == 48.36);
        assertEquals(new LatLng(48.38, 17.59), byLatitude(map).get(1).getPosition());
        // 4 gives dark blue and 40 gives yellow, in line with the rules test, where 5 is dark blue
        // and 35.5 is yellow.
        assertBand(R.color.colorAppWeatherBlueDark, byLatitude(map).get(0).getOptions());
        assertBand(R.color.colorAppWeatherYellow, byLatitude(map).get(1).getOptions());

        // The camera is first moved away to 48.5, 17.8 at zoom 15, so the click has to reset both
        // the target and the zoom.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.5, 17.8), 15));
        activity.findViewById(R.id.iv_workspace_map_zoom_out).performClick();
        // LAT and LNG come from the harness and are compared within 1e-5 degrees.
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-5);
        assertEquals(LNG, map.getCameraPosition().target.longitude, 1e-5);
        assertEquals(11f, map.getCameraPosition().zoom, 0);
        Location there = new Location(LocationManager.GPS_PROVIDER);
        there.setLatitude(48.40);
        there.setLongitude(17.62);
        // Timed one second ahead so it is newer than any other last-known fix, because the
        // location stub returns the newest fix by time over the enabled providers.
        there.setTime(System.currentTimeMillis() + 1000);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, there);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.5, 17.8), 15));
        // The click must centre on the GPS fix 48.40, 17.62 and restore zoom 11 rather than keep
        // zoom 15.
        activity.findViewById(R.id.iv_workspace_map_my_location).performClick();
        assertEquals(new LatLng(48.40, 17.62), map.getCameraPosition().target);
        assertEquals(11f, map.getCameraPosition().zoom, 0);
    }

    @Test
    public void allStationsMissingShowsDialogWhoseButtonFinishes() throws Exception {
        // A station whose value is null is expected to count as no data, and the map stays without
        // markers.
        write("MobileApps.Weather.Tile.json", "{\"first\":null}");
        WeatherWorkspaceActivity activity = start(WeatherWorkspaceActivity.class, WeatherWorkspaceActivity.createIntent(app));
        // Per the test name, the dialog must carry the no-data text and its button must finish the
        // activity.
        dialogFinishes(activity, app.getString(R.string.workspace_weather_no_data));
        assertTrue(activity.getMap().getMarkers().isEmpty());
    }

    static int resourceOf(Object vectorDrawableCompat) {
        // Reads the private mDelegateDrawable of a VectorDrawableCompat by reflection, then asks
        // Robolectric's shadow which resource it was created from. This relies on the delegate
        // being set, and a renamed field fails only at run time.
        Drawable drawable = ReflectionHelpers.getField(vectorDrawableCompat, "mDelegateDrawable");
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void temperatureWindAndPrecipitationRules() throws Exception {
        // An empty station object; this test calls the private builders directly instead of
        // waiting on the map.
        write("MobileApps.Weather.Tile.json", "{}");
        WeatherWorkspaceActivity activity = start(WeatherWorkspaceActivity.class, WeatherWorkspaceActivity.createIntent(app));
        // Each entry pairs by index with bands: both -12.5 and 0 expect white, 35 and 35.5 expect
        // different bands, and null expects grey.
        String[] temperatures = {"-12.5", "0", "0.5", "5", "15", "25", "35", "35.5", null};
        int[] bands = {R.color.colorAppWeatherWhite, R.color.colorAppWeatherWhite, R.color.colorAppWeatherBlueDark, R.color.colorAppWeatherBlueDark,
                R.color.colorAppWeatherBlue, R.color.colorAppWeatherOrange, R.color.colorAppWeatherYellowDark, R.color.colorAppWeatherYellow,
                R.color.colorAppWeatherGrey};
        for (int i = 0; i < temperatures.length; i++) {
            // Concatenating null yields the text null, so for the last case Gson reads a JSON null
            // temperature.
            MeteoObject meteo = new Gson().fromJson("{\"temperature\":" + temperatures[i] + "}", MeteoObject.class);
            // The private method is called by name, so renaming it or changing its parameter type
            // fails only when the test runs.
            assertBand(bands[i], ReflectionHelpers.callInstanceMethod(activity, "buildMarkerOptions", ClassParameter.from(MeteoObject.class, meteo)));
        }
        // m/s -> mph rounded: 0.45, 1.57, 2.68, 11.18, 89.48, 120.79, 134.21
        float[] speeds = {0.2f, 0.7f, 1.2f, 5f, 40f, 54f, 60f};
        // Entries pair by index: 0.2 m/s is 0.45 mph and expects icon 0, and 60 m/s is 134.21 mph
        // and expects icon 25.
        int[] icons = {R.drawable.weather_windicn_0, R.drawable.weather_windicn_1, R.drawable.weather_windicn_2, R.drawable.weather_windicn_3,
                R.drawable.weather_windicn_16, R.drawable.weather_windicn_23, R.drawable.weather_windicn_25};
        for (int i = 0; i < speeds.length; i++) {
            // Direction 90 and the two zero floats stay fixed, so only the speed varies between
            // cases.
            LayerDrawable wind = ReflectionHelpers.callInstanceMethod(activity, "buildWindIcon", ClassParameter.from(float.class, speeds[i]),
                    ClassParameter.from(int.class, 90), ClassParameter.from(float.class, 0f), ClassParameter.from(float.class, 0f));
            // Only layer 0 is checked, so the speed icon has to stay the first layer of the built
            // LayerDrawable.
            assertEquals("speed " + speeds[i], icons[i], resourceOf(wind.getDrawable(0)));
        }
        String[] kinds = {"Drizzle", "Shower", "ModerateRain", "ContinuousRain", "HeavyRain", "ModerateFrozen", "ModerateSnow", "Hail"};
        // Drizzle and Shower share one icon, and Hail expects the generic precipitation drawable.
        int[] kindIcons = {R.drawable.ic_weather_weathericn_drizzleshower, R.drawable.ic_weather_weathericn_drizzleshower,
                R.drawable.ic_weather_weathericn_moderaterain, R.drawable.ic_weather_weathericn_continuousrain, R.drawable.ic_weather_weathericn_heavyrain,
                R.drawable.ic_weather_weathericn_frozen, R.drawable.ic_weather_weathericn_snow, R.drawable.weather_weathericn_precipitation};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], kindIcons[i], resourceOf(ReflectionHelpers.callInstanceMethod(activity, "pickPrecipitationIcon",
                    ClassParameter.from(String.class, kinds[i]))));
        }
    }
}
