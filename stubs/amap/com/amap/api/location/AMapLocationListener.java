/*
 * Stand-in for the AMap SDK interface AMapLocationListener: receives the location fixes.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
