package com.ixvelin.lwglbase;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ixvelin.lwglbase.camera.ToeonCamera;
import com.ixvelin.lwglbase.model.PersonFeature;
import com.ixvelin.lwglbase.model.mtcnn.MobileFaceNet;
import com.ixvelin.lwglbase.model.mtcnn.Retinaface;
import com.ixvelin.lwglbase.util.ConfigUtil;
import com.ixvelin.lwglbase.util.PrefsUtil;
import com.ixvelin.lwglbase.util.download.DownLoadFileUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import labour.LabourServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, for the example and the tests: the uni-app entry activity
 * with the plug-in's modules, the labour server stand-in, pictures of faces, camera frames, and
 * waiting for the plug-in's background work.
 */
public final class Host {
    public static final int RED = Color.rgb(210, 50, 50);
    public static final int BLUE = Color.rgb(50, 80, 210);
    public static final int GREEN = Color.rgb(40, 160, 70);
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.BLUETOOTH};

    private Host() {
    }

    /**
     * A page callback that keeps what it is handed.
     */
    public static class Calls implements UniJSCallback {
        public final List<Object> values = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void invokeAndKeepAlive(Object data) {
            values.add(data);
        }

        public Object last() {
            return values.isEmpty() ? null : values.get(values.size() - 1);
        }
    }

    /**
     * The host's entry activity, with the permissions granted or refused, once the plug-in's earlier state is
     * cleared (Robolectric keeps static fields from test to test).
     */
    public static PandoraEntry start(boolean grant) throws Exception {
        MobileFaceNet.reset();
        Retinaface.reset();
        clear(DownLoadFileUtil.class, "retinaface");
        clear(DownLoadFileUtil.class, "mobileFaceNet");
        clear(PrefsUtil.getInstance(), "preSuffix");
        clear(Class.forName("com.ixvelin.lwglbase.util.SoundUtil"), "soundPool");
        Field updating = Class.forName("com.ixvelin.lwglbase.service.UpdateModelService").getDeclaredField("updating");
        updating.setAccessible(true);
        updating.set(null, false);
        if (grant) {
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        } else {
            shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        }
        return Robolectric.buildActivity(PandoraEntry.class).setup().get();
    }

    private static void clear(Object owner, String name) throws ReflectiveOperationException {
        Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner instanceof Class ? null : owner, null);
    }

    /**
     * The labour server stand-in on a copy of its data folder, on a free port.
     */
    public static LabourServer server() throws IOException {
        File dir = Files.createTempDirectory("labour").toFile();
        for (String name : new String[]{"version.json", "IResnet.tflite", "app-release.apk"}) {
            Files.copy(new File("stubs/labour", name).toPath(), new File(dir, name).toPath());
        }
        LabourServer server = new LabourServer(dir, 0);
        server.start();
        return server;
    }

    /**
     * What a page hands init: the server, the token and the given settings.
     */
    public static JSONObject initData(LabourServer server) {
        JSONObject data = new JSONObject();
        data.put("baseUrl", server.getBaseUrl());
        data.put("mqUrl", server.getBaseUrl() + "labour/attendance/record");
        data.put("token", "page-token");
        return data;
    }

    /**
     * Puts the server's face model where a finished download leaves it.
     */
    public static void installModel(LabourServer server, Activity activity) throws IOException {
        File model = new File(ConfigUtil.getModelDir(activity), "IResnet.tflite");
        model.getParentFile().mkdirs();
        try (InputStream in = new URL(server.getBaseUrl() + "labour/model/IResnet.tflite").openStream()) {
            Files.write(model.toPath(), in.readAllBytes());
        }
        ConfigUtil.setContentLength(activity, "IResnet.tflite", model.length());
        ConfigUtil.setModelCode(activity, 1);
    }

    /**
     * Enrols a person with the server; the feature comes from the plug-in's own extraction.
     */
    public static JSONObject enroll(LabourServer server, Activity activity, String personnelId, String name,
                                    Bitmap photo) throws IOException {
        PersonFeature feature = DownLoadFileUtil.getPersonFeature(activity, DownLoadFileUtil.bitmapToBase64(photo)).get(0);
        StringBuilder text = new StringBuilder();
        for (float value : feature.getFeatures()[0]) {
            text.append(text.length() == 0 ? "" : ",").append(value);
        }
        JSONObject person = new JSONObject();
        person.put("personnelId", personnelId);
        person.put("name", name);
        person.put("idCard", "11010119900520" + personnelId.substring(personnelId.length() - 4));
        person.put("groupManageName", "钢筋班");
        person.put("personnelType", "1");
        person.put("orgId", "org-1");
        person.put("projectId", "project-1");
        person.put("entryDate", "2026-03-01");
        person.put("faceFeature", text.toString());
        return server.enroll(person, jpeg(photo));
    }

    /**
     * checkUpdate with the model in place: the face library syncs.
     */
    public static void sync(FaceRecognizeModule module) throws InterruptedException {
        Calls sync = new Calls();
        module.checkUpdate(sync, null);
        idleUntil("the sync", () -> "success".equals(sync.last()));
    }

    /**
     * A picture on a white (or the given) background with a face of each colour, side by side;
     * a face is an upright oval with two eyes and a mouth.
     */
    public static Bitmap picture(int width, int height, int background, int... faceColors) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(background);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float faceWidth = Math.min(width / (faceColors.length + 1f), height / 2.6f);
        for (int i = 0; i < faceColors.length; i++) {
            float cx = width * (i + 1f) / (faceColors.length + 1), cy = height / 2f;
            paint.setColor(faceColors[i]);
            canvas.drawOval(cx - faceWidth / 2, cy - faceWidth * 0.65f, cx + faceWidth / 2, cy + faceWidth * 0.65f, paint);
            paint.setColor(Color.rgb(30, 30, 30));
            canvas.drawCircle(cx - faceWidth * 0.2f, cy - faceWidth * 0.12f, faceWidth * 0.07f, paint);
            canvas.drawCircle(cx + faceWidth * 0.2f, cy - faceWidth * 0.12f, faceWidth * 0.07f, paint);
            canvas.drawRect(cx - faceWidth * 0.18f, cy + faceWidth * 0.28f, cx + faceWidth * 0.18f, cy + faceWidth * 0.34f, paint);
        }
        return bitmap;
    }

    public static Bitmap photo(int... faceColors) {
        return picture(480, 640, Color.WHITE, faceColors);
    }

    public static String base64(Bitmap bitmap) {
        return DownLoadFileUtil.bitmapToBase64(bitmap);
    }

    public static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * The picture as a camera's NV21 preview frame.
     */
    public static byte[] nv21(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x], r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                nv21[y * w + x] = (byte) Math.max(16, Math.min(235, (66 * r + 129 * g + 25 * b + 128 >> 8) + 16));
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = w * h + (y / 2) * w + x;
                    nv21[uv] = (byte) Math.max(16, Math.min(240, (112 * r - 94 * g - 18 * b + 128 >> 8) + 128));
                    nv21[uv + 1] = (byte) Math.max(16, Math.min(240, (-38 * r - 74 * g + 112 * b + 128 >> 8) + 128));
                }
            }
        }
        return nv21;
    }

    /**
     * The message of the dialog shown last, if it has one.
     */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Waits for a dialog with the message, then taps one of its buttons.
     */
    public static void answerDialog(String message, int which) throws InterruptedException {
        idleUntil("the dialog " + message, () -> message.equals(dialogMessage()) && ShadowDialog.getLatestDialog().isShowing());
        tapLatestDialog(which);
    }

    /**
     * Taps a button of the dialog shown last.
     */
    public static void tapLatestDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The host's part for a service the plug-in asked to start: runs it.
     */
    public static <T extends Service> T runStartedService(Class<T> type) {
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("no start of " + type.getSimpleName() + " asked for: " + intent);
        }
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /**
     * The device's cameras: the back one (id 0) and the front one (id 1), each mounted turned as in
     * a phone.
     */
    public static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * The camera a screen of the plug-in has open.
     */
    public static ToeonCamera camera(Activity activity) throws ReflectiveOperationException {
        Field field = activity.getClass().getDeclaredField("toeonCamera");
        field.setAccessible(true);
        return (ToeonCamera) field.get(activity);
    }

    /**
     * The device's part: the open camera delivers the upright picture as a preview frame, turned
     * as its sensor sees it.
     */
    public static void showFrame(Activity activity, Bitmap upright) throws Exception {
        showFrame(camera(activity), upright);
    }

    /**
     * As the camera would: once the preview has finished with the last frame.
     */
    public static void showFrame(ToeonCamera camera, Bitmap upright) throws InterruptedException {
        Matrix matrix = new Matrix();
        matrix.postRotate(-camera.getFrameRotation());
        Bitmap raw = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), matrix, true);
        Object preview = ReflectionHelpers.getField(shadowOf(camera.getCamera()), "previewCallback");
        idleUntil("the preview to be free", () -> !(Boolean) ReflectionHelpers.getField(preview, "busy"));
        shadowOf(camera.getCamera()).invokePreviewCallback(nv21(raw));
    }

    /**
     * Runs the main looper, its clock going on as the real one does, until the condition holds,
     * while background threads work; fails after 20 seconds.
     */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
