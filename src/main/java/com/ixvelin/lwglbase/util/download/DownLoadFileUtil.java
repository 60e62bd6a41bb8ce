/*
 * Turns a photo into face feature vectors. It decodes the photo from a base64 string or from
 * Sample.jpg on external storage, and finds faces with the Retinaface detector. Each face is
 * aligned by its landmarks, cropped, passed through MobileFaceNet and L2-normalised. The two
 * feature methods load the shared model instances into the static fields before any detection, so
 * both must receive an Activity. The class also converts bitmaps to JPEG data-URI strings and
 * writes images or raw bytes under the app cache path.
 */
package com.ixvelin.lwglbase.util.download;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.ixvelin.lwglbase.model.PersonFeature;
import com.ixvelin.lwglbase.model.mtcnn.Align;
import com.ixvelin.lwglbase.model.mtcnn.Box;
import com.ixvelin.lwglbase.model.mtcnn.MobileFaceNet;
import com.ixvelin.lwglbase.model.mtcnn.MtcnnUtil;
import com.ixvelin.lwglbase.model.mtcnn.Retinaface;
import com.ixvelin.lwglbase.util.ConfigUtil;
import com.ixvelin.lwglbase.util.FileUtils;
import com.ixvelin.lwglbase.util.LogUtil;
import com.quanetia.id3xx.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

/**
 * Face feature helpers. The detector and feature model are the shared instances, created on
 * first use from whichever Activity is passed in.
 */
public class DownLoadFileUtil {

    /**
     * Tag for the timing log lines, each of which reads elapsed milliseconds, a semicolon, then
     * the number of faces found.
     */
    private static final String TAG = "人脸注册";
    /**
     * Taken with mobileFaceNet from the shared instances on each call, so that after a model
     * update resets them the new models are used.
     */
    private static Retinaface retinaface;
    private static MobileFaceNet mobileFaceNet;
    private static ExecutorService singleExecutor;


    /**
     * Sums only row 0, and the scale is 1/1 = 1. The result is a new 1x512 array holding a copy of
     * the first 512 values of row 0. Row 0 must have at least 512 entries.
     */
    private static float[][] getAvgFeature(float[][] currentFeatureList) {
        float[] avg = new float[512];
        float scale = 1.0f / 1;
        float[] feature_sum = new float[512];
        for (int i = 0; i < 512; i++) {
            feature_sum[i] += currentFeatureList[0][i];
        }
        for (int i = 0; i < 512; i++) {
            avg[i] = feature_sum[i] * scale;
        }
        float[][] retAvg = new float[1][512];
        retAvg[0] = avg;
        return retAvg;
    }

