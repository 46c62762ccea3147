/*
 * Wraps a list of closures, which stays null when the object is built with the no-argument
 * constructor.
 */
package com.ralnobex.model;

import java.util.List;

public class ClosuresObject {

    private List<Closure> closures = null;

    public ClosuresObject() {}

    public List<Closure> getClosures() {
        return closures;
    }

    /**
     * Returns true only for a non-null object whose list is non-null and holds at least one
     * closure.
     */
    public static boolean hasClosures(ClosuresObject closuresObject) {
        if (closuresObject == null || closuresObject.getClosures() == null ||
                closuresObject.getClosures().size() <= 0) {
            return false;
        }

        return true;
    }

    public ClosuresObject(int count, List<Closure> closures) {
        this.closures = closures;
    }
}
