/*
 * Draws red ovals on a white 640 x 480 canvas and runs the detector and the feature extractor on
 * them, after each setUp has loaded the configuration and installed the model from a fresh local
 * server. The detector test compares box counts and coordinates; the other two go through the
 * download utility's feature call.
 */
package com.ixvelin.lwglbase.model.mtcnn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.ixvelin.lwglbase.Host;
import com.ixvelin.lwglbase.model.PersonFeature;
import com.ixvelin.lwglbase.util.ConfigUtil;
import com.ixvelin.lwglbase.util.download.DownLoadFileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.dcloud.PandoraEntry;
import labour.LabourServer;

import java.util.List;
import java.util.Vector;

/**
 * The face engine's rules: suppression of overlapping candidates, the single-face selection,
 * boxes kept inside the picture and unit-length features.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceEngineTest {
    private LabourServer server;
    private PandoraEntry entry;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        entry = Host.start(true);
        ConfigUtil.initConfig(entry, Host.initData(server));
        Host.installModel(server, entry);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Spreads the ovals evenly across the width: oval i is centred at 640 * (i + 1) / (n + 1) on
     * row 240 and is 1.3 times as tall as it is wide. For a single size of 150 it spans x 245 to
     * 395 and y 142.5 to 337.5, the values the box test expects.
     */
    private static Bitmap faces(float... sizes) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Host.RED);
        for (int i = 0; i < sizes.length; i++) {
            float cx = 640f * (i + 1) / (sizes.length + 1);
            canvas.drawOval(cx - sizes[i] / 2, 240 - sizes[i] * 0.65f, cx + sizes[i] / 2, 240 + sizes[i] * 0.65f, paint);
        }
        return bitmap;
    }

    @Test
    public void overlappingCandidatesOfOneFaceLeaveOneBox() {
        Retinaface retinaface = Retinaface.getInstance(entry, 2);
        Vector<Box> boxes = retinaface.detectFaces(faces(150), 480);
        assertEquals(1, boxes.size());
        Box box = boxes.get(0);
        // the box holds the oval, in the picture's pixels
        assertEquals(245, box.box_[0], 8);
        assertEquals(143, box.box_[1], 8);
        assertEquals(395, box.box_[2], 8);
        assertEquals(337, box.box_[3], 8);

        // With 480 as the second argument both ovals are kept; for sizes 100 and 160 their centres
        // fall near x 213 and 427.
        assertEquals(2, retinaface.detectFaces(faces(100, 160), 480).size());
        // any other size keeps only the best face, the larger one
        Vector<Box> best = retinaface.detectFaces(faces(100, 160), 240);
        assertEquals(1, best.size());
        // Wider than 140 can only be the 160 oval, not the 100 one.
        assertTrue(best.get(0).width_() > 140);
    }

    @Test
    public void aFaceCutByTheEdgeIsCroppedInsideThePicture() {
        // Keeps columns 200 to 639 of the one-oval picture, so the oval sits at x 45 to 195 of a
        // 440 x 480 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(faces(150), 200, 0, 440, 480);
        // faceMargin is a static setting the other tests share, so it is put back to 0 straight
        // after the call.
        ConfigUtil.faceMargin = 30;
        List<PersonFeature> features = DownLoadFileUtil.getPersonFeature(entry, Host.base64(bitmap));
        ConfigUtil.faceMargin = 0;
        Bitmap face = DownLoadFileUtil.base64ToBitmap(features.get(0).getBase64Pic());
        // The crop, margin included, must fit within the 440 x 480 source.
        assertTrue(face.getWidth() <= 440 && face.getHeight() <= 480);
    }

    @Test
    public void featuresHaveUnitLength() {
        // Takes the first feature vector of the first result found in a blue photo.
        float[] feature = DownLoadFileUtil.getPersonFeature(entry, Host.base64(Host.photo(Host.BLUE))).get(0).getFeatures()[0];
        double length = 0;
        for (float value : feature) {
            length += value * value;
        }
        assertEquals(512, feature.length);
        // The Euclidean norm must be 1 within 1e-4, so the 512 values have been normalised.
        assertEquals(1, Math.sqrt(length), 1e-4);
    }
}
