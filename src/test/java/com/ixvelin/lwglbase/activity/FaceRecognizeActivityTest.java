/*
 * Tests the clock-in screen that jumpToFaceRecognizeActivity starts. setUp starts a local labour
 * server and the host, adds cameras, enables the GPS provider and hooks a Calls recorder to the
 * kaoqin callback. Each test then runs init with an optional fence and kaoqin settings, opens the
 * activity from the entry's next started intent, simulates location fixes and feeds camera frames
 * through Host. Results are read from the server's records, the kaoqin and offline callbacks,
 * toasts, dialogs and views. Every test calls init before open, and the fenced tests wait for the
 * inside-fence toast before a face is shown.
 */
package com.ixvelin.lwglbase.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.LatLngBounds;
import com.ixvelin.lwgl.R;
import com.ixvelin.lwglbase.FaceRecognizeModule;
import com.ixvelin.lwglbase.Host;
import com.ixvelin.lwglbase.camera.ToeonCamera;
import com.ixvelin.lwglbase.widget.FaceRectView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import io.dcloud.PandoraEntry;
import labour.LabourServer;

import java.io.File;
import java.time.Duration;

/**
 * The clock-in screen: fences, locations, camera frames and the records that reach the server.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceRecognizeActivityTest {
    /**
     * A grey with little contrast, used for 王五's face on a lighter grey (200, 200, 200)
     * background. It gives the washed-out picture that the liveness tests show.
     */
    private static final int FLAT = Color.rgb(160, 150, 170);
    private LabourServer server;
    private PandoraEntry entry;
    private FaceRecognizeModule module;
    private LocationManager locationManager;
    /**
     * A fresh recorder for each test, because JUnit creates a new instance per test method. Its
     * values list collects every kaoqin result in order.
     */
    private final Host.Calls kaoqin = new Host.Calls();

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        entry = Host.start(true);
        // Cameras are added before any activity opens, since open waits for the activity's camera.
        Host.addCameras();
        module = (FaceRecognizeModule) entry.module("lwgl-FaceRecognizeModule");
        locationManager = (LocationManager) entry.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        module.setKaoqinCallback(kaoqin);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * init with one fence around (30, 120), the project, and the given kaoqin settings; 张三 (red)
     * and 王五 (a flat, washed-out face) are in the synced library.
     */
    private void init(String kaoqinConfig, boolean fence) throws Exception {
        JSONObject data = Host.initData(server);
        if (fence) {
            // The fence is a list of polygons holding one square, 0.002 degrees on a side and
            // centred on (30, 120). Its corners lie at latitudes 29.999 and 30.001 and longitudes
            // 119.999 and 120.001.
            data.put("fencePointList", JSON.parseArray("[[{latitude: 29.999, longitude: 119.999},"
                    + "{latitude: 29.999, longitude: 120.001},{latitude: 30.001, longitude: 120.001},"
                    + "{latitude: 30.001, longitude: 119.999}]]"));
        }
        data.put("projectInfo", JSON.parseObject("{orgId: 'org-1', projectName: '一号楼', projectId: 'project-1',"
                + "groupManageId: 'g-1', groupManageName: '钢筋班', vendorApproachId: 'v-1', vendorApproachName: '劳务公司',"
                + "personnelName: '李工', personnelId: 'M001'}"));
        // kaoqinConfig is passed exactly as given: "{}" keeps the defaults, and a value such as
        // "{offlineMode: 1}" changes one setting.
        data.put("kaoqinConfig", JSON.parseObject(kaoqinConfig));
        module.init(data, null);
        // Host.sync runs last, after the model is installed and both workers are enrolled, so the
        // library holds 张三 and 王五 before open is called.
        Host.installModel(server, entry);
        Host.enroll(server, entry, "P0001", "张三", Host.photo(Host.RED));
        Host.enroll(server, entry, "P0003", "王五", Host.picture(480, 640, Color.rgb(200, 200, 200), FLAT));
        Host.sync(module);
    }

    /**
     * Jumps with the given workState, builds the activity from the intent the entry recorded, and
     * waits until its camera is open. The intent is consumed, so each open needs a new jump.
     */
    private FaceRecognizeActivity open(String workState) throws Exception {
        module.jumpToFaceRecognizeActivity(JSON.parseObject("{workState: '" + workState + "'}"));
        FaceRecognizeActivity activity = Robolectric.buildActivity(FaceRecognizeActivity.class,
                shadowOf(entry).getNextStartedActivity()).setup().get();
        Host.idleUntil("the camera", () -> camera(activity) != null);
        return activity;
    }

    /**
     * Wraps the reflective lookup so it can be called inside idleUntil lambdas, which cannot throw
     * checked exceptions. It returns null while no camera is open.
     */
    private static ToeonCamera camera(FaceRecognizeActivity activity) {
        try {
            return Host.camera(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void locate(double latitude, double longitude) {
        // Advances the main looper by three seconds of fake time before each fix. This spaces
        // consecutive fixes apart and lets pending delayed work run first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix is
        // current on either clock.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
    }

    /**
     * Returns the latest toast's text. A custom toast whose view is a LinearLayout keeps its text
     * in the child at index 1; otherwise the plain toast text is used. It returns null if no toast
     * was shown.
     */
    private static String latestToast() {
        if (ShadowToast.getLatestToast() == null) {
            return null;
        }
        View view = ShadowToast.getLatestToast().getView();
        return view instanceof LinearLayout ? ((TextView) ((LinearLayout) view).getChildAt(1)).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    /**
     * Shows 张三's red face and waits until the server holds exactly that many records and the
     * kaoqin callback has fired as often. The number is a running total, for example 1 for the
     * first clock-in.
     */
    private void showUntilRecorded(FaceRecognizeActivity activity, int records) throws Exception {
        Host.showFrame(activity, Host.photo(Host.RED));
        Host.idleUntil("the record", () -> server.getRecords().size() == records && kaoqin.values.size() == records);
    }

    @Test
    public void insideTheFenceARecognizedWorkerIsClockedIn() throws Exception {
        init("{}", true);
        FaceRecognizeActivity activity = open("702601");
        // Opening with 702601 shows the label 上班打卡. theLabelAndTheMissingFenceWarning checks that
        // 702602 shows 下班打卡.
        assertEquals("上班打卡", ((TextView) activity.findViewById(R.id.tv_workStatus)).getText().toString());
        // (30, 120) is the centre of the fence, so this fix lies inside it.
        locate(30.0, 120.0);
        Host.idleUntil("the fence", () -> "已进入考勤范围".equals(ShadowToast.getTextOfLatestToast()));

        showUntilRecorded(activity, 1);
        JSONObject record = server.getRecords().getJSONObject(0);
        assertEquals("702601", record.getString("workState"));
        // The record carries the project and operator data from init and the worker's name. It
        // stores the fix as jd = 120 (longitude) and wd = 30 (latitude). It also carries the
        // liveness values 1 and 703501, which the not-live test contrasts with 2 and 703502.
        assertEquals("702401", record.getString("attendanceType"));
        assertEquals("project-1", record.getString("projectId"));
        assertEquals("一号楼", record.getString("projectName"));
        assertEquals("g-1", record.getString("groupId"));
        assertEquals("李工", record.getString("attendanceOperator"));
        assertEquals("M001", record.getString("personnelId"));
        assertEquals("张三", record.getString("attendanceWorker"));
        assertEquals(120.0, record.getDoubleValue("jd"), 1e-9);
        assertEquals(30.0, record.getDoubleValue("wd"), 1e-9);
        assertEquals(1, record.getIntValue("liveDetection"));
        assertEquals(0, record.getIntValue("offline"));
        JSONObject worker = record.getJSONArray("labAttendanceDtlList").getJSONObject(0);
        assertEquals("P0001", worker.getString("personnelId"));
        assertEquals(1, worker.getIntValue("liveDetection"));
        assertEquals("703501", worker.getString("livingBodyInspectionState"));
        // The capture photo was uploaded: its URL names a file inside the server's uploads
        // directory.
        assertTrue(new File(new File(server.getDataDir(), "uploads"), worker.getString("capturePhotoUrl")).isFile());
        assertEquals("success", kaoqin.last());
        Host.idleUntil("the toast", () -> "考勤成功!".equals(latestToast()));
        assertEquals("1", ((TextView) activity.findViewById(R.id.person_count)).getText().toString());

        // the same worker again: the re-sign button uploads once more
        Host.showFrame(activity, Host.photo());
        // The empty frame is shown until the face boxes clear, so the following red frame begins
        // from a screen with no face.
        FaceRectView boxes = activity.findViewById(R.id.single_camera_face_rect_view);
        Host.idleUntil("no face", () -> boxes.getFaceInfoList().isEmpty());
        Host.showFrame(activity, Host.photo(Host.RED));
        View resign = activity.findViewById(R.id.ll_resign);
        Host.idleUntil("the re-sign button", () -> resign.getVisibility() == View.VISIBLE);
        // Clicking re-sign must upload a second record for the same worker and fire the kaoqin
        // callback a second time.
        resign.performClick();
        Host.idleUntil("the second record", () -> server.getRecords().size() == 2 && kaoqin.values.size() == 2);

        // after the preview restarts, the listed worker is found again and is not clocked in twice
        activity.changeCamera(null);
        Host.idleUntil("the other camera", () -> camera(activity) != null);
        Host.showFrame(activity, Host.photo(Host.RED));
        Host.idleUntil("the re-sign button", () -> resign.getVisibility() == View.VISIBLE);
        // There are still two records and one listed worker. Finding 张三 again after the restart
        // only shows the re-sign button; it does not clock him in again.
        assertEquals(2, server.getRecords().size());
        assertEquals("1", ((TextView) activity.findViewById(R.id.person_count)).getText().toString());
    }

    @Test
    public void theLabelAndTheMissingFenceWarning() throws Exception {
        init("{}", false);
        FaceRecognizeActivity activity = open("702602");
        assertEquals("下班打卡", ((TextView) activity.findViewById(R.id.tv_workStatus)).getText().toString());
        // Without fencePointList, the screen shows this dialog as soon as it opens.
        assertEquals("未设置考勤范围，请联系管理人员配置考勤范围~", Host.dialogMessage());
    }

    @Test
    public void outsideTheFenceNobodyIsClockedIn() throws Exception {
        init("{}", true);
        FaceRecognizeActivity activity = open("702601");
        // Latitude 30.01 lies 0.009 degrees north of the fence's top edge at 30.001. A first fix
        // outside the fence raises the dialog and leaves the person list gone.
        locate(30.01, 120.0);
        Host.idleUntil("the dialog", () -> "当前地点不在考勤范围内~".equals(Host.dialogMessage()));
        assertEquals(View.GONE, activity.findViewById(R.id.single_camera_recycler_view_person).getVisibility());

        // After being inside once, leaving again shows a toast (without the trailing ~) instead of
        // the dialog.
        locate(30.0, 120.0);
        Host.idleUntil("inside", () -> "已进入考勤范围".equals(ShadowToast.getTextOfLatestToast()));
        locate(30.01, 120.0);
        Host.idleUntil("the toast", () -> "当前地点不在考勤范围内".equals(ShadowToast.getTextOfLatestToast()));
        Host.showFrame(activity, Host.photo(Host.RED));
        FaceRectView boxes = activity.findViewById(R.id.single_camera_face_rect_view);
        // Recognition still draws a face box outside the fence. The sleep gives any upload time to
        // start before the check that nothing reached the server.
        Host.idleUntil("the box", () -> !boxes.getFaceInfoList().isEmpty());
        Thread.sleep(300);
        assertTrue(server.getRecords().isEmpty());
    }

    @Test
    public void aFailedFixIsNotTheClockInPlace() throws Exception {
        init("{}", true);
        FaceRecognizeActivity activity = open("702601");
        locate(30.0, 120.0);
        Host.idleUntil("the fence", () -> "已进入考勤范围".equals(ShadowToast.getTextOfLatestToast()));
        Location far = new Location(LocationManager.GPS_PROVIDER);
        far.setLatitude(0);
        far.setLongitude(0);
        // A fix with error code 12 at (0, 0) is passed straight to the activity. The record below
        // still has latitude 30 from the earlier fix, so the failed fix did not become the
        // clock-in place.
        AMapLocation failed = new AMapLocation(far);
        failed.setErrorCode(12);
        activity.onLocationChanged(failed);

        showUntilRecorded(activity, 1);
        assertEquals(30.0, server.getRecords().getJSONObject(0).getDoubleValue("wd"), 1e-9);

        // the first fix framed the position and the whole fence, mirrored about the position
        LatLngBounds framed = ((TextureMapView) activity.findViewById(R.id.map)).getMap().getFramedBounds();
        // The southwest latitude 29.999 and the northeast longitude 120.001 are the fence's own
        // corners, because the fix (30, 120) is the fence's centre.
        assertEquals(29.999, framed.southwest.latitude, 1e-9);
        assertEquals(120.001, framed.northeast.longitude, 1e-9);
    }

    /**
     * 王五's washed-out face in front of the camera, inside the fence, until the warning shows.
     */
    private FaceRecognizeActivity showFaceThatIsNotLive(int liveVerifyState) throws Exception {
        // liveVerifyState is the setting under test: per the two tests below, 2 blocks after the
        // warning and 3 lets recognition go on. liveVerifyWarn is the dialog text answered here.
        init("{liveVerifyState: " + liveVerifyState + ", liveVerifyWarn: '请本人到场'}", true);
        FaceRecognizeActivity activity = open("702601");
        locate(30.0, 120.0);
        Host.idleUntil("the fence", () -> "已进入考勤范围".equals(ShadowToast.getTextOfLatestToast()));
        Host.showFrame(activity, Host.picture(480, 640, Color.rgb(200, 200, 200), FLAT));
        // The warning dialog is answered with its positive button; what happens next depends on
        // liveVerifyState.
        Host.answerDialog("请本人到场", DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    @Test
    public void aFaceThatIsNotLiveIsBlockedAfterTheWarning() throws Exception {
        FaceRecognizeActivity activity = showFaceThatIsNotLive(2);
        // After the blocking warning the preview keeps running, yet 300 ms later no record has
        // reached the server.
        assertTrue(camera(activity).isPreviewing());
        Thread.sleep(300);
        assertTrue(server.getRecords().isEmpty());
    }

    @Test
    public void aFaceThatIsNotLiveGoesOnAfterTheWarning() throws Exception {
        showFaceThatIsNotLive(3);
        Host.idleUntil("the record", () -> server.getRecords().size() == 1);
        JSONObject record = server.getRecords().getJSONObject(0);
        // A record that went ahead despite the warning carries liveDetection 2 and state 703502,
        // while a live face gives 1 and 703501.
        assertEquals(2, record.getIntValue("liveDetection"));
        assertEquals("703502", record.getJSONArray("labAttendanceDtlList").getJSONObject(0).getString("livingBodyInspectionState"));
    }

    @Test
    public void aFailedUploadIsShownAndRecognitionGoesOn() throws Exception {
        init("{}", true);
        FaceRecognizeActivity activity = open("702601");
        locate(30.0, 120.0);
        Host.idleUntil("the fence", () -> "已进入考勤范围".equals(ShadowToast.getTextOfLatestToast()));
        // Stopping the server before the frame makes the capture upload fail. The activity shows
        // this toast and keeps previewing.
        server.stop();
        Host.showFrame(activity, Host.photo(Host.RED));
        Host.idleUntil("the failure", () -> "上传抓拍人脸失败：请求错误，请稍后重试~".equals(latestToast()));
        assertTrue(camera(activity).isPreviewing());
    }

    @Test
    public void offlineRecordsGoToThePageWithTheSavedPhoto() throws Exception {
        Host.Calls offline = new Host.Calls();
        // In offline mode no fence is needed: the record goes to this callback as a JSON string
        // and never reaches the server.
        module.setOfflineCallback(offline);
        init("{offlineMode: 1}", false);
        FaceRecognizeActivity activity = open("702602");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_offline).getVisibility());
        Host.showFrame(activity, Host.photo(Host.RED));
        Host.idleUntil("the offline record", () -> offline.last() != null);

        JSONObject record = JSON.parseObject((String) offline.last());
        assertEquals(1, record.getIntValue("offline"));
        assertEquals("702602", record.getString("workState"));
        JSONArray attachments = record.getJSONArray("attachments");
        String photo = attachments.getJSONObject(0).getString("src");
        // The capture is saved on the device as offlineDakaData/<uuid>.jpg, named by the record's
        // uuid, and listed as the first attachment's src.
        assertTrue(photo.endsWith("offlineDakaData/" + record.getString("uuid") + ".jpg"));
        assertTrue(new File(photo).length() > 0);
        assertTrue(server.getRecords().isEmpty());
    }

    /**
     * Builds a two-finger event on the line y = 300, with finger 0 at x = 100 and finger 1 at x =
     * 100 + distance, so distance is the gap between the fingers. The remaining arguments give
     * zero meta, button, device, edge, source and flag values, with a precision of 1.
     */
    private static MotionEvent fingers(int action, float distance) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + i * distance;
            coords[i].y = 300;
        }
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchingZoomsTheCameraWithinItsRange() throws Exception {
        // These parameters are set on camera 0 before the activity opens it, so that camera
        // reports zoom support with a maximum of 10. The camera is released here so the activity
        // can open it.
        Camera zoomable = Camera.open(0);
        Camera.Parameters parameters = zoomable.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        zoomable.setParameters(parameters);
        zoomable.release();
        init("{offlineMode: 1}", false);
        FaceRecognizeActivity activity = open("702601");
        View preview = activity.findViewById(R.id.single_camera_texture_preview);

        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0));
        // The pinch starts with the fingers 100 pixels apart. Spreading them to 160 is expected to
        // give zoom 6, spreading to 300 is capped at the maximum of 10, and closing to 10 is
        // floored at 0.
        preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100));
        preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 160));
        assertEquals(6, camera(activity).getZoom());
        preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 300));
        assertEquals(10, camera(activity).getZoom());
        preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 10));
        assertEquals(0, camera(activity).getZoom());

        // a pinch while the camera is being switched
        activity.changeCamera(null);
        // This move arrives while the camera is switching. The test only requires that it does not
        // throw and that the other camera still opens.
        preview.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 200));
        Host.idleUntil("the other camera", () -> camera(activity) != null);
    }
}
