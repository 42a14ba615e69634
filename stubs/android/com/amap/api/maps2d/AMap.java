/*
 * Stand-in for the AMap 2D map: the map controller. Nothing is drawn on it, so there is nothing
 * to clear.
 */
package com.amap.api.maps2d;

public class AMap {

    AMap() {
    }

    public void clear() {
    }
}
