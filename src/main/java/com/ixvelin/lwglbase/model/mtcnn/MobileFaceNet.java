/*
 * Wraps a TensorFlow Lite model as one lazily created shared instance that turns a face bitmap
 * into a 1x512 float feature vector and compares two vectors by squared Euclidean distance.
 * getInstance loads the model once. getImageFeature scales the bitmap to 112x112, builds a
 * one-image batch through getImageDatasets and MtcnnUtil.imageData, and runs the model. reset
 * closes the interpreter and clears the instance, so the next getInstance loads the model again.
 */
package com.ixvelin.lwglbase.model.mtcnn;

import android.content.Context;
import android.graphics.Bitmap;

import com.ixvelin.lwglbase.util.LogUtil;

import java.io.IOException;

import org.tensorflow.lite.Interpreter;

/**
 * 功能描述：人脸特征获取，主要用于人员比对
 */
public class MobileFaceNet {

    /**
     * Null until the first successful getInstance, and null again after reset.
     */
    private static MobileFaceNet mobileFaceNet;
    //网络模型
    private static final String MODEL_FILE = "IResnet.tflite";
    //适配比对尺寸大小
    public static final int INPUT_IMAGE_SIZE = 112;

    public static float THRESHOLD = 1.1f;//人脸比对的阈值范围
    public static float THRESHOLD_FILTER = 0.80f;//移动过滤比对的阈值范围
    public static float THRESHOLD_SINGLE = 1.1f;//单人模式下识别阈值范围
    public static int MINI_FACESIZE = 60;//人脸比对的最小人脸尺寸

    private Interpreter interpreter;//TFLite解释器

    //重置
    public static void reset() {
        if (mobileFaceNet != null) {
            mobileFaceNet.close();
        }
    }

    //单例模式
    public static MobileFaceNet getInstance(Context context) {
        if (mobileFaceNet == null) {
            // The inner check stops two threads that both saw null from each loading the model.
            synchronized (MobileFaceNet.class) {
                if (mobileFaceNet == null) {
                    try {
                        mobileFaceNet = new MobileFaceNet(context);
                    } catch (IOException e) {
                        // On a load failure this call returns null and the next call tries the
                        // load again.
                        mobileFaceNet = null;
                        e.printStackTrace();
                        LogUtil.error("MobileFaceNet", "加载人脸识别失败~");
                    }
                }
            }
        }
        return mobileFaceNet;
    }

    //初始化TFLite-Interpreter
    private MobileFaceNet(Context context) throws IOException {
        Interpreter.Options tfliteOptions = new Interpreter.Options();
        tfliteOptions.setNumThreads(4);
        interpreter = new Interpreter(MtcnnUtil.loadModelFile(context, MODEL_FILE), tfliteOptions);
    }

    //获取图像的检测特征码
    public float[][] getImageFeature(Bitmap originalImg) {
        //将图片转换为人脸特征码
        Bitmap scaledFace = Bitmap.createScaledBitmap(originalImg, INPUT_IMAGE_SIZE, INPUT_IMAGE_SIZE, true);
        float[][][][] datasets = getImageDatasets(scaledFace);
        //设置输出
        float[][] embeddings = new float[1][512];
        long start = System.currentTimeMillis();
        interpreter.run(datasets, embeddings);
        LogUtil.info("获取特征码", "run:" + (System.currentTimeMillis() - start));
        // Frees the scaled copy made above before the embeddings are returned.
        scaledFace.recycle();
        return embeddings;
    }

    //计算两张人脸特征的欧氏距离平方，特征长度不足时返回100
    public float evaluate(float[][] embeddings1, float[][] embeddings2) {
        // Vectors shorter than 512 give 100, a large distance. Identical vectors give 0, and a
        // difference of 0.05 in every dimension gives 512 * 0.0025 = 1.28.
        if (embeddings1[0].length < 512 || embeddings2[0].length < 512) {
            return 100.0f;
        }
        float dim_distance = 0.0f;
        for (int i = 0; i < 512; i++) {
            dim_distance += Math.pow(embeddings1[0][i] - embeddings2[0][i], 2.0);
        }
        return dim_distance;
    }

    //计算两个特征前128维的欧氏距离平方，并换算为得分
    private float evaluate(float[][] embeddings) {
        float[] embeddings1 = embeddings[0];
        float[] embeddings2 = embeddings[1];
        float dim_distance = 0.0f;
        for (int i = 0; i < 128; i++) {
            dim_distance += Math.pow(embeddings1[i] - embeddings2[i], 2.0);
        }
        LogUtil.info("evaluate", "=============" + dim_distance);
        float error = 0;
        // The score adds 0.0025 for each step from 0.01 to 4.00 that lies above the distance. A
        // distance of 1.005 passes steps 101 to 400, so the score is 300 * 0.0025 = 0.75. A
        // distance of 0 scores 1.0, and 4 or more scores 0.
        for (int j = 1; j <= 400; j++) {
            float threshold = j * 0.01f;//当前阈值
            if (dim_distance < threshold) {
                error += 0.0025;
            }
        }
        return error;
    }

    private float[][][][] getTwoImageDatasets(Bitmap originalImg1, Bitmap originalImg2) {
        // These bitmaps are used at their given size, while the other helpers scale to 112x112
        // first.
        Bitmap bitmap_scale[] = {originalImg1, originalImg2};
        int[] ddims = {bitmap_scale.length, INPUT_IMAGE_SIZE, INPUT_IMAGE_SIZE, 3};
        float[][][][] datasets;
        datasets = new float[ddims[0]][ddims[1]][ddims[2]][ddims[3]];
        for (int i = 0; i < ddims[0]; i++) {
            datasets[i] = MtcnnUtil.imageData(bitmap_scale[i]);
        }
        return datasets;
    }

    public float[][][] getImageData(Bitmap originalImg) {
        Bitmap bitmapScale = Bitmap.createScaledBitmap(originalImg, INPUT_IMAGE_SIZE, INPUT_IMAGE_SIZE, true);
        return MtcnnUtil.imageData(bitmapScale);
    }

    public float[][][][] getImageDatasets(Bitmap originalImg) {
        int[] dims = {1, INPUT_IMAGE_SIZE, INPUT_IMAGE_SIZE, 3};
        float[][][][] datasets;
        datasets = new float[dims[0]][dims[1]][dims[2]][dims[3]];
        for (int i = 0; i < dims[0]; i++) {
            // The row from MtcnnUtil replaces the zero-filled row allocated above.
            float[][][] imageData = MtcnnUtil.imageData(originalImg);
            datasets[i] = imageData;
        }
        return datasets;
    }

    //释放TFlite Interpreter
    private void close() {
        if (interpreter != null) {
            interpreter.close();
        }
        // Clearing the shared field makes the next getInstance build a fresh interpreter.
        mobileFaceNet = null;
    }
}
