/*
 * Small display helpers: they replace a missing text with a "not available" string resource, build
 * an anti-aliased fill paint, and map a delay in seconds or a vehicle type code to a color or
 * drawable resource id. Integer.MIN_VALUE marks "no value" in both createFillPaint and
 * getDelayColor, which is also the marker JsonUtils.optInt returns for a missing key.
 */
package com.ralnobex.utils;

import android.content.Context;
import android.graphics.Paint;

import com.ralnobex.trnava.R;

public class AppUtils {

    public static String getOrNotAvailable(Context context, String value) {
        // Both null and "" fall back to the resource, while a string of only spaces is returned as
        // it is.
        if (value == null || value.length() <= 0) {
            value = context.getString(R.string.string_na);
        }

        return value;
    }

    public static Paint createFillPaint(int color) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL_AND_STROKE);
        p.setAntiAlias(true);

        // Integer.MIN_VALUE means no color was given, so the Paint keeps its default color. Any
        // other int is applied, including the negative ARGB values that opaque colors have.
        if (color > Integer.MIN_VALUE) {
            p.setColor(color);
        }

        return p;
    }

    public static int getDelayColor(int delayInSeconds) {
        int delayColorId;

        if (delayInSeconds == Integer.MIN_VALUE) {
            delayColorId = R.color.colorNoDelay;
        } else {
            // Integer division truncates, so 599 s gives 9 min (no delay), 600 s gives 10 (small),
            // 1500 s gives 25 (medium) and 2700 s gives 45 (large). Negative delays fall into no
            // delay.
            int delayInMinutes = delayInSeconds / 60;
            if (delayInMinutes < 10) {
                delayColorId = R.color.colorNoDelay;
            } else if (delayInMinutes < 25) {
                delayColorId = R.color.colorSmallDelay;
            } else if (delayInMinutes < 45) {
                delayColorId = R.color.colorMediumDelay;
            } else {
                delayColorId = R.color.colorLargeDelay;
            }
        }

        return delayColorId;
    }

    public static int getTransportIcon(int vehicleType) {
        int iconId;

        switch (vehicleType) {
            case 1:
                iconId = R.drawable.ic_publictransport_icn_train;
                break;
            case 2:
                iconId = R.drawable.ic_publictransport_icn_bus;
                break;
            case 3:
                iconId = R.drawable.ic_publictransport_icn_tram;
                break;
            case 5:
                iconId = R.drawable.ic_publictransport_icn_metro;
                break;
            case 6:
                iconId = R.drawable.ic_publictransport_icn_ship;
                break;
            // Code 0, code 4 and any unlisted code return 0, which is no drawable id.
            case 0:
            default:
                iconId = 0;
        }

        return iconId;
    }

}
