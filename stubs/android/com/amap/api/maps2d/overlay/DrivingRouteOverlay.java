/*
 * Stand-in for the AMap 2D map's driving route overlay: the map stand-in renders nothing, so the
 * overlay draws nothing.
 */
package com.amap.api.maps2d.overlay;

import android.content.Context;

import com.amap.api.maps2d.AMap;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;

public class DrivingRouteOverlay {

    public DrivingRouteOverlay(Context context, AMap map, DrivePath path, LatLonPoint start, LatLonPoint end) {
    }

    public void removeFromMap() {
    }

    public void addToMap() {
    }

    public void zoomToSpan() {
    }
}
