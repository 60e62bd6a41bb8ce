/*
 * Tests the face search screen that setScanCallback starts, after the module is initialised, the
 * model installed and 张三 enrolled and synced. Each test builds ScanActivity from the entry's next
 * started intent, waits for its camera and feeds frames through Host. A match sends the person id
 * to the scan callback and finishes the screen; other frames update the person list's last row and
 * the face boxes. Further tests cover switching to the mirrored front camera, pausing during that
 * switch, the torch button and a refused permission.
 */
package com.ixvelin.lwglbase.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvelin.lwgl.R;
import com.ixvelin.lwglbase.FaceRecognizeModule;
import com.ixvelin.lwglbase.Host;
import com.ixvelin.lwglbase.widget.FaceRectView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import io.dcloud.PandoraEntry;
import labour.LabourServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/**
 * The face search screen that setScanCallback opens, fed camera frames by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private LabourServer server;
    private PandoraEntry entry;
    /**
     * Collects, in order, every person id the scan callback receives.
     */
    private final Host.Calls scan = new Host.Calls();
    /**
     * Kept so that the camera-switch test can pause and resume the same activity.
     */
    private ActivityController<ScanActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        entry = Host.start(true);
        Host.addCameras();
        FaceRecognizeModule module = (FaceRecognizeModule) entry.module("lwgl-FaceRecognizeModule");
        module.init(Host.initData(server), null);
        Host.installModel(server, entry);
        Host.enroll(server, entry, "P0001", "张三", Host.photo(Host.RED));
        Host.sync(module);
        // This call starts ScanActivity on the entry, and open later takes that intent.
        module.setScanCallback(scan);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ScanActivity open() throws Exception {
        // Consumes the recorded intent, so each test can open the screen only once from it.
        Intent intent = shadowOf(entry).getNextStartedActivity();
        controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        ScanActivity activity = controller.get();
        Host.idleUntil("the camera", () -> {
            try {
                return Host.camera(activity) != null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        return activity;
    }

    /**
     * Returns the list's item count and the tv_zuwai text of its last row as "count:text", for
     * example "1:非库内人员", or "0" when the list is empty. The row is bound into a fresh holder of
     * view type 0, so the result does not depend on what the RecyclerView has laid out.
     */
    private static String lastRow(ScanActivity activity) {
        RecyclerView list = activity.findViewById(R.id.single_camera_recycler_view_person);
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter.getItemCount() == 0) {
            return "0";
        }
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, adapter.getItemCount() - 1);
        return adapter.getItemCount() + ":" + ((TextView) holder.itemView.findViewById(R.id.tv_zuwai)).getText();
    }

    @Test
    public void anEnrolledFaceGoesBackToThePage() throws Exception {
        ScanActivity activity = open();
        Host.showFrame(activity, Host.photo(Host.RED));
        // After a match, the screen finishes itself.
        Host.idleUntil("the match", activity::isFinishing);

        assertEquals(Arrays.asList("P0001"), scan.values);
        // SoundUtil keeps its SoundPool in a private static field, which is read by reflection to
        // check that the completion sound played.
        Field pool = Class.forName("com.ixvelin.lwglbase.util.SoundUtil").getDeclaredField("soundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.qrcode_completed));
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void otherFramesShowTheirStateAsTheLastRow() throws Exception {
        ScanActivity activity = open();
        FaceRectView boxes = activity.findViewById(R.id.single_camera_face_rect_view);
        Host.showFrame(activity, Host.photo(Host.GREEN));
        // An unenrolled green face gives a single row with this text and one face box.
        Host.idleUntil("the stranger row", () -> lastRow(activity).equals("1:非库内人员"));
        assertEquals(1, boxes.getFaceInfoList().size());

        Host.showFrame(activity, Host.photo());
        // A frame with no face replaces that row, so the count stays 1, and clears the boxes.
        // Neither frame reaches the scan callback.
        Host.idleUntil("the no-face row", () -> lastRow(activity).equals("1:未识别到人脸"));
        assertTrue(boxes.getFaceInfoList().isEmpty());
        assertTrue(scan.values.isEmpty());
    }

    @Test
    public void changeCameraSwitchesToTheMirroredFrontCamera() throws Exception {
        ScanActivity activity = open();
        FaceRectView boxes = activity.findViewById(R.id.single_camera_face_rect_view);
        Host.showFrame(activity, Host.picture(480, 640, Color.WHITE, Host.GREEN, Color.WHITE));
        Host.idleUntil("the box", () -> !boxes.getFaceInfoList().isEmpty());
        Rect back = boxes.getFaceInfoList().get(0).getRect();
        // On the back camera, the face in this picture falls in the left half of the view.
        assertTrue(back.centerX() < boxes.getWidth() / 2);

        activity.changeCamera(null);
        // The switch goes from camera 0 to camera 1. Its boxes are mirrored, so the same picture
        // now puts the box in the right half.
        Host.idleUntil("the front camera", () -> ShadowCamera.getLastOpenedCameraId() == 1);
        Host.showFrame(activity, Host.picture(480, 640, Color.WHITE, Host.GREEN, Color.WHITE));
        Host.idleUntil("the mirrored box", () -> !boxes.getFaceInfoList().isEmpty()
                && boxes.getFaceInfoList().get(0).getRect().centerX() > boxes.getWidth() / 2);

        // leaving within the restart's delay opens no camera in the background; coming back does
        activity.changeCamera(null);
        // Pausing before the restart's delay ends, then idling 500 ms, leaves no camera open.
        // Resuming then opens camera 0.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(Host.camera(activity));
        controller.resume();
        Host.idleUntil("the camera", () -> ShadowCamera.getLastOpenedCameraId() == 0);
    }

    @Test
    public void lightOnOffSwitchesTheTorchAndItsIcon() throws Exception {
        ScanActivity activity = open();
        FrameLayout preview = (FrameLayout) activity.findViewById(R.id.single_camera_texture_preview).getParent();
        // The torch button is the third child of the FrameLayout that holds the preview.
        ImageView torch = (ImageView) preview.getChildAt(2);
        torch.performClick();
        Camera camera = Host.camera(activity).getCamera();
        // Each click toggles the flash mode between torch and off and swaps the icon to match.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.light_on, shadowOf(torch.getDrawable()).getCreatedFromResId());
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.light_off, shadowOf(torch.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refusedCameraPermissionIsToldToTheUser() throws Exception {
        // Takes the intent that setUp's setScanCallback started before Host.start(false) runs; the
        // activity is then built against the host restarted with false.
        Intent intent = shadowOf(entry).getNextStartedActivity();
        Host.start(false);
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Denies every permission the activity asked for and answers under its own request code.
        int[] refused = new int[asked.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, refused);
        Host.idleUntil("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
    }
}
