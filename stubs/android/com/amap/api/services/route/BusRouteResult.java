/*
 * Stand-in for AMap route search: a bus route result (no bus search is made).
 */
package com.amap.api.services.route;

public class BusRouteResult {
}
