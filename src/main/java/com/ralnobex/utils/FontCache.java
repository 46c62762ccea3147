/*
 * Loads Typefaces from the app's assets by path and keeps them in a static map shared by all
 * callers, so each path is read once. A failed load is logged and returns null without being
 * stored, so the next call for that path tries again.
 */
package com.ralnobex.utils;

import android.content.Context;
import android.graphics.Typeface;

import timber.log.Timber;

import java.util.HashMap;

public class FontCache {
    private static HashMap<String, Typeface> cache = new HashMap<>();

    public static Typeface loadTypeface(String typefaceName, Context context) {
        Typeface typeface = cache.get(typefaceName);

        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), typefaceName);
            } catch (Exception e) {
                Timber.e(e);
                return null; // Failed loads are not cached
            }
            cache.put(typefaceName, typeface);
        }

        return typeface;
    }
}
