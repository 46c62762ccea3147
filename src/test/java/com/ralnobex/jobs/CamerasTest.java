/*
 * Drives the cameras map screen from a written camera list: plain markers, one cluster, the bottom
 * sheet for a picked camera with either its snapshot or the camera-off layout, and the fullscreen
 * still screen. The fullscreen screen is reached both by its button and by tilting to landscape.
 * Each test writes the list, starts the activity and waits for the map before clicking markers.
 * startWith registers an accelerometer before the activity starts, so the later sensor event has a
 * listener to reach.
 */
package com.ralnobex.jobs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.ralnobex.AppHarness;
import com.ralnobex.activity.CamerasStreamFullscreenActivity;
import com.ralnobex.activity.CamerasWorkspaceActivity;
import com.ralnobex.api.BackendApi;
import com.ralnobex.trnava.R;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class CamerasTest extends AppHarness {

    private CamerasWorkspaceActivity activity;

    /**
     * The caller's cameras come first and are joined to the lots with a comma, so the argument
     * must be non-empty and carry no trailing comma. Each lot's latitude is 48.3500 with the loop
     * index appended, giving 48.35000 to 48.35004, all within 0.00004 of each other, so they fold
     * into one cluster. With the caller's two distant cameras that makes the three markers waited
     * for.
     */
    private void startWith(String cameras) throws Exception {
        StringBuilder json = new StringBuilder("[" + cameras);
        for (int i = 0; i < 5; i++) { // five close together: one cluster
            json.append(",{\"name\":\"Lot").append(i).append("\",\"lat\":48.3500").append(i).append(",\"lng\":17.57}");
        }
        write("MobileApps.Cameras.List.json", json + "]");
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        activity = start(CamerasWorkspaceActivity.class, CamerasWorkspaceActivity.createIntent(app));
        waitFor(() -> activity.getMap() != null && activity.getMap().getMarkers().size() == 3);
        idle(500); // the first load ends with a zoom-out click
    }

    private SensorManager sensors() {
        return app.getSystemService(SensorManager.class);
    }

    /**
     * Matches on latitude alone to within 1e-4 degrees and returns the first hit. It returns null
     * while a camera is hidden inside a cluster. marker(48.35) is used for the cluster, since
     * every lot lies within 0.00004 of 48.35.
     */
    private Marker marker(double lat) {
        for (Marker m : activity.getMap().getMarkers()) {
            if (Math.abs(m.getPosition().latitude - lat) < 1e-4) {
                return m;
            }
        }
        return null;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void camerasFromStart() throws Exception {
        // The gate camera's snapshotId is a server-relative path, so a real image is copied to
        // v1/gate.jpg under data for the snapshot load to find.
        new File(data, "v1").mkdirs();
        Files.copy(new File("stubs/data/v1/cameras/camera-1.jpg").toPath(), new File(data, "v1/gate.jpg").toPath());
        startWith("{\"id\":\"c1\",\"name\":\"Gate\",\"lat\":48.37,\"lng\":17.58,\"snapshotId\":\"/v1/gate.jpg\"},"
                + "{\"id\":\"c2\",\"name\":\"Bridge\",\"lat\":48.39,\"lng\":17.60,\"snapshotUrl\":\"\"}");
        GoogleMap map = activity.getMap();
        assertNotNull(marker(48.37));
        assertNotNull(marker(48.39));
        float zoom = map.getCameraPosition().zoom;
        map.clickMarker(marker(48.35)); // the cluster
        // Clicking the cluster zooms in by more than three levels over the starting zoom.
        assertTrue(map.getCameraPosition().zoom > zoom + 3);
        activity.getZoomOutButton().performClick();
        waitFor(() -> marker(48.37) != null);
        map.clickMarker(marker(48.37));
        ImageView photo = (ImageView) view(R.id.iv_bts_content_photo);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable); // loaded from the server
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertEquals(photo.getWidth(), ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth()); // resized to the view
        assertEquals(202, activity.getBottomSheetState());
        assertTrue(texts(activity.getBottomSheetLayout()).startsWith("Gate\nClose\n"));
        View off = view(R.id.ll_bts_content_camera_off);
        assertEquals(View.GONE, off.getVisibility());

        // The fullscreen URL is the server URL with the snapshotId path appended.
        String url = BackendApi.getServerUrl() + "/v1/gate.jpg";
        view(R.id.iv_bts_content_fullscreen_btn).performClick();
        // Robolectric records the started intent without launching it, so the intent is kept here
        // and started by hand near the end.
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, full.getStringExtra("bundle_stream_url"));
        // A reading of 9.8 on the x axis puts gravity sideways. The same URL is expected again, so
        // the tilt opens fullscreen just as the button did.
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {9.8f, 0, 0}).build()); // turned to landscape
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getStringExtra("bundle_stream_url"));
        activity.getZoomOutButton().performClick();
        waitFor(() -> marker(48.39) != null);
        map.clickMarker(marker(48.39)); // no snapshot: camera off
        waitFor(() -> off.getVisibility() == View.VISIBLE);
        assertTrue(texts(activity.getBottomSheetLayout()).startsWith("Bridge\nClose\n"));
        // Without a snapshot, the fullscreen button is hidden as well.
        assertEquals(View.GONE, view(R.id.iv_bts_content_fullscreen_btn).getVisibility());

        // The still is loaded by the fullscreen screen from the intent's URL, and its cancel
        // button finishes that screen.
        CamerasStreamFullscreenActivity fullscreen = start(CamerasStreamFullscreenActivity.class, full);
        ImageView still = fullscreen.findViewById(R.id.iv_bts_content_photo);
        waitFor(() -> still.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, still.getVisibility());
        fullscreen.findViewById(R.id.iv_video_fullscreen_cancel).performClick();
        assertTrue(fullscreen.isFinishing());
    }

    @Test
    public void noValidPosition() throws Exception {
        // The only camera lies at 0,0, so no marker is waited for. The test waits instead for the
        // private cameras field to be set, and then the zoom must still be exactly 11.
        write("MobileApps.Cameras.List.json", "[{\"name\":\"Nowhere\",\"lat\":0,\"lng\":0}]");
        activity = start(CamerasWorkspaceActivity.class, CamerasWorkspaceActivity.createIntent(app));
        waitFor(() -> ReflectionHelpers.getField(activity, "cameras") != null);
        idle(500); // the first load ends with a zoom-out click
        assertEquals(11f, activity.getMap().getCameraPosition().zoom, 0);
    }

    @Test
    public void cameraOffAndEmptyUrl() throws Exception {
        // Bridge has no snapshot field at all. Tower's path has no file copied under data, so its
        // load fails.
        startWith("{\"name\":\"Bridge\",\"lat\":48.39,\"lng\":17.60},"
                + "{\"name\":\"Tower\",\"lat\":48.37,\"lng\":17.58,\"snapshotUrl\":\"/v1/missing.jpg\"}");
        activity.getMap().clickMarker(marker(48.37)); // its snapshot fails to load
        View off = view(R.id.ll_bts_content_camera_off);
        waitFor(() -> off.getVisibility() == View.VISIBLE);
        // On failure, both the photo and the progress bar are hidden rather than left under the
        // camera-off layout.
        assertEquals(View.GONE, view(R.id.iv_bts_content_photo).getVisibility());
        assertEquals(View.GONE, view(R.id.pb_video_load).getVisibility());

        // An empty stream URL shows the error layout as soon as the screen starts, with no wait.
        CamerasStreamFullscreenActivity fullscreen = start(CamerasStreamFullscreenActivity.class,
                CamerasStreamFullscreenActivity.createIntent(app, ""));
        assertEquals(View.VISIBLE, fullscreen.findViewById(R.id.ll_video_fullscreen_error).getVisibility());
    }
}
