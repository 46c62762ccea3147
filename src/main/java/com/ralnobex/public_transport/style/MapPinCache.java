/*
 * Draws circular marker icons for the map and keeps each one in a map keyed by size step and ring
 * colour, so repeated markers reuse one BitmapDescriptor. getMarkerOptions is synchronized, so
 * callers on different threads share the cache without drawing the same pin twice.
 */
package com.ralnobex.public_transport.style;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnobex.trnava.R;

import java.util.HashMap;

/**
 * Round stop pins, white inside with a coloured ring, drawn once per kind and colour and then
 * reused.
 */
public class MapPinCache {
    private final Context context;
    private final HashMap<String, BitmapDescriptor> pins = new HashMap<>();

    public MapPinCache(Context context) {
        this.context = context;
    }

    /**
     * @param type  pin size step: 0 is the plain stop pin, each step 4 dp larger
     * @param color ring colour; 0 gives the public-transport colour
     * @param zIndex drawing order among markers
     */
    public synchronized MarkerOptions getMarkerOptions(int type, int color, int zIndex) {
        int ringColor = color != 0 ? color : ContextCompat.getColor(context, R.color.colorAppPublicTransport);
        // The key uses the resolved colour, so passing 0 and passing the public-transport colour
        // share one pin.
        String key = type + "/" + ringColor;
        BitmapDescriptor pin = pins.get(key);
        if (pin == null) {
            float density = context.getResources().getDisplayMetrics().density;
            // At density 2, type 0 gives a 24 px square with a 6 px ring, and type 1 gives a 32 px
            // square.
            int size = Math.round((12 + 4 * type) * density);
            float ring = 3 * density;
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(ringColor);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            paint.setColor(Color.WHITE);
            // The white disc, smaller by the ring width and drawn over the coloured one, leaves
            // only the ring showing.
            canvas.drawCircle(size / 2f, size / 2f, size / 2f - ring, paint);
            pin = BitmapDescriptorFactory.fromBitmap(bitmap);
            pins.put(key, pin);
        }
        return new MarkerOptions().icon(pin).anchor(0.5f, 0.5f).zIndex(zIndex);
    }
}
