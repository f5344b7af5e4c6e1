/*
 * Stand-in for the AMap SDK class RouteSearch: plans a walk as the straight path from start to
 * target, at walking pace, answered on the main thread with code 1000.
 */
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RouteSearch {
    public static final int WalkDefault = 0;
    /** Walking pace in metres per second. */
    private static final double WALK_SPEED = 1.2;

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int errorCode);

        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        void onWalkRouteSearched(WalkRouteResult result, int errorCode);

        void onRideRouteSearched(RideRouteResult result, int errorCode);
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }
    }

    public static class WalkRouteQuery {
        private final FromAndTo fromAndTo;
        private final int mode;

        public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
            this.fromAndTo = fromAndTo;
            this.mode = mode;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Ignores the mode and always answers 1000 with one straight line from start to target, timed
     * at 1.2 m/s, whereas the AMap SDK plans the walk along real ways through AMap's online route
     * service and reports a failed search with other codes.
     */
    public void calculateWalkRouteAsyn(WalkRouteQuery query) {
        LatLonPoint from = query.fromAndTo.from;
        LatLonPoint to = query.fromAndTo.to;
        float distance = AMapUtils.calculateLineDistance(
                new LatLng(from.getLatitude(), from.getLongitude()), new LatLng(to.getLatitude(), to.getLongitude()));
        long duration = Math.round(distance / WALK_SPEED);
        List<WalkStep> steps = new ArrayList<>();
        steps.add(new WalkStep(Arrays.asList(from, to)));
        List<WalkPath> paths = new ArrayList<>();
        paths.add(new WalkPath(distance, duration, steps));
        final WalkRouteResult result = new WalkRouteResult(paths, rounded(from), rounded(to));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWalkRouteSearched(result, 1000);
            }
        });
    }

    /** The point with six decimals, as the answers of the route service give it. */
    private static LatLonPoint rounded(LatLonPoint point) {
        return new LatLonPoint(
                new BigDecimal(point.getLatitude()).setScale(6, RoundingMode.HALF_UP).doubleValue(),
                new BigDecimal(point.getLongitude()).setScale(6, RoundingMode.HALF_UP).doubleValue());
    }
}
