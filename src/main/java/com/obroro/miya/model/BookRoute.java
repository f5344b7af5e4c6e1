/*
 * Holds a reservation so it can be stored and restored: the bike number, both ends of the walking
 * route and when the hold runs out. It is Serializable, so it can be stored whole.
 */
package com.obroro.miya.model;

import java.io.Serializable;

/**
 * A reservation, cached under "book_flag": the bike, the walking route's ends and the expiry.
 */
public class BookRoute implements Serializable {
    private String bikeNo;
    /**
     * Start and target coordinates are plain doubles, set only through the constructor.
     */
    private double mStartlatitue;
    private double mStartlongitude;
    private double mTargetlatitue;
    private double mTargetlongitude;
    /**
     * Expiry in milliseconds since the epoch.
     */
    private Long timeStamp;

    /**
     * The coordinate arguments come in this order: start latitude, start longitude, target
     * latitude, target longitude.
     */
    public BookRoute(String bikeNo, double mStartlatitue, double mStartlongitude, double mTargetlatitue,
                     double mTargetlongitude, Long timeStamp) {
        this.bikeNo = bikeNo;
        this.mStartlatitue = mStartlatitue;
        this.mStartlongitude = mStartlongitude;
        this.mTargetlatitue = mTargetlatitue;
        this.mTargetlongitude = mTargetlongitude;
        this.timeStamp = timeStamp;
    }

    public double getStartLatitude() {
        return mStartlatitue;
    }

    public double getStartLongitude() {
        return mStartlongitude;
    }

    public double getTargetLatitude() {
        return mTargetlatitue;
    }

    public double getTargetLongitude() {
        return mTargetlongitude;
    }

    /**
     * Boxed, so it can be null. A value taken from CheckReserveModel is in seconds and needs
     * multiplying by 1000, e.g. 1700000000 becomes 1700000000000.
     */
    public Long getTimeStamp() {
        return timeStamp;
    }
}
