package com.obroro.miya.model;

/**
 * A chosen place, posted on the event bus; the home map moves its start point there.
 */
public class PositionItem {
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
