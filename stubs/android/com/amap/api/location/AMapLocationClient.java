/*
 * Stand-in for AMap location (the device): after startLocation() it reports, on the main looper,
 * the place given by the JVM properties amap.latitude, amap.longitude, amap.city and
 * amap.district (default: Qingdao, Shinan district), once with setOnceLocation(true), otherwise
 * every two seconds until stopped.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private static final long INTERVAL = 2000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            AMapLocation location = new AMapLocation(
                    Double.parseDouble(System.getProperty("amap.latitude", "36.0671")),
                    Double.parseDouble(System.getProperty("amap.longitude", "120.3826")),
                    System.getProperty("amap.city", "青岛市"),
                    System.getProperty("amap.district", "市南区"));
            if (!option.isOnceLocation()) {
                handler.postDelayed(this, INTERVAL);
            }
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }
    };

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        handler.removeCallbacks(report);
        handler.post(report);
    }

    public void stopLocation() {
        handler.removeCallbacks(report);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
