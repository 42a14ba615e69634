/*
 * Shows a driving route on an AMap 2D map and prints an estimated taxi fare for it. The route
 * starts at the coordinates held in base and ends at a point passed in the intent. onCreate hands
 * the saved state to the MapView, then init builds the two points, registers a route listener and
 * starts one asynchronous drive search. The listener draws the first returned path and fills the
 * fare text. The onResume, onPause, onDestroy and onSaveInstanceState overrides pass each activity
 * lifecycle call on to the MapView.
 */
package com.syneria.qingyou;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.overlay.DrivingRouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.syneria.qingyou.base.BaseActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_route_plan)
public class RoutePlanActivity extends BaseActivity{

	@ViewInject(R.id.route_map)
	private MapView mapView;

	@ViewInject(R.id.activity_route_plan_tv_dache)
	private TextView tv_dache;

	private LatLonPoint mStartPoint;
	private LatLonPoint mEndPoint;
	private AMap aMap;
	private RouteSearch mRouteSearch;
	private DriveRouteResult mDriveRouteResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The MapView gets its onCreate before init calls mapView.getMap(), so this line has to
		// stay ahead of init().
		mapView.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}


	private void init(){
		if (base.getSdk() < 19) {
			findViewById(R.id._title).setVisibility(View.GONE);
		}

		mStartPoint = new LatLonPoint(base.latitude, base.longitude);
		// If the intent has no latitude or longitude extra, that coordinate falls back to base's
		// value. With both missing, the start and end points are the same.
		double latitude = getIntent().getDoubleExtra("latitude",base.latitude);
		double longitude = getIntent().getDoubleExtra("longitude",base.longitude);
		mEndPoint = new LatLonPoint(latitude, longitude);

		if (aMap == null) {
			aMap = mapView.getMap();
		}

		mRouteSearch = new RouteSearch(this);
		mRouteSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {

			@Override
			public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
			}

			@Override
			public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
				// Old overlays are cleared on every callback, including failed ones, so a failed
				// search leaves the map with no route drawn.
				aMap.clear();
				// Only result code 1000 with a non-empty path list leads to drawing. Every other
				// outcome leaves the fare text unchanged.
				if (errorCode == 1000) {
					if (result != null && result.getPaths() != null) {
						if (result.getPaths().size() > 0) {
							mDriveRouteResult = result;
							// Only the first path is drawn, even when the search returns several
							// alternatives.
							DrivePath drivePath = mDriveRouteResult.getPaths().get(0);
							DrivingRouteOverlay drivingRouteOverlay = new DrivingRouteOverlay(
									RoutePlanActivity.this, aMap, drivePath,
                                    mDriveRouteResult.getStartPos(),
                                    mDriveRouteResult.getTargetPos());
							drivingRouteOverlay.removeFromMap();
							drivingRouteOverlay.addToMap();
							// zoomToSpan moves the camera so the whole drawn route fits on screen.
							drivingRouteOverlay.zoomToSpan();
							// The int cast truncates the fare rather than rounding it, so 23.8
							// becomes 23. The number is then turned into a string and passed as
							// the format argument of R.string.taxi.
							int taxiCost = (int) mDriveRouteResult.getTaxiCost();
							tv_dache.setText(String.format(getString(R.string.taxi),taxiCost+""));
						} else if (result != null && result.getPaths() == null) {
						}

					}
				}
			}

			@Override
			public void onBusRouteSearched(BusRouteResult result, int errorCode) {
			}
		});
		final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(mStartPoint, mEndPoint);
		RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo, RouteSearch.DrivingDefault, null, null, "");// 第一个参数表示路径规划的起点和终点，第二个参数表示驾车模式，第三个参数表示途经点，第四个参数表示避让区域，第五个参数表示避让道路
		// The search runs asynchronously, and its outcome arrives later through
		// onDriveRouteSearched on the listener registered above.
		mRouteSearch.calculateDriveRouteAsyn(query);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Event(R.id.back)
	private void back(View v){
		finish();
	}
}
