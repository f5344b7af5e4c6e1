/*
 * Stand-in for the AMap SDK class AMapLocationClient: reads the device's GPS provider through
 * Android's LocationManager and hands each fix, in GCJ-02, to the listener on the main thread, with the
 * Geocoder's address when the option asks for one.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

public class AMapLocationClient {
    private final Context context;
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started = false;

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            deliver(fix);
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        started = true;
        // This stub reads only the GPS provider; the AMap SDK by default also locates by network
        // (Wi-Fi and cell), so without a GPS fix this stub never calls the listener, while the SDK
        // answers with a network fix or an error code.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.interval, 0,
                gpsListener, Looper.getMainLooper());
        final Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(last);
                }
            });
        }
    }

    public void stopLocation() {
        started = false;
        locationManager.removeUpdates(gpsListener);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver(Location fix) {
        if (!started) {
            return;
        }
        if (option.onceLocation) {
            stopLocation();
        }
        final AMapLocation location = new AMapLocation(fix);
        // As the SDK does, fixes are handed out in the map's GCJ-02 coordinates.
        LatLng gcj = new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(fix.getLatitude(), fix.getLongitude())).convert();
        location.setLatitude(gcj.latitude);
        location.setLongitude(gcj.longitude);
        if (!option.needAddress) {
            answer(location);
            return;
        }
        // The Geocoder may block on the network: ask it off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                location.setAddress(addressOf(location));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        answer(location);
                    }
                });
            }
        }).start();
    }

    private void answer(AMapLocation location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    private String addressOf(Location location) {
        StringBuilder text = new StringBuilder();
        try {
            // Here the address comes from Android's Geocoder, whereas the AMap SDK fills it in
            // from its own reverse geocoding, so the wording can differ.
            List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                Address address = found.get(0);
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    text.append(address.getAddressLine(i));
                }
            }
        } catch (IOException e) {
            // No address to be had: the fix goes out with an empty one.
        }
        return text.toString();
    }
}
