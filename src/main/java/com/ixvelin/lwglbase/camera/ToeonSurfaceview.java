/*
 * init wires everything up: it takes an opened ToeonCamera, starts one worker thread, keeps the
 * face list FaceServer returns at that moment and registers for preview frames. surfaceCreated
 * then attaches the display. A frame that arrives while the worker is idle goes to the worker,
 * where it is decoded from NV21, rotated upright and run through detection, liveness and, after
 * setFaceRecognize(true), feature matching. Frames that arrive while the worker is busy are
 * dropped. onPause detaches frames and stops the preview, and deinit ends the worker and releases
 * the camera.
 */
package com.ixvelin.lwglbase.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.ixvelin.lwglbase.entity.PersonInfo;
import com.ixvelin.lwglbase.faceserver.FaceServer;
import com.ixvelin.lwglbase.model.DrawInfo;
import com.ixvelin.lwglbase.model.mtcnn.Align;
import com.ixvelin.lwglbase.model.mtcnn.Box;
import com.ixvelin.lwglbase.model.mtcnn.MobileFaceNet;
import com.ixvelin.lwglbase.model.mtcnn.MtcnnUtil;
import com.ixvelin.lwglbase.model.mtcnn.Retinaface;
import com.ixvelin.lwglbase.util.ConfigUtil;
import com.ixvelin.lwglbase.util.face.DrawInfoCallback;
import com.ixvelin.lwglbase.util.face.RecognizeCallback;
import com.ixvelin.lwglbase.util.face.RecognizeColor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The camera preview. Off the main thread it turns each free frame upright, finds the largest
 * face, scores it live and reports its box through DrawInfoCallback; while recognition is on it
 * also matches the face against FaceServer's list, as it was when the preview started, and reports
 * the result through RecognizeCallback; a match is the same PersonInfo for the preview's life. A face that stays in front of the camera (its feature within
 * MobileFaceNet.THRESHOLD_FILTER of the last one reported) is reported once.
 */
