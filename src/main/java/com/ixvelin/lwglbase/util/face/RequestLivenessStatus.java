/*
 * Holds a single liveness status code, ANALYZING, with the value 10.
 */
package com.ixvelin.lwglbase.util.face;

public class RequestLivenessStatus {
    public static final int ANALYZING = 10;
}
