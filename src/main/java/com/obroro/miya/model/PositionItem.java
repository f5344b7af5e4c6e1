package com.obroro.miya.model;

/**
 * A chosen place, posted on the event bus; the home map moves its start point there.
 */
public class PositionItem {
    private double latitue;
    private double longitude;

    public double getLatitue() {
        return latitue;
    }

    public double getLongitude() {
        return longitude;
    }
}
