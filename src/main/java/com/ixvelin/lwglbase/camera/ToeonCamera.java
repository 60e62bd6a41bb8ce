/*
 * Opens one camera by id, picks a preview size, asks for NV21 frames and sets the display
 * rotation. A released flag then guards the preview, torch and zoom calls, so they do nothing or
 * return 0 before openCamera succeeds and after release. The chosen size goes into the static
 * PREVIEW_WIDTH and PREVIEW_HEIGHT, which the preview view reads to measure itself and decode
 * frames. Rotations come from the sensor's mounting angle and the screen's current rotation.
 */
package com.ixvelin.lwglbase.camera;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;

/**
 * One opened camera (android.hardware.Camera) giving NV21 preview frames, with its torch and zoom.
 */
public class ToeonCamera {
    /**
     * The preview size of the last opened camera, in the sensor's orientation.
     */
    public static int PREVIEW_WIDTH = 640;
    public static int PREVIEW_HEIGHT = 480;

    private final Activity activity;
    private Camera camera;
    private int cameraId;
    private volatile boolean previewing;
    private volatile boolean released = true;
    private boolean lightOn;

    public ToeonCamera(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the camera with the preview size whose shape is nearest to the view's (turned with
     * the picture), then nearest to 640 x 480; false when the camera can't be opened.
     */
    public boolean openCamera(int cameraId, int width, int height) {
        try {
            // Camera.open throws if the camera can't be opened; the error is printed, and if
            // camera is still null the method returns false.
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (camera == null) {
            return false;
        }
        this.cameraId = cameraId;
        Camera.Parameters parameters = camera.getParameters();
        // Long side over short side, so portrait and landscape views give the same ratio.
        // Math.max(1, …) avoids a division by zero for a 0-size view. For 1080 x 1920 the ratio is
        // about 1.78.
        float viewRatio = (float) Math.max(width, height) / Math.max(1, Math.min(width, height));
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || distance(size, viewRatio) < distance(best, viewRatio)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            PREVIEW_WIDTH = best.width;
            PREVIEW_HEIGHT = best.height;
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        camera.setDisplayOrientation(getDisplayOrientation());
        released = false;
        return true;
    }

    /**
     * Lower is better. The ratio gap is weighted by 10000 so it dominates, and nearness of the
     * width to 640 only breaks near ties. For a view ratio of 1.33, 640 x 480 scores 0, while 1280
     * x 720 scores about 0.444 * 10000 + 640 = 5084.
     */
    private static float distance(Camera.Size size, float viewRatio) {
        return Math.abs((float) size.width / size.height - viewRatio) * 10000 + Math.abs(size.width - 640);
    }

    private int screenDegrees() {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * How far the preview is turned clockwise to show upright on the screen.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For a front camera the sum is negated, because the preview is mirrored: a sensor at
            // 270 with the screen at 0 gives (360 - 270) % 360 = 90.
            return (360 - (info.orientation + screenDegrees()) % 360) % 360;
        }
        // For a back camera, a sensor at 90 with the screen turned to 90 gives (90 - 90 + 360) %
        // 360 = 0.
        return (info.orientation - screenDegrees() + 360) % 360;
    }

    /**
     * How far a frame is turned clockwise to stand upright, unmirrored.
     */
    public int getFrameRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Unlike getDisplayOrientation, the front-camera angle is not negated here: a sensor
            // at 270 with the screen at 0 gives 270.
            return (info.orientation + screenDegrees()) % 360;
        }
        return (info.orientation - screenDegrees() + 360) % 360;
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    public void stopPreview() {
        if (!released) {
            camera.stopPreview();
        }
        previewing = false;
    }

    /**
     * 恢复预览
     */
    public void resumePreview() {
        if (!released) {
            camera.startPreview();
            previewing = true;
        }
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        if (!released) {
            // The flags are set before teardown, so other callers see a released, non-previewing
            // camera. The frame callback is detached before the preview stops and the camera is
            // freed.
            released = true;
            previewing = false;
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
        }
    }

    /**
     * 打开或关闭闪光灯
     */
    public void turnLightStatus() {
        if (released) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Picks torch or off from lightOn and flips the flag only after setParameters returns; if
        // setParameters throws, the flag keeps its old value.
        parameters.setFlashMode(lightOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        lightOn = !lightOn;
    }

    public boolean getLightStatus() {
        return lightOn;
    }

    public int getZoom() {
        return released ? 0 : camera.getParameters().getZoom();
    }

    /**
     * 0 when the camera can't zoom.
     */
    public int getMaxZoom() {
        if (released) {
            return 0;
        }
        Camera.Parameters parameters = camera.getParameters();
        return parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
    }

    public void setZoom(int zoom) {
        if (released) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            parameters.setZoom(zoom);
            camera.setParameters(parameters);
        }
    }
}
