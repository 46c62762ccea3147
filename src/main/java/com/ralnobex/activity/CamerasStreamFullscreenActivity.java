/*
 * Shows one camera URL full screen. onCreate reads the URL extra and either loads it or shows the
 * error layout as a placeholder; loadStream shows a spinner and, once photoView is laid out, has
 * Picasso fetch the URL as an image sized and centre-cropped to the view, showing the photo on
 * success and the error layout on failure. The stream view's listener separately calls showStream
 * on the UI thread. Accelerometer and magnetometer readings, registered only while resumed, feed
 * OrientationUtils, and a particular orientation change releases the stream and closes the
 * activity.
 */
package com.ralnobex.activity;

import android.support.v4.content.ContextCompat;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ralnobex.activity.base.BaseActivity;
import com.ralnobex.trnava.R;
import com.ralnobex.utils.OrientationUtils;
import com.ralnobex.utils.ViewUtils;
import com.longdo.mjpegviewer.MjpegView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class CamerasStreamFullscreenActivity extends BaseActivity implements SensorEventListener {
    private SensorManager sensorManager;
    /**
     * Starts at 6, so the close rule in onSensorChanged cannot fire until the value has passed
     * through 1 or 3.
     */
    private int lastOrientation = 6;
    Sensor accelerometer;
    Sensor magnetometerSensor;

    // Data
    private String streamUrl;
    private Handler handler;

    // Views
    RelativeLayout fullscreenLayout;
    private ImageView closeButton;
    private MjpegView streamView;
    ProgressBar progressBar;
    ImageView photoView;
    LinearLayout errorLayout;

    private Runnable showErrorRunnable = () -> showErrorState();

    /**
     * Runs from the stream view's listener through runOnUiThread; reveals the stream, hides the
     * spinner and error, and cancels any pending showErrorRunnable.
     */
    final void showStream() {
        handler.removeCallbacks(showErrorRunnable);
        streamView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        fullscreenLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAppBlack));
    }

    /**
     * Used both when no URL was given and when Picasso fails; the photo is made INVISIBLE, so it
     * keeps its place in the layout.
     */
    final void showPlaceholderState() {
        progressBar.setVisibility(View.GONE);
        photoView.setVisibility(View.INVISIBLE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void showErrorState() {
        progressBar.setVisibility(View.GONE);
        streamView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    private void releaseStream() {
        try {
            // A NullPointerException thrown here is ignored, so finish still runs afterwards in
            // onSensorChanged.
            streamView.a();
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cameras_fullscreen_layout);

        handler = new Handler();

        // Data
        streamUrl = (String) getIntent().getSerializableExtra("bundle_stream_url");

        // Manager
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // Set up View instances
        fullscreenLayout = (RelativeLayout) findViewById(R.id.rl_video_fullscreen);
        streamView = (MjpegView) fullscreenLayout.findViewById(R.id.mjpegv_video_fullscreen);
        photoView = (ImageView) fullscreenLayout.findViewById(R.id.iv_bts_content_photo);
        progressBar = (ProgressBar) fullscreenLayout.findViewById(R.id.pb_video_load_fullscreen);
        closeButton = (ImageView) fullscreenLayout.findViewById(R.id.iv_video_fullscreen_cancel);
        errorLayout = (LinearLayout) fullscreenLayout.findViewById(R.id.ll_video_fullscreen_error);

        // Set up callbacks
        closeButton.setOnClickListener((view) -> finish());
        streamView.setListener(new MjpegView.c_2() {
            @Override
            public void a() {
                runOnUiThread(() -> {
                    showStream();
                });
            }
        });
        // A null or empty URL skips loading entirely; createIntent writes the extra under the key
        // read above.
        if (streamUrl != null && streamUrl.length() > 0) {
            loadStream(streamUrl);
        } else {
            showPlaceholderState();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both sensors are registered only between onResume and onPause, so orientation checks
        // stop while the activity is in the background.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetometerSensor, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int oldOrientation = lastOrientation;
        // Example: 6 to 1 does nothing, then 1 to 8 releases the stream and finishes; 6 to 8
        // directly never closes the activity.
        lastOrientation = OrientationUtils.getScreenOrientation(event, oldOrientation);
        if ((lastOrientation == 6 || lastOrientation == 8)
                && (oldOrientation == 1 || oldOrientation == 3)) {
            releaseStream();
            finish();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public static Intent createIntent(Context context, String streamUrl) {
        return new Intent(context, CamerasStreamFullscreenActivity.class)
                .putExtra("bundle_stream_url", streamUrl);
    }

    public void loadStream(String streamUrl) {
        handler.removeCallbacks(showErrorRunnable);
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        photoView.setVisibility(View.INVISIBLE);
        // The request waits for a global layout so photoView has a measured width and height to
        // resize to; centerCrop then fills the view.
        ViewUtils.runOnceOnGlobalLayout(photoView, () -> {
            RequestCreator creator = Picasso.with(this).load(streamUrl);
            creator.resize(photoView.getWidth(), photoView.getHeight());
            creator.centerCrop();
            creator.into(photoView, new Callback() {
                @Override
                public void onError() {
                    showPlaceholderState();
                }

                @Override
                public void onSuccess() {
                    // On success the photo is shown over a black background, with the spinner and
                    // error layout hidden.
                    photoView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.GONE);
                    fullscreenLayout.setBackgroundColor(ContextCompat.getColor(CamerasStreamFullscreenActivity.this, R.color.colorAppBlack));
                }
            });
        });
    }

}
