package com.amap.api.location;

/**
 * Stand-in for the AMap SDK: hears each position the location client finds.
 */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
