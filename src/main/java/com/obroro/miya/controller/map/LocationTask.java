/*
 * Wraps one location client whose listener is this task from construction. Each start builds fresh
 * high-accuracy options with addresses, either once or every two seconds. Each fix becomes a
 * PositionEntity of latitude, longitude and address for the OnLocationGetListener, which must be
 * set before the first fix. After highPrecisionLocation, fixes go to the listener given there
 * instead.
 */
package com.obroro.miya.controller.map;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.obroro.miya.model.PositionEntity;

/**
 * Locates the device with the map SDK's location client and hands each fix, with its address, to
 * the OnLocationGetListener.
 */
public class LocationTask implements AMapLocationListener {
    /**
     * Milliseconds between fixes when locating continuously. It has no effect on a single fix.
     */
    private static final long INTERVAL = 2000;
    private final AMapLocationClient mLocationClient;
    private OnLocationGetListener mOnLocationGetListener;

    public LocationTask(Context context) {
        mLocationClient = new AMapLocationClient(context);
        mLocationClient.setLocationListener(this);
    }

    public void setOnLocationGetListener(OnLocationGetListener listener) {
        mOnLocationGetListener = listener;
    }

    /**
     * 连续定位
     */
    public void startLocate() {
        // Fixes keep arriving every INTERVAL until stopLocate is called.
        start(false);
    }

    /**
     * 单次定位
     */
    public void startSingleLocate() {
        start(true);
    }

    /**
     * Stops fixes but keeps the client, so a later start works. onDestroy releases the client,
     * which must not be used after that.
     */
    public void stopLocate() {
        mLocationClient.stopLocation();
    }

    public void onDestroy() {
        mLocationClient.onDestroy();
    }

    /**
     * One high-accuracy fix, handed straight to the given listener.
     */
    public void highPrecisionLocation(AMapLocationListener listener) {
        // Replaces this task as the client's listener, and it stays replaced: later fixes,
        // continuous ones included, go to this listener and not to OnLocationGetListener.
        mLocationClient.setLocationListener(listener);
        start(true);
    }

    private void start(boolean once) {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setOnceLocation(once);
        option.setInterval(INTERVAL);
        // Asks for an address so that location.getAddress has text for PositionEntity.
        option.setNeedAddress(true);
        // Options are rebuilt on every start, so a single fix does not leave once-mode set for a
        // later continuous start.
        mLocationClient.setLocationOption(option);
        mLocationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Throws if no OnLocationGetListener has been set by the time a fix arrives.
        mOnLocationGetListener.onLocationGet(new PositionEntity(location.getLatitude(), location.getLongitude(), location.getAddress()));
    }
}
