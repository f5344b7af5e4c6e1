/*
 * Checks that BikeManager.addBike puts a marker on the map only for bikes inside the given radius
 * of a centre point, reading the result back as the titles of the markers the map reports.
 */
package com.obroro.miya.controller.map;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.obroro.miya.model.Bike;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BikeManagerTest {

    @Test
    public void bikesBeyondTheRadiusAreLeftOut() {
        AMap map = new MapView(RuntimeEnvironment.getApplication()).getMap();
        ArrayList<Bike> bikes = new ArrayList<>(Arrays.asList(
                new Bike("near", new LatLng(22.5480, 114.0540), false, null, "90"),
                new Bike("gift", new LatLng(22.5431, 114.0620), true, null, "80"),
                new Bike("far", new LatLng(22.5531, 114.0540), false, null, "70")));
        // From this centre, near lies about 545 m north, gift about 820 m east (0.008° of
        // longitude at 22.5° latitude) and far about 1110 m north, so far is the only bike beyond
        // 1000 m.
        new BikeManager(map).addBike(bikes, new LatLng(22.5431, 114.0540), 1000);
        // Comparing lists means the markers must also come back in the order of the input list.
        assertEquals(Arrays.asList("near", "gift"),
                map.getMapScreenMarkers().stream().map(Marker::getTitle).collect(Collectors.toList()));
    }
}
