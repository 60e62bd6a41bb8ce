package com.ixvelin.lwglbase.util;

import android.graphics.Rect;

import com.ixvelin.lwglbase.model.DrawInfo;
import com.ixvelin.lwglbase.widget.FaceRectView;

import java.util.List;

/**
 * Maps face boxes from the recognition frame onto the view that holds the preview. The preview
 * keeps its shape, as large as fits, in the middle of the view (ToeonSurfaceview sizes itself so).
 * The frames reach it already turned upright (ToeonSurfaceview turns them by the camera's
 * orientation), so the display orientation and camera id need no further turn; a mirrored
 * preview (the front camera) flips the boxes sideways.
 */
public class DrawHelper {
    private int previewWidth;
    private int previewHeight;
    private final int canvasWidth;
    private final int canvasHeight;
    private boolean isMirror;
    private final boolean mirrorHorizontal;
    private final boolean mirrorVertical;

    public DrawHelper(int previewWidth, int previewHeight, int canvasWidth, int canvasHeight,
                      int cameraDisplayOrientation, int cameraId, boolean isMirror,
                      boolean mirrorHorizontal, boolean mirrorVertical) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.isMirror = isMirror;
        this.mirrorHorizontal = mirrorHorizontal;
        this.mirrorVertical = mirrorVertical;
    }

    public void setMirror(boolean mirror) {
        isMirror = mirror;
    }

    /**
     * The upright size of the camera's preview.
     */
    public void updateLayoutParams(int previewWidth, int previewHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    /**
     * The box of a frameWidth x frameHeight frame, in the view's pixels.
     */
    public Rect transformToScreenRect(Rect rect, int frameWidth, int frameHeight) {
        float scale = Math.min((float) canvasWidth / previewWidth, (float) canvasHeight / previewHeight);
        float shownWidth = previewWidth * scale;
        float shownHeight = previewHeight * scale;
        float left = rect.left * shownWidth / frameWidth;
        float right = rect.right * shownWidth / frameWidth;
        float top = rect.top * shownHeight / frameHeight;
        float bottom = rect.bottom * shownHeight / frameHeight;
        if (isMirror != mirrorHorizontal) {
            float mirroredLeft = shownWidth - right;
            right = shownWidth - left;
            left = mirroredLeft;
        }
        if (mirrorVertical) {
            float mirroredTop = shownHeight - bottom;
            bottom = shownHeight - top;
            top = mirroredTop;
        }
        float offsetX = (canvasWidth - shownWidth) / 2;
        float offsetY = (canvasHeight - shownHeight) / 2;
        return new Rect(Math.round(offsetX + left), Math.round(offsetY + top),
                Math.round(offsetX + right), Math.round(offsetY + bottom));
    }

    /**
     * Replaces what the view shows with the given boxes.
     */
    public void draw(FaceRectView faceRectView, List<DrawInfo> drawInfoList) {
        faceRectView.clearFaceInfo();
        faceRectView.addFaceInfo(drawInfoList);
    }
}
