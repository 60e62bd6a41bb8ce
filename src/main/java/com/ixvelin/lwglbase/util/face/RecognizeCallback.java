package com.ixvelin.lwglbase.util.face;

import com.ixvelin.lwglbase.entity.PersonInfo;

/**
 * Delivers a recognition result with the person, image, whether a face was seen, the match distance, timing and score.
 */
public interface RecognizeCallback {
    void callback(PersonInfo person, byte[] cleanImg, boolean hasFace, double distance, long spendTime, float score);
}
