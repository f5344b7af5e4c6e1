/*
 * Stand-in for the AMap SDK class Projection: turns a pixel of the MapView into a point, around
 * the camera target that sits at the view's centre (Web Mercator scale at the target).
 */
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    private final MapView mapView;
    private final CameraPosition camera;

    Projection(MapView mapView, CameraPosition camera) {
        this.mapView = mapView;
        this.camera = camera;
    }

    public LatLng fromScreenLocation(Point point) {
        double degreesPerPixel = 360 / (256 * Math.pow(2, camera.zoom));
        int dx = point.x - mapView.getWidth() / 2;
        int dy = point.y - mapView.getHeight() / 2;
        double lat = camera.target.latitude
                - dy * degreesPerPixel * Math.cos(Math.toRadians(camera.target.latitude));
        double lng = camera.target.longitude + dx * degreesPerPixel;
        return new LatLng(lat, lng);
    }
}
