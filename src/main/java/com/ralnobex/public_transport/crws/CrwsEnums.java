/*
 * Collects the string prefixes that mark special place names: one for names that encode a
 * position, and a shorter one for any name that is not a stop's own. Every name carrying the
 * position prefix also starts with the shorter one.
 */
package com.ralnobex.public_transport.crws;

public class CrwsEnums {
    /** Starts a place name that is a position, "#loc: <lat> <lng>"; getDisplayName sends it without the '#'. */
    public static final String COORDINATES_PREFIX = "#loc:";
    /** Marks a name that is not a stop's own; searches drop the '#' signs. */
    public static final String SPECIAL_NAME_PREFIX = "#";
}
