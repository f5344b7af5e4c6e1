/*
 * Stand-in for the AMap SDK class Marker: a marker on an AMap. Two markers are equal only when
 * they are the same marker.
 */
package com.amap.api.maps.model;

import android.graphics.Point;

import com.amap.api.maps.AMap;

import java.util.List;

public final class Marker {
    private final AMap map;
    private final List<Marker> mapMarkers;
    private final String title;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final boolean flat;
    private LatLng position;
    private boolean visible = true;
    private float rotateAngle;
    private boolean infoWindowEnable = true;
    private boolean clickable = true;
    private float zIndex;

    /** Made by AMap.addMarker; mapMarkers is the map's list that remove() takes it out of. */
    public Marker(AMap map, List<Marker> mapMarkers, MarkerOptions options) {
        this.map = map;
        this.mapMarkers = mapMarkers;
        title = options.title;
        position = options.position;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        flat = options.flat;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /** Places the marker at the point under pixel (x, y) of the MapView. */
    public void setPositionByPixels(int x, int y) {
        position = map.getProjection().fromScreenLocation(new Point(x, y));
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void remove() {
        mapMarkers.remove(this);
    }

    public void setRotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
    }

    public void setInfoWindowEnable(boolean enable) {
        infoWindowEnable = enable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }
}
