package com.amap.api.maps.model;

/**
 * Stand-in for the AMap SDK: a circle to draw. The stand-in map draws nothing, so it keeps none
 * of its values.
 */
public class CircleOptions {

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }
}
