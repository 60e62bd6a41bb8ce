package com.amap.api.maps.model;

/**
 * Stand-in for the AMap SDK: the points and colours of a polygon to draw. The stand-in map
 * draws nothing, so it keeps none of them.
 */
public class PolygonOptions {

    public PolygonOptions addAll(Iterable<LatLng> latLngs) {
        return this;
    }

    public PolygonOptions fillColor(int color) {
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        return this;
    }
}
