/*
 * Stand-in for the AMap SDK class GeocodeSearch: reverse geocoding with Android's Geocoder, asked
 * on a background thread and answered on the main thread with code 1000.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class GeocodeSearch {
    /** Coordinate type of the map's own points. */
    public static final String AMAP = "amap";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final RegeocodeResult result = new RegeocodeResult(query, new RegeocodeAddress(addressOf(query)));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRegeocodeSearched(result, 1000);
                    }
                });
            }
        }).start();
    }

    private String addressOf(RegeocodeQuery query) {
        StringBuilder text = new StringBuilder();
        try {
            List<Address> found = new Geocoder(context).getFromLocation(
                    query.getPoint().getLatitude(), query.getPoint().getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                Address address = found.get(0);
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    text.append(address.getAddressLine(i));
                }
            }
        } catch (IOException e) {
            // No address to be had: the answer carries an empty one.
        }
        return text.toString();
    }
}
