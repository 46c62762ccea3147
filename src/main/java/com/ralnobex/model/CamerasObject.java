/*
 * Wraps a camera list; the constructor stores the given list itself, without copying it.
 */
package com.ralnobex.model;

import java.util.List;

public class CamerasObject {

    private List<Camera> cameras = null;

    public CamerasObject(int count, List<Camera> cameras) {
        this.cameras = cameras;
    }

    public List<Camera> getCameras() {
        return cameras;
    }

}
