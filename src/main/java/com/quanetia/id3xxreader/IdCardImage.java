/*
 * Carries the image data from one card read alongside the card's validity period, and the module
 * feeds the photo and the validity period into card composition.
 */
package com.quanetia.id3xxreader;

import android.graphics.Bitmap;

import com.quanetia.id3xx.meta.IDCardInfo;

class IdCardImage {
    /**
     * The decoded head photo as set by readCardInfo; null when the card has no photo or decoding
     * failed.
     */
    private Bitmap idCardImage;
    private String idCardImageBase64;
    private String idCardImageFrontBase64;
    private String idCardImageBackBase64;
    /**
     * Null when the card reports no validity period, otherwise the reported period with its
     * separators removed.
     */
    private String validityTime;

    public IdCardImage(IDCardInfo idCardInfo) {
        // A period in the form yyyy.MM.dd-yyyy.MM.dd becomes yyyyMMddyyyyMMdd, sixteen characters
        // with nothing between the start and end dates.
        if (idCardInfo.getValidityTime() != null)
            validityTime = idCardInfo.getValidityTime().replaceAll("\\.", "").replaceAll("-", "");

    }

    public Bitmap getIdCardImage() {
        return idCardImage;
    }

    public void setIdCardImage(Bitmap idCardImage) {
        this.idCardImage = idCardImage;
    }

    public String getIdCardImageBase64() {
        return idCardImageBase64;
    }

    public void setIdCardImageBase64(String idCardImageBase64) {
        this.idCardImageBase64 = idCardImageBase64;
    }

    public String getValidityTime() {
        return validityTime;
    }

    public void setValidityTime(String validityTime) {
        this.validityTime = validityTime;
    }

    public String getIdCardImageFrontBase64() {
        return idCardImageFrontBase64;
    }

    public void setIdCardImageFrontBase64(String idCardImageFrontBase64) {
        this.idCardImageFrontBase64 = idCardImageFrontBase64;
    }

    public String getIdCardImageBackBase64() {
        return idCardImageBackBase64;
    }

    public void setIdCardImageBackBase64(String idCardImageBackBase64) {
        this.idCardImageBackBase64 = idCardImageBackBase64;
    }
}
