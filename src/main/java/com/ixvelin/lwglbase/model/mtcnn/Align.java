package com.ixvelin.lwglbase.model.mtcnn;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

/**
 * 关键点对齐
 */
public class Align {

    /**
     * Turns the picture about the middle of the eyes (landmarks 0 and 1) so that they lie level.
     * The result has the picture's size, so boxes found on it still apply.
     */
    public static Bitmap warpAffine(Bitmap bitmap, Point[] landmark) {
        Point leftEye = landmark[0];
        Point rightEye = landmark[1];
        float degrees = (float) Math.toDegrees(Math.atan2(rightEye.y - leftEye.y, rightEye.x - leftEye.x));
        if (degrees == 0) {
            return bitmap;
        }
        Bitmap aligned = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(aligned);
        canvas.rotate(-degrees, (leftEye.x + rightEye.x) / 2f, (leftEye.y + rightEye.y) / 2f);
        canvas.drawBitmap(bitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
        return aligned;
    }
}
