package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the TensorFlow Lite runtime, whose native library runs on Android devices only;
 * the real models are not to be had either. The model file's first word says which network it
 * stands for, and the stand-in computes that network's outputs from the input pixels:
 * <ul>
 * <li>"retinaface": input [1,480,480,3] UINT8 RGB; output [1,9450,16] rows of left, top, right,
 * bottom, five landmarks (x, y) as fractions of the input, then background and face scores. The
 * background is the picture's commonest colour; each separate shape of other colours that is
 * roughly round gets a row scored 0.99, and a second, 10% larger row scored 0.9, as the anchors of
 * a real detector would; the other rows are all 0.</li>
 * <li>"liveness": input [1,224,224,3] FLOAT32 0..1; output [1,2], the second value the live score:
 * the picture's brightness contrast (standard deviation of the luma over 0.25, at most 1), so a
 * flat, washed-out copy of a face scores low.</li>
 * <li>"embedding": input [1,112,112,3] FLOAT32 about -1..1; output [1,512]: random Fourier
 * features of the face's 8 x 8 colour grid, whose directions lie close for alike faces and far
 * apart for faces of other colours and shapes.</li>
 * </ul>
 */
public final class Interpreter implements AutoCloseable {
    private static final int SIZE = 480;
    private static final int ROWS = 9450;
    private static final int CELL = 4;
    private static final int GRID = 8;
    private static final int FEATURES = 512;
    private static final double GAMMA = 0.6;
    private static final float[][] PROJECTION = new float[FEATURES][GRID * GRID * 3];
    private static final float[] PHASE = new float[FEATURES];