public class ToeonSurfaceview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private ToeonCamera toeonCamera;
    private float threshold;
    private RecognizeCallback recognizeCallback;
    private DrawInfoCallback drawInfoCallback;
    private Activity activity;
    private ExecutorService worker;
    private volatile boolean faceRecognize;
    /**
     * True while a frame is queued or being processed, so at most one frame is in flight. It is
     * cleared in a finally block, so an exception can't leave it stuck.
     */
    private volatile boolean busy;
    /**
     * The previous analysed face's feature. It is null after a frame with no usable face, so the
     * next face found is reported.
     */
    private float[][] lastFeature;
    private List<PersonInfo> faceList;

    public ToeonSurfaceview(Context context) {
        super(context);
    }

    /**
     * @param singleMode one person at a time: a match needs MobileFaceNet.THRESHOLD_SINGLE, else
     *                   MobileFaceNet.THRESHOLD
     */
    public void init(ToeonCamera toeonCamera, boolean singleMode, RecognizeCallback recognizeCallback,
                     DrawInfoCallback drawInfoCallback, Activity activity) {
        this.toeonCamera = toeonCamera;
        this.threshold = singleMode ? MobileFaceNet.THRESHOLD_SINGLE : MobileFaceNet.THRESHOLD;
        this.recognizeCallback = recognizeCallback;
        this.drawInfoCallback = drawInfoCallback;
        this.activity = activity;
        worker = Executors.newSingleThreadExecutor();
        faceList = FaceServer.getInstance().getFaceList();
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        getHolder().addCallback(this);
        // The camera must already be opened, since getCamera() is used directly here. The preview
        // resumes before any surface exists; surfaceCreated attaches the display later.
        toeonCamera.getCamera().setPreviewCallback(this);
        toeonCamera.resumePreview();
    }

    public void setFaceRecognize(boolean faceRecognize) {
        this.faceRecognize = faceRecognize;
    }

    /**
     * As large as fits in the parent, in the shape of the upright preview.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // When frames are turned by 90 or 270 degrees the upright picture is portrait, so height
        // and width swap in the ratio.
        boolean turned = toeonCamera != null && toeonCamera.getFrameRotation() % 180 != 0;
        float ratio = turned ? (float) ToeonCamera.PREVIEW_HEIGHT / ToeonCamera.PREVIEW_WIDTH
                : (float) ToeonCamera.PREVIEW_WIDTH / ToeonCamera.PREVIEW_HEIGHT;
        // Shrinks the side that is too long. For a 1080 x 1920 parent and a turned 640 x 480
        // preview, the ratio is 0.75; since 1080 < 1440, height becomes 1440. When width is 0, the
        // height sets the width.
        if (width > 0 && height > 0 && width < height * ratio) {
            height = Math.round(width / ratio);
        } else if (height > 0) {
            width = Math.round(height * ratio);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (toeonCamera == null || toeonCamera.isReleased()) {
            return;
        }
        try {
            toeonCamera.getCamera().setPreviewDisplay(holder);
            toeonCamera.resumePreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Drops the frame while the worker is busy, before init or after deinit (worker null), or
        // when the camera is released or not previewing.
        if (busy || worker == null || toeonCamera.isReleased() || !toeonCamera.isPreviewing()) {
            return;
        }
        busy = true;
        int width = ToeonCamera.PREVIEW_WIDTH;
        int height = ToeonCamera.PREVIEW_HEIGHT;
        int rotation = toeonCamera.getFrameRotation();
        worker.execute(() -> {
            try {
                process(nv21ToBitmap(data, width, height), rotation);
            } finally {
                busy = false;
            }
        });
    }

    private void process(Bitmap picture, int rotation) {
        long start = SystemClock.uptimeMillis();
        Bitmap frame = picture;
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            frame = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
        }
        Retinaface retinaface = Retinaface.getInstance(activity, 1);
        Box face = null;
        if (retinaface != null) {
            for (Box box : retinaface.detectFaces(frame, 480)) {
                if (face == null || box.area_() > face.area_()) {
                    face = box;
                }
            }
        }
        // No face, or one narrower than MINI_FACESIZE. lastFeature is cleared so a returning face
        // is reported again, and the overlay is cleared. When recognising, a null match with zero
        // distance and zero liveness is reported.
        if (face == null || face.width_() < MobileFaceNet.MINI_FACESIZE) {
            lastFeature = null;
            drawInfoCallback.callback(null, frame.getWidth(), frame.getHeight());
            if (faceRecognize) {
                recognizeCallback.callback(null, null, false, 0, SystemClock.uptimeMillis() - start, 0);
            }
            return;
        }
        float liveScore = retinaface.liveForward(Bitmap.createScaledBitmap(frame, 224, 224, true));
        face.limitSquare(frame.getWidth(), frame.getHeight());
        Rect rect = face.transform2Rect(ConfigUtil.faceMargin);
        String label = String.format(Locale.US, "活体:%.2f", liveScore);
        // Above passLiveRate the box gets the unknown colour, otherwise the failed colour. A match
        // below replaces it with the success colour whatever the liveness.
        int color = liveScore > ConfigUtil.passLiveRate ? RecognizeColor.COLOR_UNKNOWN : RecognizeColor.COLOR_FAILED;
        MobileFaceNet mobileFaceNet = MobileFaceNet.getInstance(activity);
        // Without recognition, or without a feature model instance, only the box and liveness
        // label are drawn and no result is reported.
        if (!faceRecognize || mobileFaceNet == null) {
            drawInfoCallback.callback(new DrawInfo(rect, label, color), frame.getWidth(), frame.getHeight());
            return;
        }
        // Aligns the frame on the face landmarks and crops it to the margin-widened rect. A JPEG
        // of the crop at quality 90 is kept for the callback.
        Bitmap faceBitmap = MtcnnUtil.crop(Align.warpAffine(frame, face.landmark), rect);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        faceBitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        float[][] feature = mobileFaceNet.getImageFeature(faceBitmap);
        MtcnnUtil.l2Normalize(feature, 1e-10);
        // The face counts as already reported when it lies within THRESHOLD_FILTER of the previous
        // frame's feature. lastFeature is replaced either way, so a slowly drifting face stays
        // suppressed.
        boolean reported = lastFeature != null
                && mobileFaceNet.evaluate(feature, lastFeature) < MobileFaceNet.THRESHOLD_FILTER;
        lastFeature = feature;
        PersonInfo match = null;
        // The bound starts at threshold and tightens to each hit, which picks the closest stored
        // face within the threshold; ties go to the later entry because of <=. With no match, the
        // callback receives threshold as the distance.
        float matchDistance = threshold;
        for (PersonInfo personInfo : faceList) {
            if (personInfo.getFeature() == null) {
                continue;
            }
            float distance = mobileFaceNet.evaluate(feature, personInfo.getFeature());
            if (distance <= matchDistance) {
                match = personInfo;
                matchDistance = distance;
            }
        }
        if (match != null) {
            color = RecognizeColor.COLOR_SUCCESS;
        }
        drawInfoCallback.callback(new DrawInfo(rect, label, color), frame.getWidth(), frame.getHeight());
        // The box is drawn for every analysed frame, but the result goes out once per continuously
        // seen face.
        if (!reported) {
            recognizeCallback.callback(match, jpeg.toByteArray(), true, matchDistance,
                    SystemClock.uptimeMillis() - start, liveScore);
        }
    }

    /**
     * An NV21 frame (a full-size Y plane, then V and U interleaved at half size) as ARGB.
     */
    private static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        // data must hold width * height * 3 / 2 bytes. Each 2 x 2 block shares one chroma pair,
        // and the conversion uses BT.601 limited-range coefficients.
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = (nv21[y * width + x] & 0xFF) - 16;
                // The chroma row for y starts at width * height + (y / 2) * width, and x & ~1
                // rounds down to the even column, where V comes before U. At 640 x 480 with x = 5
                // and y = 3: 307200 + 640 + 4 = 307844.
                int chroma = width * height + (y >> 1) * width + (x & ~1);
                int v = (nv21[chroma] & 0xFF) - 128;
                int u = (nv21[chroma + 1] & 0xFF) - 128;
                float c = 1.164f * Math.max(luma, 0);
                int r = clamp(c + 1.596f * v);
                int g = clamp(c - 0.813f * v - 0.391f * u);
                int b = clamp(c + 2.018f * u);
                argb[y * width + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    public void onPause() {
        if (toeonCamera != null && !toeonCamera.isReleased()) {
            // Detaching the callback first stops new frames being queued; a frame already on the
            // worker still finishes.
            toeonCamera.getCamera().setPreviewCallback(null);
            toeonCamera.stopPreview();
        }
    }

    public void deinit() {
        if (worker != null) {
            // shutdownNow tries to interrupt the running frame and drops queued work. Nulling
            // worker makes onPreviewFrame ignore later frames.
            worker.shutdownNow();
            worker = null;
        }
        if (toeonCamera != null) {
            toeonCamera.release();
        }
    }
}
