// Replacement for the MJPEG viewer view (not served): an ImageView that shows an MJPEG (multipart/x-mixed-replace JPEG frames) stream read from a URL on a background thread.
package com.longdo.mjpegviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MjpegView extends ImageView {
    // told once, on the reading thread, when the first frame shows
    public interface c_2 {
        void a();
    }

    private c_2 listener;
    private volatile Thread reader;

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(c_2 listener) {
        this.listener = listener;
    }

    // Reads the stream until a() is called or the stream ends; each JPEG frame (from its SOI to its EOI marker) replaces the last.
    public void startStream(final String url) {
        a();
        Thread thread = new Thread(() -> {
            Thread self = Thread.currentThread();
            try {
                URLConnection connection = new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    boolean inFrame = false;
                    boolean shown = false;
                    int previous = 0;
                    int b;
                    while (reader == self && (b = in.read()) >= 0) {
                        if (!inFrame && previous == 0xFF && b == 0xD8) {
                            inFrame = true;
                            frame.reset();
                            frame.write(0xFF);
                        }
                        if (inFrame) {
                            frame.write(b);
                            if (previous == 0xFF && b == 0xD9) {
                                inFrame = false;
                                final Bitmap bitmap = BitmapFactory.decodeByteArray(frame.toByteArray(), 0, frame.size());
                                if (bitmap != null && reader == self) {
                                    post(() -> setImageBitmap(bitmap));
                                    if (!shown && listener != null) {
                                        listener.a();
                                    }
                                    shown = true;
                                }
                            }
                        }
                        previous = b;
                    }
                }
            } catch (Exception ignored) {
                // a stream that fails or ends just stops showing new frames
            }
        });
        reader = thread;
        thread.start();
    }

    // stops reading the stream; the last frame stays shown
    public void a() {
        reader = null;
    }
}
