package com.amap.api.maps.model;

/**
 * Stand-in for the AMap SDK: a polygon on the map, which the stand-in map does not draw.
 */
public class Polygon {
}
