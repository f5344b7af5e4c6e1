/*
 * Draws a walking route on an AMap map and takes it off again. The constructor flattens the route
 * into one ordered point list: the start, then every polyline point of every step in step order,
 * then the target. addToMap draws that list as one line and adds the markers. zoomToSpan fits the
 * camera to the same list. removeFromMap takes off whatever addToMap put on, and does nothing if
 * addToMap has not run.
 */
package com.obroro.miya.controller.map;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkStep;
import com.obroro.miya.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A walking route on the map: the path as a line, a start marker titled "起点" and, when asked for,
 * an arrow marker ("终点") at the target.
 */
public class WalkRouteOverlay {
    private static final int ROUTE_COLOR = Color.argb(255, 3, 145, 255);
    private final Context mContext;
    private final AMap mAMap;
    /**
     * Filled once by the constructor and shared by drawing and zooming. The start and target are
     * added outright, so they can repeat a step's own first or last point.
     */
    private final List<LatLng> mPoints = new ArrayList<>();
    private final LatLng mStart;
    private final LatLng mTarget;
    /**
     * Every marker addMarker creates is kept here so removeFromMap can take it off the map.
     */
    private final List<Marker> mMarkers = new ArrayList<>();
    /**
     * Null until addToMap runs and again after removeFromMap, which is why removal checks it.
     */
    private Polyline mPolyline;

    public WalkRouteOverlay(Context context, AMap amap, WalkPath path, LatLonPoint start, LatLonPoint target) {
        mContext = context;
        mAMap = amap;
        mStart = new LatLng(start.getLatitude(), start.getLongitude());
        mTarget = new LatLng(target.getLatitude(), target.getLongitude());
        mPoints.add(mStart);
        for (WalkStep step : path.getSteps()) {
            for (LatLonPoint point : step.getPolyline()) {
                mPoints.add(new LatLng(point.getLatitude(), point.getLongitude()));
            }
        }
        mPoints.add(mTarget);
    }

    /**
     * When arrowAtEnd is false, only the start marker is added and the route ends at the bare line
     * end.
     */
    public void addToMap(boolean arrowAtEnd) {
        mPolyline = mAMap.addPolyline(new PolylineOptions().addAll(mPoints).width(18).color(ROUTE_COLOR));
        addMarker("起点", mStart, R.drawable.location_start);
        if (arrowAtEnd) {
            addMarker("终点", mTarget, R.drawable.route_end);
        }
    }

    /**
     * Markers go first, then the line. A second call finds an empty list and a null line and does
     * nothing.
     */
    public void removeFromMap() {
        for (Marker marker : mMarkers) {
            marker.remove();
        }
        mMarkers.clear();
        if (mPolyline != null) {
            mPolyline.remove();
            mPolyline = null;
        }
    }

    /**
     * Moves the camera so that the whole route shows, padding pixels inside each side of the map.
     */
    public void zoomToSpan(int padding) {
        // The bounds grow over every route point, not just the two ends, so a path that bends
        // beyond them still fits in view.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (LatLng point : mPoints) {
            builder.include(point);
        }
        mAMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
    }

    private void addMarker(String title, LatLng position, int icon) {
        MarkerOptions options = new MarkerOptions();
        options.title(title);
        options.position(position);
        // The icon bitmap is decoded from the drawable resource on every call.
        options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(mContext.getResources(), icon)));
        mMarkers.add(mAMap.addMarker(options));
    }
}
