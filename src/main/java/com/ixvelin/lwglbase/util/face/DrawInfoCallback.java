/*
 * Receives a DrawInfo together with integer liveness and recognition values.
 */
package com.ixvelin.lwglbase.util.face;

import com.ixvelin.lwglbase.model.DrawInfo;

public interface DrawInfoCallback {
    void callback(DrawInfo drawInfo, int liveVal, int recognizeVal);
}
