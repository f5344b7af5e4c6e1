/*
 * Stand-in for the AMap SDK class AMapLocation: a fix from the device's LocationManager, with the
 * address the Geocoder gave for it.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private String address = "";

    AMapLocation(Location fix) {
        super(fix);
    }

    public String getAddress() {
        return address;
    }

    void setAddress(String address) {
        this.address = address;
    }

    /** 0 (no error): only real fixes are handed out. */
    public int getErrorCode() {
        return 0;
    }
}
