/*
 * A bike as the map shows it: its number, position, gift flag, destination names and power text,
 * all set by the constructor.
 */
package com.obroro.miya.model;

import com.amap.api.maps.model.LatLng;

import java.util.List;

/**
 * A bike shown on the map.
 */
public class Bike {
    private String bikeNo;
    private LatLng latLng;
    private boolean hasGift;
    /**
     * Destination names, one per POI type of the bike.
     */
    private List<String> des;
    /**
     * Kept as the text the caller passes; nothing here parses it as a number.
     */
    private String power;

    public Bike(String bikeNo, LatLng latLng, boolean hasGift, List<String> des, String power) {
        this.bikeNo = bikeNo;
        this.latLng = latLng;
        this.hasGift = hasGift;
        this.des = des;
        this.power = power;
    }

    public String getBikeNo() {
        return bikeNo;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /**
     * The only mutable field, so a marker's bike can move without building a new Bike.
     */
    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public boolean isHasGift() {
        return hasGift;
    }
}
