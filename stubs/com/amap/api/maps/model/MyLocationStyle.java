package com.amap.api.maps.model;

/**
 * Stand-in for the AMap SDK: how the map shows the device's position; interval is the time
 * between two position updates in milliseconds.
 */
public class MyLocationStyle {
    private long interval = 1000;

    public MyLocationStyle interval(long interval) {
        this.interval = interval;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