    static {
        Random random = new Random(512);
        for (int i = 0; i < FEATURES; i++) {
            for (int j = 0; j < PROJECTION[i].length; j++) {
                PROJECTION[i][j] = (float) (random.nextGaussian() * GAMMA);
            }
            PHASE[i] = (float) (random.nextDouble() * 2 * Math.PI);
        }
    }

    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }
    }

    /**
     * A tensor's shape and type.
     */
    public static final class TensorInfo {
        private final int[] shape;
        private final DataType dataType;

        TensorInfo(DataType dataType, int... shape) {
            this.shape = shape;
            this.dataType = dataType;
        }

        public int[] shape() {
            return shape.clone();
        }

        public DataType dataType() {
            return dataType;
        }
    }

    private final String kind;
    private boolean closed;

    public Interpreter(ByteBuffer model, Options options) {
        byte[] head = new byte[Math.min(model.remaining(), 32)];
        model.duplicate().get(head);
        kind = new String(head, StandardCharsets.US_ASCII).trim().split("\\s+")[0];
        if (!kind.equals("retinaface") && !kind.equals("liveness") && !kind.equals("embedding")) {
            throw new IllegalArgumentException("Not a model: " + kind);
        }
    }

    public TensorInfo getInputTensor(int index) {
        switch (kind) {
            case "retinaface":
                return new TensorInfo(DataType.UINT8, 1, SIZE, SIZE, 3);
            case "liveness":
                return new TensorInfo(DataType.FLOAT32, 1, 224, 224, 3);
            default:
                return new TensorInfo(DataType.FLOAT32, 1, 112, 112, 3);
        }
    }

    public TensorInfo getOutputTensor(int index) {
        switch (kind) {
            case "retinaface":
                return new TensorInfo(DataType.FLOAT32, 1, ROWS, 16);
            case "liveness":
                return new TensorInfo(DataType.FLOAT32, 1, 2);
            default:
                return new TensorInfo(DataType.FLOAT32, 1, FEATURES);
        }
    }

    public int getOutputIndex(String opName) {
        return 0;
    }

    public void run(Object input, Object output) {
        runForMultipleInputsOutputs(new Object[]{input}, Collections.singletonMap(0, output));
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (closed) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
        switch (kind) {
            case "retinaface":
                detect((ByteBuffer) inputs[0], (ByteBuffer) outputs.get(0));
                break;
            case "liveness":
                float live = liveScore(((float[][][][]) inputs[0])[0]);
                float[] scores = ((float[][]) outputs.get(0))[0];
                scores[0] = 1 - live;
                scores[1] = live;
                break;
            default:
                embed(((float[][][][]) inputs[0])[0], ((float[][]) outputs.get(0))[0]);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    private static void detect(ByteBuffer input, ByteBuffer output) {
        int cells = SIZE / CELL;
        int[] rgb = new int[SIZE * SIZE];
        int[] counts = new int[4096];
        for (int i = 0; i < rgb.length; i++) {
            int r = input.get(i * 3) & 0xFF, g = input.get(i * 3 + 1) & 0xFF, b = input.get(i * 3 + 2) & 0xFF;
            rgb[i] = (r << 16) | (g << 8) | b;
            counts[(r >> 4) << 8 | (g >> 4) << 4 | (b >> 4)]++;
        }
        int mode = 0;
        for (int i = 1; i < counts.length; i++) {
            if (counts[i] > counts[mode]) {
                mode = i;
            }
        }
        long[] background = new long[3];
        for (int color : rgb) {
            if (((color >> 20 & 0xF) << 8 | (color >> 12 & 0xF) << 4 | (color >> 4 & 0xF)) == mode) {
                background[0] += color >> 16 & 0xFF;
                background[1] += color >> 8 & 0xFF;
                background[2] += color & 0xFF;
            }
        }
        boolean[] foreground = new boolean[cells * cells];
        for (int cy = 0; cy < cells; cy++) {
            for (int cx = 0; cx < cells; cx++) {
                int difference = 0;
                for (int channel = 0; channel < 3; channel++) {
                    int sum = 0;
                    for (int y = cy * CELL; y < cy * CELL + CELL; y++) {
                        for (int x = cx * CELL; x < cx * CELL + CELL; x++) {
                            sum += rgb[y * SIZE + x] >> (16 - channel * 8) & 0xFF;
                        }
                    }
                    difference = Math.max(difference, (int) Math.abs(sum / (CELL * CELL) - background[channel] / counts[mode]));
                }
                foreground[cy * cells + cx] = difference > 24;
            }
        }
        List<float[]> rows = new ArrayList<>();
        boolean[] seen = new boolean[foreground.length];
        for (int start = 0; start < foreground.length; start++) {
            if (!foreground[start] || seen[start]) {
                continue;
            }
            int left = cells, top = cells, right = -1, bottom = -1, count = 0;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(start);
            seen[start] = true;
            while (!queue.isEmpty()) {
                int cell = queue.poll();
                int x = cell % cells, y = cell / cells;
                count++;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
                int[] neighbours = {x > 0 ? cell - 1 : -1, x < cells - 1 ? cell + 1 : -1,
                        y > 0 ? cell - cells : -1, y < cells - 1 ? cell + cells : -1};
                for (int next : neighbours) {
                    if (next >= 0 && foreground[next] && !seen[next]) {
                        seen[next] = true;
                        queue.add(next);
                    }
                }
            }
            float w = right - left + 1, h = bottom - top + 1, fill = count / (w * h);
            if (count >= 9 && w / h >= 0.5f && w / h <= 2f && fill >= 0.5f && fill <= 0.95f) {
                float[] box = {left * CELL, top * CELL, (right + 1) * CELL, (bottom + 1) * CELL};
                rows.add(row(box, 0, 0.99f));
                rows.add(row(box, 0.1f, 0.9f));
            }
        }
        for (int i = 0; i < ROWS * 16; i++) {
            output.putFloat(i * 4, 0f);
        }
        for (int i = 0; i < Math.min(rows.size(), ROWS); i++) {
            for (int j = 0; j < 16; j++) {
                output.putFloat((i * 16 + j) * 4, rows.get(i)[j]);
            }
        }
    }

    /**
     * A detection row for the box grown by the given share on each side; the landmarks sit where
     * eyes, nose and mouth corners sit in an upright face.
     */
    private static float[] row(float[] box, float grow, float score) {
        float w = box[2] - box[0], h = box[3] - box[1];
        float left = box[0] - w * grow, top = box[1] - h * grow;
        w *= 1 + 2 * grow;
        h *= 1 + 2 * grow;
        float[] marks = {0.3f, 0.4f, 0.7f, 0.4f, 0.5f, 0.58f, 0.35f, 0.75f, 0.65f, 0.75f};
        float[] row = new float[16];
        row[0] = left / SIZE;
        row[1] = top / SIZE;
        row[2] = (left + w) / SIZE;
        row[3] = (top + h) / SIZE;
        for (int i = 0; i < 5; i++) {
            row[4 + 2 * i] = (left + marks[2 * i] * w) / SIZE;
            row[5 + 2 * i] = (top + marks[2 * i + 1] * h) / SIZE;
        }
        row[14] = 1 - score;
        row[15] = score;
        return row;
    }

    private static float liveScore(float[][][] image) {
        double sum = 0, squareSum = 0;
        int n = 0;
        for (float[][] row : image) {
            for (float[] pixel : row) {
                double luma = 0.299 * pixel[0] + 0.587 * pixel[1] + 0.114 * pixel[2];
                sum += luma;
                squareSum += luma * luma;
                n++;
            }
        }
        double mean = sum / n;
        double deviation = Math.sqrt(Math.max(squareSum / n - mean * mean, 0));
        return (float) Math.min(1, deviation / 0.25);
    }

    private static void embed(float[][][] face, float[] embedding) {
        int h = face.length, w = face[0].length;
        float[] grid = new float[GRID * GRID * 3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cell = (y * GRID / h) * GRID + x * GRID / w;
                for (int channel = 0; channel < 3; channel++) {
                    grid[cell * 3 + channel] += face[y][x][channel] * GRID * GRID / (w * h);
                }
            }
        }
        for (int i = 0; i < FEATURES; i++) {
            double dot = PHASE[i];
            for (int j = 0; j < grid.length; j++) {
                dot += PROJECTION[i][j] * grid[j];
            }
            embedding[i] = (float) Math.cos(dot);
        }
    }
}
