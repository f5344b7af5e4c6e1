/*
 * Stand-in for the AMap SDK class Circle: a circle on an AMap, radius in metres.
 */
package com.amap.api.maps.model;

public final class Circle {
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private LatLng center;
    private double radius;
    private boolean visible = true;

    /** Made by AMap.addCircle. */
    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
