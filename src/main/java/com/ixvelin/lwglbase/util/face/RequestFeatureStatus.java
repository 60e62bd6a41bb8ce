/*
 * Integer status codes for a feature request: searching, succeeded, failed, or retry.
 */
package com.ixvelin.lwglbase.util.face;

public class RequestFeatureStatus {
    public static final int SEARCHING = 0;
    public static final int SUCCEED = 1;
    public static final int FAILED = 2;
    public static final int TO_RETRY = 3;
}
