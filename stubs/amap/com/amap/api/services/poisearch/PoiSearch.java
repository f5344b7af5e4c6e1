/*
 * Stand-in for the AMap SDK class PoiSearch: searches the places listed in pois.txt (next to this
 * class) by type and keyword, within the bound's radius, on a background thread, and answers on
 * the main thread with code 1000.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int errorCode);

        void onPoiItemSearched(PoiItem item, int errorCode);
    }

    public static class Query {
        private final String keyword;
        private final String type;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 0;

        /** type: one type or several joined by "|". All places on file lie in one city. */
        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /** Pages count from 0. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        /** radius in metres */
        public SearchBound(LatLonPoint center, int radius) {
            this.center = center;
            this.radius = radius;
        }
    }

    private final Query query;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Always answers 1000, AMap's success code, even when nothing matched, while the AMap SDK
     * reports a failed search with other codes.
     */
    public void searchPOIAsyn() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final PoiResult result = new PoiResult(search());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPoiSearched(result, 1000);
                    }
                });
            }
        }).start();
    }

    /**
     * Searches only the places listed in pois.txt, ignores the query's city, matches the keyword
     * as a plain substring of the name and uses each place's line number as its id, whereas the
     * AMap SDK sends the query to AMap's online place search.
     */
    private ArrayList<PoiItem> search() {
        List<String> types = Arrays.asList(query.type.split("\\|"));
        ArrayList<PoiItem> found = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                PoiSearch.class.getResourceAsStream("pois.txt"), StandardCharsets.UTF_8))) {
            String line;
            int lineNo = 0;
            while ((line = in.readLine()) != null) {
                lineNo++;
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split(",");
                String name = f[0];
                LatLonPoint point = new LatLonPoint(Double.parseDouble(f[2]), Double.parseDouble(f[3]));
                if (types.contains(f[1]) && name.contains(query.keyword) && inBound(point)) {
                    found.add(new PoiItem(String.valueOf(lineNo), point, name, f[1]));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("pois.txt unreadable", e);
        }
        int from = Math.min(found.size(), query.pageNum * query.pageSize);
        int to = Math.min(found.size(), from + query.pageSize);
        return new ArrayList<>(found.subList(from, to));
    }

    private boolean inBound(LatLonPoint point) {
        if (bound == null) {
            return true;
        }
        float distance = AMapUtils.calculateLineDistance(
                new LatLng(bound.center.getLatitude(), bound.center.getLongitude()),
                new LatLng(point.getLatitude(), point.getLongitude()));
        return distance <= bound.radius;
    }
}
