package com.obroro.miya.model;

/**
 * A located or reverse-geocoded point, read through its public fields.
 */
public class PositionEntity {

    public double latitude;
    public double longitude;
    public String address;

    public PositionEntity() {
    }

    public PositionEntity(double latitude, double longitude, String address) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
    }
}
