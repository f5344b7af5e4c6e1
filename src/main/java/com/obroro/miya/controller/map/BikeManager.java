package com.obroro.miya.controller.map;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.obroro.miya.R;
import com.obroro.miya.interfaces.IBikeManager;
import com.obroro.miya.model.Bike;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The bikes on the map: one marker per bike, titled with its bike number; bikes with a red packet
 * get their own icon.
 */
public class BikeManager implements IBikeManager<Marker, Bike> {
    private final AMap mAmap;
    private final BitmapDescriptor mBikeIcon;
    private final BitmapDescriptor mGiftIcon;
    private ArrayList<Marker> mMarkers = new ArrayList<>();
    private final HashMap<String, Marker> mMarkerMap = new HashMap<>();

    public BikeManager(AMap amap) {
        mAmap = amap;
        mBikeIcon = BitmapDescriptorFactory.fromResource(R.drawable.bike);
        mGiftIcon = BitmapDescriptorFactory.fromResource(R.drawable.bike_gift);
    }

    /**
     * Shows the bikes of the list in place of those on the map.
     */
    public void addBike(ArrayList<Bike> mList) {
        clearBike();
        addBikeOptions(mList);
    }

    /**
     * Shows the bikes of the list within radius metres of centre in place of those on the map.
     */
    public void addBike(ArrayList<Bike> mList, LatLng centre, double radius) {
        ArrayList<Bike> inRange = new ArrayList<>();
        for (Bike bike : mList) {
            if (AMapUtils.calculateLineDistance(centre, bike.getLatLng()) <= radius) {
                inRange.add(bike);
            }
        }
        addBike(inRange);
    }

    @Override
    public ArrayList<Marker> getMarkers() {
        return mMarkers;
    }

    @Override
    public HashMap<String, Marker> getMarkerMap() {
        return mMarkerMap;
    }

    @Override
    public void setMarkers(ArrayList<Marker> mList) {
        mMarkers = mList;
    }

    @Override
    public void addBikeOptions(ArrayList<Bike> mList) {
        for (Bike bike : mList) {
            MarkerOptions options = new MarkerOptions();
            options.title(bike.getBikeNo());
            options.position(bike.getLatLng());
            options.icon(bike.isHasGift() ? mGiftIcon : mBikeIcon);
            Marker marker = mAmap.addMarker(options);
            mMarkers.add(marker);
            mMarkerMap.put(bike.getBikeNo(), marker);
        }
    }

    @Override
    public void clearBike() {
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();
        mMarkerMap.clear();
    }
}
