/*
 * Reverse geocoding on the map SDK. search sends an asynchronous query for a point within a
 * 50-metre radius. A successful reply reaches onRegeocodeGet with the queried coordinates and the
 * formatted address, and any other result code produces no callback.
 */
package com.obroro.miya.controller.map;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.obroro.miya.model.PositionEntity;

/**
 * Reverse geocoding: finds the address of a point and answers with that same point and its address.
 */
public class RegeocodeTask implements GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Radius in metres around the point within which the service looks for an address.
     */
    private static final float SEARCH_RADIUS = 50;
    private final GeocodeSearch mGeocodeSearch;
    private OnLocationGetListener mOnLocationGetListener;

    public RegeocodeTask(Context context) {
        mGeocodeSearch = new GeocodeSearch(context);
        mGeocodeSearch.setOnGeocodeSearchListener(this);
    }

    public void setOnLocationGetListener(OnLocationGetListener listener) {
        mOnLocationGetListener = listener;
    }

    public void search(double latitude, double longitude) {
        // GeocodeSearch.AMAP declares the coordinates to be in the map SDK's own coordinate
        // system.
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latitude, longitude), SEARCH_RADIUS, GeocodeSearch.AMAP);
        mGeocodeSearch.getFromLocationAsyn(query);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // 1000 is the search services' success code.
        if (rCode == 1000) {
            // The point is read back from the query, so the listener gets exactly the coordinates
            // it asked about and not a snapped address position.
            LatLonPoint point = result.getRegeocodeQuery().getPoint();
            mOnLocationGetListener.onRegeocodeGet(new PositionEntity(point.getLatitude(), point.getLongitude(),
                    result.getRegeocodeAddress().getFormatAddress()));
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {
    }
}
