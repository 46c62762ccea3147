package com.ralnobex.public_transport.lib.utils;

import android.text.TextUtils;

public class StringUtils {

    /** Null-safe; two nulls are equal. */
    public static boolean equals(CharSequence a, CharSequence b) {
        return TextUtils.equals(a, b);
    }
}
