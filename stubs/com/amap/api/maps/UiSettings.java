package com.amap.api.maps;

/**
 * Stand-in for the AMap SDK: the map's on-screen controls, which the stand-in map does not draw.
 */
public class UiSettings {

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setScaleControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