    private static Bitmap convertBitmap(Bitmap bitmapOrigin) {
        if (bitmapOrigin  == null) {
            return null;
        }
        byte[] jpeg_data = getPreviewFace(bitmapOrigin);
        if (jpeg_data == null) {
            return null;
        } else {
            try {
                Bitmap bmp = BitmapFactory.decodeByteArray(jpeg_data, 0, jpeg_data.length);
                return bmp;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * 从外部存储根目录读取测试图片并提取人脸特征
     */
    public static float[][] testGetFeature(Activity activity) {
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String fileFullPath = rootPath + "/Sample.jpg";
        Bitmap bitmapOrigin = BitmapFactory.decodeFile(fileFullPath);
        if (bitmapOrigin == null) {
            return null;
        }
        // The models are fetched only after the file decodes, so a missing or unreadable
        // Sample.jpg returns null without loading them.
        retinaface = Retinaface.getInstance(activity, 2);
        mobileFaceNet = MobileFaceNet.getInstance(activity);
        long lastTime = System.currentTimeMillis();
        Vector<Box> boxes = retinaface.detectFaces(bitmapOrigin, 480);
        if (boxes != null && boxes.size()!= 0) {
            //只要第一张人脸
            Box box = boxes.get(0);
            Rect boundingBox;
            // limitSquare receives the image size before transform2Rect builds the crop rectangle
            // with the configured face margin.
            box.limitSquare(bitmapOrigin.getWidth(), bitmapOrigin.getHeight());
            boundingBox = box.transform2Rect(ConfigUtil.faceMargin);
            //关键点对齐
            Bitmap alignBitmap = Align.warpAffine(bitmapOrigin, box.landmark);
            //裁剪
            alignBitmap = MtcnnUtil.crop(alignBitmap, boundingBox);
            //获取人脸特征值
            float[][] currentFeatureList = mobileFaceNet.getImageFeature(alignBitmap);
            float[][] featureAvg = getAvgFeature(currentFeatureList);
            // Normalises the copied row in place; the 1e-10 is passed to MtcnnUtil together with
            // the array.
            MtcnnUtil.l2Normalize(featureAvg, 1e-10);
            // The elapsed time covers detection, alignment, cropping and feature extraction for
            // the single face used.
            long spend = System.currentTimeMillis() - lastTime;
            LogUtil.info(TAG, spend + ";" + boxes.size());
            return featureAvg;
        } else {
            return null;
        }
    }

    //获取人脸特征信息
    public static ArrayList<PersonFeature> getPersonFeature(Activity activity, String base64Image) {
        // base64Image must be non-null, because base64ToBitmap calls contains on it directly.
        Bitmap bitmapOrigin = base64ToBitmap(base64Image);
        if (bitmapOrigin == null) {
            return null;
        }
        // Integer division gives the size in KB. A 640x480 ARGB_8888 bitmap has 1,228,800 bytes
        // and logs as 1200Kb.
        LogUtil.error("bitmapOrigin的大小", bitmapOrigin.getByteCount() / 1024 + "Kb--base64长度" + base64Image.length() + "==wh--" + bitmapOrigin.getWidth() + "-" + bitmapOrigin.getHeight());
        retinaface = Retinaface.getInstance(activity, 2);
        mobileFaceNet = MobileFaceNet.getInstance(activity);
        long lastTime = System.currentTimeMillis();
        // Liveness is scored once on a 224x224 copy of the whole image, not per face, so every
        // face in the photo shares one score.
        Bitmap canvasBitmap = Bitmap.createScaledBitmap(bitmapOrigin, 224, 224, true);
        float liveScore = retinaface.liveForward(canvasBitmap);
        LogHelper.e("活体概率: " + liveScore);
        Vector<Box> boxes = retinaface.detectFaces(bitmapOrigin, 480);
        LogUtil.error("boxes的大小--", boxes.size() + "");
        if (boxes != null && boxes.size()!= 0) {
            ArrayList<PersonFeature> list = new ArrayList<>();
            for (Box box : boxes) {
                Rect boundingBox;
                box.limitSquare(bitmapOrigin.getWidth(), bitmapOrigin.getHeight());
                boundingBox = box.transform2Rect(ConfigUtil.faceMargin);
                //关键点对齐
                Bitmap alignBitmap = Align.warpAffine(bitmapOrigin, box.landmark);
                //裁剪
                alignBitmap = MtcnnUtil.crop(alignBitmap, boundingBox);
                //获取人脸特征值
                float[][] currentFeatureList = mobileFaceNet.getImageFeature(alignBitmap);
                // Each face's feature array is normalised in place before it is stored.
                MtcnnUtil.l2Normalize(currentFeatureList, 1e-10);
                // lastTime is set once before the loop, so each log line shows the time elapsed
                // since the start, including the faces before it.
                long spend = System.currentTimeMillis() - lastTime;
                LogUtil.info(TAG, spend + ";" + boxes.size());

                PersonFeature personFeature = new PersonFeature();
                personFeature.setFeatures(currentFeatureList);
                // The stored picture is the aligned and cropped face, encoded as a JPEG data URI.
                personFeature.setBase64Pic(bitmapToBase64(alignBitmap));

                // Only a score strictly above passLiveRate gives 1. With a rate of 0.8, a score of
                // 0.8 gives 2 and 0.81 gives 1.
                personFeature.setLiveDetection(liveScore > ConfigUtil.passLiveRate ? 1 : 2);
                list.add(personFeature);
            }

            return list;
        } else {
            // No faces yields null rather than an empty list.
            return null;
        }
    }

    /**
     * Accepts either bare base64 or a data URI. A string with exactly one comma, such as
     * "data:image/jpeg;base64,AAAA", keeps only the part after the comma. A string with two or
     * more commas is decoded unchanged.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        if(base64Data.contains(",")) {
            String[] base64Arr = base64Data.split(",");
            if(base64Arr.length == 2) {
                base64Data = base64Arr[1];
            }
        }
        // Android's Base64.decode throws IllegalArgumentException on malformed input, and that
        // exception propagates to the caller.
        byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not a decodable image, which callers treat
        // as no image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * bitmap转base64
     *
     * @param bitmap bitmap对象
     * @return base64字符串
     */
    public static String bitmapToBase64(Bitmap bitmap) {

        // A null bitmap returns null. The output carries the data-URI prefix that base64ToBitmap
        // strips, so the two round-trip.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                //将bitmap的数据进行Base64编码，flags传0
                byte[] bytes = baos.toByteArray();
                // DEFAULT flags wrap the encoded text with a newline every 76 characters.
                String base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
                result = "data:image/jpeg;base64," + base64;
                baos.flush();
                baos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    private static byte[] getPreviewFace(Bitmap bitmap) {
        byte[] buffer = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            buffer = baos.toByteArray();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }


    /**
     * Writes a PNG under the cache path plus pathFile. The two are joined as plain strings, so any
     * separator between them must come from one of them. Returns false when the file cannot be
     * opened or written.
     */
    public static boolean saveImg(Context context, Bitmap bm, String pathFile, String imageName) {
        try {
            String uri = FileUtils.getCachePath(context) + pathFile;
            File path = new File(uri);
            //用于判断文件路径是否存在
            if (!path.exists()) {
                // The result of mkdirs is not checked. If the directory cannot be made, opening
                // the file fails and the method returns false.
                path.mkdirs();
            }
            Log.i("SaveImg", "file uri==>" + uri);
            //文件的添加路径
            File myCaptureFile = new File(uri, imageName);
            try (FileOutputStream bos = new FileOutputStream(myCaptureFile)) {
                //将图片压缩到流中
                bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
            }
            return true;//保存成功
        } catch (IOException e) {
            e.printStackTrace();
            return false;//保存失败
        }
    }

    /**
     * Writes the bytes as given, without re-encoding. Only failure to open the file returns false.
     * A failed write is printed, and the method still returns true.
     */
    public static boolean saveImg(Context context, byte[] bm, String pathFile, String imageName) {
        try {
            String uri = FileUtils.getCachePath(context) + pathFile;
            File path = new File(uri);
            //用于判断文件路径是否存在
            if (!path.exists()) {
                path.mkdirs();
            }
            Log.i("SaveImg", "file uri==>" + uri);
            //文件的添加路径
            File myCaptureFile = new File(uri, imageName);
            FileOutputStream bos = new FileOutputStream(myCaptureFile);
            try {
                bos.write(bm);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return true;//保存成功
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;//保存失败
        }
    }

}
