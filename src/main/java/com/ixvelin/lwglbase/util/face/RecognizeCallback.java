package com.ixvelin.lwglbase.util.face;

import com.ixvelin.lwglbase.entity.PersonInfo;

/**
 * Delivers a recognition result with the person, image, mask data, timing and score.
 */
public interface RecognizeCallback {
    void callback(PersonInfo person, byte[] cleanImg, boolean isMask, double maskVal, long spendTime, float score);
}
