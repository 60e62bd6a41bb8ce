package com.sjl.idcard.util;

import android.graphics.Bitmap;

/**
 * Replacement for the ID-card compound library's bitmap helper.
 */
public class BitmapUtils {

    /**
     * The bitmap scaled by the factor; null stays null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }
}
