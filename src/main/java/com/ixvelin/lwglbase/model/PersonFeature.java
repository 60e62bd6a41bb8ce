package com.ixvelin.lwglbase.model;

/**
 * One face found in a picture: its normalized feature, the aligned face as a JPEG data URI and
 * the live result (1 live, 2 not).
 */
public class PersonFeature {
    private float[][] features;
    private String base64Pic;
    private int liveDetection;

    public float[][] getFeatures() {
        return features;
    }

    public void setFeatures(float[][] features) {
        this.features = features;
    }

    public String getBase64Pic() {
        return base64Pic;
    }

    public void setBase64Pic(String base64Pic) {
        this.base64Pic = base64Pic;
    }

    public int getLiveDetection() {
        return liveDetection;
    }

    public void setLiveDetection(int liveDetection) {
        this.liveDetection = liveDetection;
    }
}
