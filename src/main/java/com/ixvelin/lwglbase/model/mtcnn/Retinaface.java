/*
 * Detects faces in a bitmap with one TensorFlow Lite model and scores a bitmap with a second one,
 * caching one instance per integer key. getInstance builds or returns the cached instance;
 * detectFaces scales the bitmap so its longer side is 480, runs the detector, decodes rows into
 * Box objects, drops those under score_th, suppresses overlaps with nms, then keeps either all
 * survivors or only the single best box before transforming coordinates. liveForward runs the
 * second interpreter on its own. reset closes cached instances and empties the cache, after which
 * getInstance builds new ones.
 */
package com.ixvelin.lwglbase.model.mtcnn;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.SparseArray;

import com.ixvelin.lwglbase.util.LogUtil;
import com.quanetia.id3xx.util.LogHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.support.image.ImageProcessor;
import org.tensorflow.lite.support.image.TensorImage;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public class Retinaface {
    /**
     * Cache of instances keyed by the model argument of getInstance, guarded by the class lock
     * that getInstance and reset hold.
     */
    private static SparseArray<Retinaface> mapList = new SparseArray<>();
    /**
     * Holds the most recent result of getInstance; close sets it to null.
     */
    private static Retinaface retinaface;

    private static final String MODEL_FILE_RETINA = "f16_480_retinaface.tflite";
    private static final String MODEL_FILE_LIVE = "f16bestmodelimgv2.tflite";

    private final int imageSizeX;
    private final int imageSizeY;
    private final TensorBuffer outputProbabilityBuffer;

    private TensorImage inputImageBuffer;

    private Interpreter RecognizeInterpreter;
    private Interpreter LiveInterpreter;

    public Retinaface(Context activity, int model) throws IOException {
        Interpreter.Options opt = new Interpreter.Options();
        // Both interpreters share these options, four threads each.
        opt.setNumThreads(4);
        RecognizeInterpreter = new Interpreter(MtcnnUtil.loadModelFile(activity.getAssets(), MODEL_FILE_RETINA), opt);
        LiveInterpreter = new Interpreter(MtcnnUtil.loadModelFile(activity.getAssets(), MODEL_FILE_LIVE), opt);

        // The input shape is read as batch, height, width, so index 1 gives the height and index 2
        // the width.
        int[] imageShape = RecognizeInterpreter.getInputTensor(0).shape();
        imageSizeY = imageShape[1];
        imageSizeX = imageShape[2];
        DataType imageDataType = RecognizeInterpreter.getInputTensor(0).dataType();
        // The output buffer is sized from the tensor named Identity and is reused on every
        // detection run.
        int probIndex = RecognizeInterpreter.getOutputIndex("Identity");
        int[] probabilityShape = RecognizeInterpreter.getOutputTensor(probIndex).shape();
        DataType probabilityDataType = RecognizeInterpreter.getOutputTensor(0).dataType();

        inputImageBuffer = new TensorImage(imageDataType);
        outputProbabilityBuffer = TensorBuffer.createFixedSize(probabilityShape, probabilityDataType);
    }

    /**
     * Only the entries under keys 1 and 2 are closed; the map is then cleared so later getInstance
     * calls load fresh interpreters.
     */
    public static synchronized void reset() {
        Retinaface face1 = mapList.get(1);
        Retinaface face2 = mapList.get(2);
        if (face1 != null) {
            face1.close();
        }
        if (face2 != null) {
            face2.close();
        }

        mapList.clear();
    }

    /**
     * Returns the cached instance for the key, building it on first use; if a model file fails to
     * load it logs, caches nothing and returns null, so the next call tries again and callers must
     * handle null.
     */
    public static synchronized Retinaface getInstance(Context activity, int model) {
        retinaface = mapList.get(model);

        if (retinaface == null) { // 已产生过对象时，不在产生
            synchronized (Retinaface.class) { // 对象不存在时，再去判断是否有对象存在
                if (retinaface == null) {
                    try {
                        retinaface = new Retinaface(activity, model);
                        mapList.put(model, retinaface);// 产生新对象，并放入列表中
                    } catch (IOException e) {
                        retinaface = null;
                        e.printStackTrace();
                        LogUtil.error("Retinaface", "new Retinaface失败~");
                    }
                }
            }
        }
        return retinaface;
    }

    /**
     * Only IllegalArgumentException becomes an empty result; other exceptions from detection reach
     * the caller.
     */
    public Vector<Box> detectFaces(Bitmap bitmap, int size) {
        Vector<Box> boxes;
        try {
            boxes = retinaNet(bitmap, size);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            boxes = new Vector<>();
        }
        return boxes;
    }

    private void square_limit(Vector<Box> boxes, int a, int b) {
        for (int i = 0; i < boxes.size(); i++) {
            boxes.get(i).toSquareShape();
            boxes.get(i).limitSquare(a, b);
        }
    }

    private Vector<Box> retinaNet(Bitmap bitmap, int size) {
        int a = bitmap.getWidth();
        int b = bitmap.getHeight();
        LogHelper.e("--pre--w:" + a + " h:" + b);
        // The longer side drives the scale. For a 640x480 bitmap, maxSide = 640, aRatio = 1.0, bRatio
        // = 0.75, and the resize factor 480/640 = 0.75 brings the longer side to 480.
        int maxSide = Math.max(a, b);

        float aRatio = 1.0f * a / maxSide;
        float bRatio = 1.0f * b / maxSide;

        // the detection model always runs at 480x480
        bitmap = MtcnnUtil.bitmapResize(bitmap, (1.0f * 480) / maxSide);

        LogHelper.e("--after--w:" + bitmap.getWidth() + " h:" + bitmap.getHeight());

        float[][] dets = retinaForward(bitmap, 480);

        Vector<Box> boxes = new Vector<>();
        // Boxes are decoded against a maxSide x maxSide square, not the original width and height.
        generateBoxes(maxSide, maxSide, dets, boxes);
        nms(boxes, iou_th, "Union");
        // With size 480 every box that survived suppression is returned; any other size returns at
        // most one box, picked by the ratio-weighted score in updateBoxes.
        if (size == 480) {
            return generateBox(updateBoxes(boxes), maxSide, maxSide);
        } else {
            return generateBox(updateBoxes(boxes, aRatio, bRatio), maxSide, maxSide);
        }
    }

    private Vector<Box> generateBox(Vector<Box> boxes, int width, int height) {
        Vector<Box> boxN = new Vector<>();
        for (int i = 0; i < boxes.size(); i++) {
            Box box = boxes.get(i);
            // transform changes each Box in place, so the returned vector holds the same objects
            // as the input.
            box.transform(width, height);
            boxN.addElement(box);
        }
        return boxN;
    }

    public float liveForward(Bitmap bitmap) {

        // The output holds two scores for the single image; only the second one is returned.
        float[][] outputScores = new float[1][2];
        float[][][][] trainImages = new float[1][][][];
        trainImages[0] = MtcnnUtil.getImgBytes(bitmap);

        LogHelper.e("[1," + trainImages[0].length + "," + trainImages[0][0].length + "," + trainImages[0][0][0].length + "]");
        //开始推断，trainImages就是制作好的输入数据，outputScores就是输出数据
        Map<Integer, Object> outputMap = new HashMap<>();
        // Output is routed by the index of the tensor named Identity rather than by position.
        int probIndex = LiveInterpreter.getOutputIndex("Identity");
        outputMap.put(probIndex, outputScores);

        long startTime = System.currentTimeMillis();
        LiveInterpreter.runForMultipleInputsOutputs(new Object[]{trainImages}, outputMap);
        LogHelper.e("活体推理时间：" + (System.currentTimeMillis() - startTime) + "ms");
        return outputScores[0][1];
    }

    /**
     * Overlap ratio at or above which nms marks the lower-scored box as deleted.
     */
    float iou_th = 0.3f;
    /**
     * Minimum score, inclusive, for a decoded row to become a candidate box.
     */
    float score_th = 0.5f;

    private float[][] retinaForward(Bitmap bitmap, int size) {
        // MtcnnUtil.newBitmap receives size for both sides, so the detector gets a square input;
        // the shared inputImageBuffer is overwritten on every call, so calls on one instance must
        // not overlap.
        inputImageBuffer = loadImage(MtcnnUtil.newBitmap(bitmap, size, size), 90);

        long startTime = SystemClock.uptimeMillis();

        // The output buffer is rewound before each run so the interpreter writes from its start.
        RecognizeInterpreter.run(inputImageBuffer.getBuffer(), outputProbabilityBuffer.getBuffer().rewind());
        LogHelper.e("人脸检测推理时间：" + (SystemClock.uptimeMillis() - startTime) + "ms");

        // The flat output is split row-major into 9450 rows of 16 floats, so it must hold at least
        // 151200 values; row i takes elements 16*i through 16*i+15.
        float dets[][] = new float[9450][16];
        float[] some = outputProbabilityBuffer.getFloatArray();
        int K = 0;
        for (int i = 0; i < dets.length; ++i) {
            for (int j = 0; j < 16; ++j)
                dets[i][j] = some[K++];
        }
        return dets;
    }

    private int generateBoxes(int w, int h, float[][] dets, Vector<Box> boxes) {
        for (float[] det : dets) {
            // Box decodes the row against w x h; only its score is checked here.
            Box box = new Box(det, w, h);
            if (box.score >= score_th) {
                boxes.addElement(box);
            }
        }
        // The result is always 0 and the caller ignores it.
        return 0;
    }

    /**
     * Greedy suppression in list order: each surviving box is compared with every later surviving
     * box, and of a pair whose overlap reaches threshold the lower score is marked deleted, the
     * earlier box losing on a tie. Boxes are flagged, not removed, so later steps must skip
     * deleted ones.
     */
    private void nms(Vector<Box> boxes, float threshold, String method) {
        for (int i = 0; i < boxes.size(); i++) {
            Box box = boxes.get(i);
            if (!box.deleted) {
                for (int j = i + 1; j < boxes.size(); j++) {
                    Box box2 = boxes.get(j);
                    if (!box2.deleted) {
                        float x1 = Math.max(box.box_[0], box2.box_[0]);
                        float y1 = Math.max(box.box_[1], box2.box_[1]);
                        float x2 = Math.min(box.box_[2], box2.box_[2]);
                        float y2 = Math.min(box.box_[3], box2.box_[3]);
                        // Disjoint boxes are skipped; boxes touching along an edge reach the ratio
                        // step with zero intersection.
                        if (x2 < x1 || y2 < y1) continue;
                        float areaIoU = (x2 - x1) * (y2 - y1);
                        float iou = 0f;
                        // Example for Union: two 10 x 10 boxes offset by 5 on both axes intersect
                        // in 25, the union is 100 + 100 - 25 = 175, the ratio is about 0.14, below
                        // 0.3, so both stay. A method other than Union or Min leaves iou at 0 and
                        // suppresses nothing.
                        if (method.equals("Union"))
                            iou = 1.0f * areaIoU / (box.area_() + box2.area_() - areaIoU);
                        else if (method.equals("Min")) {
                            iou = 1.0f * areaIoU / (Math.min(box.area_(), box2.area_()));
                        }
                        if (iou >= threshold) { //删除prob小的那个框
                            if (box.score > box2.score)
                                box2.deleted = true;
                            else {
                                box.deleted = true;
                                // a deleted box suppresses no others
                                break;
                            }
                        } else {
                            LogHelper.e("iou: " + iou);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns at most one box, the non-deleted one with the largest weighted area, the first found
     * winning ties; an empty or all-deleted input, or one whose weights are all zero, gives an
     * empty vector.
     */
    public static Vector<Box> updateBoxes(Vector<Box> boxes, float _xratio, float _yratio) {
        Vector<Box> boxesNew = new Vector<>();
        double maxNum = 0.0;
        Box maxBox = null;

        for (int i = 0; i < boxes.size(); i++) {
            Box box = boxes.get(i);
            if (!box.deleted) {
                double num = 1.0 * Math.abs(box.width_() / _xratio) * Math.abs(box.height_() / _yratio);
                // Example with ratios 1.0 and 0.75 and a box 0.4 wide and 0.3 high: area term 0.4
                // x 0.4 = 0.16, exponent |0.5 - 0.2| = 0.3, weight 0.5^0.3 ≈ 0.81, result ≈ 0.13.
                // The weight peaks at 1 when the scaled width is 1.
                num = num * Math.pow(0.5, Math.abs(0.5 - 1.0 * box.width_() / _xratio * 0.5));
                if (num > maxNum) {
                    maxBox = box;
                    maxNum = num;
                }
            }
        }
        if (null != maxBox) boxesNew.addElement(maxBox);
        return boxesNew;
    }

    /**
     * Keeps every box not flagged by nms, in order.
     */
    public static Vector<Box> updateBoxes(Vector<Box> boxes) {
        Vector<Box> boxesNew = new Vector<>();

        for (int i = 0; i < boxes.size(); i++) {
            Box box = boxes.get(i);
            if (!box.deleted)
                boxesNew.addElement(box);
        }

        return boxesNew;
    }

    public int getImageSizeX() {
        return imageSizeX;
    }

    public int getImageSizeY() {
        return imageSizeY;
    }

    /**
     * The bitmap is loaded into the shared buffer, and a processor with no operators added hands
     * it on.
     */
    private TensorImage loadImage(Bitmap bitmap, int sensorOrientation) {
        inputImageBuffer.load(bitmap);

        int cropSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int numRotation = sensorOrientation / 90;
        ImageProcessor imageProcessor =
                new ImageProcessor.Builder().build();

        return imageProcessor.process(inputImageBuffer);
    }


    /**
     * Closes both interpreters, after which this instance must not be used, and clears the shared
     * static reference.
     */
    private void close() {
        if (RecognizeInterpreter != null) {
            RecognizeInterpreter.close();
        }

        if (LiveInterpreter != null) {
            LiveInterpreter.close();
        }

        retinaface = null;
    }
}
