package com.quanetia.android.IDReader;

/**
 * Stand-in for the reader vendor's decoder of the card's WLT head photo into a 102 x 126 BGR
 * picture. The WLT codec is the vendor's: the stand-in fills the BGR buffer by repeating the
 * photo bytes it is given.
 */
public class WLTService {
    public static final int imgLength = IDPhotoHelper.WIDTH * IDPhotoHelper.HEIGHT * 3;

    /**
     * 1 when the BGR buffer was filled; 0 for no photo bytes.
     */
    public static int wlt2Bmp(byte[] wlt, byte[] bgr) {
        if (wlt == null || wlt.length == 0 || bgr == null) {
            return 0;
        }
        for (int i = 0; i < bgr.length; i++) {
            bgr[i] = wlt[i % wlt.length];
        }
        return 1;
    }
}
