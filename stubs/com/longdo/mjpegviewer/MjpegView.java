// Replacement for the MJPEG viewer view (not served): a plain ImageView. No caller gives it a stream (the screens show the camera snapshot through Picasso), so its listener is never told and a() has nothing to stop.
package com.longdo.mjpegviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MjpegView extends ImageView {
    // told when a stream's first frame shows
    public interface c_2 {
        void a();
    }

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(c_2 listener) {
    }

    // stops the stream; the last frame stays shown
    public void a() {
    }
}
