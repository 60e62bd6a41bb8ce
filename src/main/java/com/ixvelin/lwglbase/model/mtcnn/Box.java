package com.ixvelin.lwglbase.model.mtcnn;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * A face candidate from one detection row. The row holds the box (left, top, right, bottom) and
 * the five landmarks (eyes, nose, mouth corners) as fractions of the square it was decoded
 * against, then the background and face scores. box_ stays in fractions through suppression and
 * selection; transform turns it into pixels.
 */
public class Box {
    public float[] box_;
    public float score;
    public Point[] landmark;
    public boolean deleted;

    public Box(float[] det, int w, int h) {
        box_ = new float[]{det[0], det[1], det[2], det[3]};
        landmark = new Point[5];
        for (int i = 0; i < landmark.length; i++) {
            landmark[i] = new Point(Math.round(det[4 + 2 * i] * w), Math.round(det[5 + 2 * i] * h));
        }
        score = det[15];
    }

    public float width_() {
        return box_[2] - box_[0];
    }

    public float height_() {
        return box_[3] - box_[1];
    }

    public float area_() {
        return width_() * height_();
    }

    /**
     * From fractions of the frame to pixels of a w x h frame.
     */
    public void transform(int w, int h) {
        box_[0] *= w;
        box_[2] *= w;
        box_[1] *= h;
        box_[3] *= h;
    }

    /**
     * Makes the box a square about its centre, as wide as its longer side.
     */
    public void toSquareShape() {
        float side = Math.max(width_(), height_());
        float centerX = (box_[0] + box_[2]) / 2;
        float centerY = (box_[1] + box_[3]) / 2;
        box_ = new float[]{centerX - side / 2, centerY - side / 2, centerX + side / 2, centerY + side / 2};
    }

    /**
     * Keeps the box inside a w x h picture.
     */
    public void limitSquare(int w, int h) {
        box_[0] = Math.max(box_[0], 0);
        box_[1] = Math.max(box_[1], 0);
        box_[2] = Math.min(box_[2], w);
        box_[3] = Math.min(box_[3], h);
    }

    /**
     * The box in whole pixels, grown by margin on every side.
     */
    public Rect transform2Rect(int margin) {
        return new Rect(Math.round(box_[0]) - margin, Math.round(box_[1]) - margin,
                Math.round(box_[2]) + margin, Math.round(box_[3]) + margin);
    }
}
