/*
 * Stand-in for AMap route search: a driving path, here a straight line of the given length.
 */
package com.amap.api.services.route;

public class DrivePath {
    private final float distance;

    DrivePath(float distance) {
        this.distance = distance;
    }

    /**
     * Length in metres.
     */
    public float getDistance() {
        return distance;
    }
}
