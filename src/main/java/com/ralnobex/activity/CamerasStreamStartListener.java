package com.ralnobex.activity;

import com.longdo.mjpegviewer.MjpegView;

class CamerasStreamStartListener implements MjpegView.c_2 {
    CamerasStreamFullscreenActivity activity;

    @Override
    public void a() {
        // showStream changes views, so it is posted to the UI thread.
        activity.runOnUiThread(() -> {
            activity.showStream();
        });
    }
}
