package com.amap.api.location;

import android.location.Location;

/**
 * Stand-in for the AMap SDK: a position with an error code (0 for a good fix) and the address
 * found for it.
 */
public class AMapLocation extends Location {
    private int errorCode;
    private String address = "";

    public AMapLocation(Location location) {
        super(location);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorInfo() {
        return errorCode == 0 ? "success" : "location failed";
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
