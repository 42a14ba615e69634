/*
 * Stand-in for AMap route search: a walking route result (no walking search is made).
 */
package com.amap.api.services.route;

public class WalkRouteResult {
}
