package com.ixvelin.lwglbase.model.mtcnn;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.ixvelin.lwglbase.util.ConfigUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Model loading and the picture work around the face networks.
 */
public class MtcnnUtil {

    /**
     * A downloaded model from the model folder; IOException when it is not there.
     */
    public static ByteBuffer loadModelFile(Context context, String modelFile) throws IOException {
        try (InputStream in = new FileInputStream(ConfigUtil.getModelDir(context) + modelFile)) {
            return toBuffer(in);
        }
    }

    /**
     * A model shipped in the app's assets.
     */
    public static ByteBuffer loadModelFile(AssetManager assets, String modelFile) throws IOException {
        try (InputStream in = assets.open(modelFile)) {
            return toBuffer(in);
        }
    }

    private static ByteBuffer toBuffer(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length).order(ByteOrder.nativeOrder());
        buffer.put(bytes).rewind();
        return buffer;
    }

    /**
     * The picture as [row][column][r, g, b], each value scaled to about -1..1.
     */
    public static float[][][] imageData(Bitmap bitmap) {
        return pixels(bitmap, 127.5f, 128f);
    }

    /**
     * The picture as [row][column][r, g, b], each value scaled to 0..1.
     */
    public static float[][][] getImgBytes(Bitmap bitmap) {
        return pixels(bitmap, 0f, 255f);
    }

    private static float[][][] pixels(Bitmap bitmap, float mean, float std) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        float[][][] data = new float[h][w][3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int color = argb[y * w + x];
                data[y][x][0] = (Color.red(color) - mean) / std;
                data[y][x][1] = (Color.green(color) - mean) / std;
                data[y][x][2] = (Color.blue(color) - mean) / std;
            }
        }
        return data;
    }

    public static Bitmap bitmapResize(Bitmap bitmap, float scale) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * The picture at the top left of a black w x h picture.
     */
    public static Bitmap newBitmap(Bitmap bitmap, int w, int h) {
        Bitmap framed = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(framed);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return framed;
    }

    /**
     * The part of the picture inside rect; the part of rect outside the picture is left out.
     */
    public static Bitmap crop(Bitmap bitmap, Rect rect) {
        Rect inside = new Rect(rect);
        if (!inside.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            inside.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        return Bitmap.createBitmap(bitmap, inside.left, inside.top, inside.width(), inside.height());
    }

    /**
     * Scales each row to unit length; epsilon keeps an all-zero row from dividing by zero.
     */
    public static void l2Normalize(float[][] embeddings, double epsilon) {
        for (float[] row : embeddings) {
            double squareSum = 0;
            for (float value : row) {
                squareSum += value * value;
            }
            float norm = (float) Math.sqrt(Math.max(squareSum, epsilon));
            for (int i = 0; i < row.length; i++) {
                row[i] /= norm;
            }
        }
    }
}
