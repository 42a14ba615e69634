/*
 * Stand-in for AMap route search: a driving result of one straight path between the two points,
 * with a taxi fare for its length (a base fare for the first 3 km, then a rate per km).
 */
package com.amap.api.services.route;

import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.util.Collections;
import java.util.List;

public class DriveRouteResult {
    private static final float BASE_FARE = 9;
    private static final float BASE_METRES = 3000;
    private static final float FARE_PER_KM = 2;

    private final LatLonPoint startPos;
    private final LatLonPoint targetPos;
    private final List<DrivePath> paths;
    private final float taxiCost;

    DriveRouteResult(LatLonPoint startPos, LatLonPoint targetPos) {
        this.startPos = startPos;
        this.targetPos = targetPos;
        float distance = AMapUtils.calculateLineDistance(
                new LatLng(startPos.getLatitude(), startPos.getLongitude()),
                new LatLng(targetPos.getLatitude(), targetPos.getLongitude()));
        paths = Collections.singletonList(new DrivePath(distance));
        taxiCost = BASE_FARE + Math.max(0, distance - BASE_METRES) / 1000 * FARE_PER_KM;
    }

    public List<DrivePath> getPaths() {
        return paths;
    }

    public LatLonPoint getStartPos() {
        return startPos;
    }

    public LatLonPoint getTargetPos() {
        return targetPos;
    }

    public float getTaxiCost() {
        return taxiCost;
    }
}
