/*
 * Null-safe equality and hashing that agree with each other: two nulls are equal and both hash to
 * 0.
 */
package com.ralnobex.public_transport.lib.utils;

public class EqualsUtils {

    public static boolean equalsNullSafe(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static int hashOf(Object o) {
        return o == null ? 0 : o.hashCode();
    }
}
