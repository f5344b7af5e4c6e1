package com.obroro.miya.model;

/**
 * A located or reverse-geocoded point, read through its public fields.
 */
public class PositionEntity {

    public double latitue;
    public double longitude;
    public String address;

    public PositionEntity() {
    }

    public PositionEntity(double latitue, double longitude, String address) {
        this.latitue = latitue;
        this.longitude = longitude;
        this.address = address;
    }
}
