package com.quanetia.android.IDReader;

import android.graphics.Bitmap;

/**
 * Stand-in for the reader vendor's photo helper: turns the decoded head photo, 102 x 126 pixels of
 * blue, green and red bytes row by row, into a bitmap.
 */
public class IDPhotoHelper {
    static final int WIDTH = 102;
    static final int HEIGHT = 126;

    /**
     * null when the buffer is not one whole photo.
     */
    public static Bitmap Bgr2Bitmap(byte[] bgr) {
        if (bgr == null || bgr.length != WIDTH * HEIGHT * 3) {
            return null;
        }
        int[] argb = new int[WIDTH * HEIGHT];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = 0xFF000000 | (bgr[i * 3 + 2] & 0xFF) << 16 | (bgr[i * 3 + 1] & 0xFF) << 8 | (bgr[i * 3] & 0xFF);
        }
        return Bitmap.createBitmap(argb, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    }
}
