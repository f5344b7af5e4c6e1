/*
 * Stand-in for the AMap SDK class Polyline: a line through points on an AMap.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> mapPolylines;
    private final List<LatLng> points;
    private final float width;
    private final int color;

    /** Made by AMap.addPolyline; mapPolylines is the map's list that remove() takes it out of. */
    public Polyline(List<Polyline> mapPolylines, PolylineOptions options) {
        this.mapPolylines = mapPolylines;
        points = new ArrayList<>(options.points);
        width = options.width;
        color = options.color;
    }

    public void remove() {
        mapPolylines.remove(this);
    }
}
