/*
 * Runs a face-recognition attendance check-in screen that combines a camera preview, a map with
 * attendance geofences and a location client. onCreate builds the views, fences and location
 * tracking, and onResume starts the preview, which reports matches to callback(PersonInfo, ...)
 * and face boxes to callback(DrawInfo, ...). A person not yet in the on-screen list is checked in
 * through uploadDakaData and checkScreenshots, which either upload the photo and then the record,
 * or save both for later in offline mode. Fence broadcasts set inDakaArea and location updates set
 * location; both gate online uploads. The requestDaka flag drops new matches while a check-in is
 * in progress.
 */
package com.ixvelin.lwglbase.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.amap.api.fence.GeoFence;
import com.amap.api.fence.GeoFenceClient;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.DPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.ixvelin.lwgl.R;
import com.ixvelin.lwglbase.FaceRecognizeModule;
import com.ixvelin.lwglbase.camera.ToeonCamera;
import com.ixvelin.lwglbase.camera.ToeonSurfaceview;
import com.ixvelin.lwglbase.entity.Attachment;
import com.ixvelin.lwglbase.entity.PersonInfo;
import com.ixvelin.lwglbase.entity.req.UploadDakaDataReq;
import com.ixvelin.lwglbase.entity.resp.BaseResp;
import com.ixvelin.lwglbase.entity.resp.FileRespEntity;
import com.ixvelin.lwglbase.model.DrawInfo;
import com.ixvelin.lwglbase.util.ConfigUtil;
import com.ixvelin.lwglbase.util.DrawHelper;
import com.ixvelin.lwglbase.util.FileUtils;
import com.ixvelin.lwglbase.util.LogUtil;
import com.ixvelin.lwglbase.util.MapUtil;
import com.ixvelin.lwglbase.util.SoundUtil;
import com.ixvelin.lwglbase.util.StatusBarUtil;
import com.ixvelin.lwglbase.util.TimeUtil;
import com.ixvelin.lwglbase.util.ToastUtils;
import com.ixvelin.lwglbase.util.ToolUtils;
import com.ixvelin.lwglbase.util.download.DownLoadFileUtil;
import com.ixvelin.lwglbase.util.face.DrawInfoCallback;
import com.ixvelin.lwglbase.util.face.RecognizeCallback;
import com.ixvelin.lwglbase.util.request.RequestUtil;
import com.ixvelin.lwglbase.util.request.ResponseCallback;
import com.ixvelin.lwglbase.widget.FaceRectView;
import com.ixvelin.lwglbase.widget.FaceSearchResultAdapter;
import com.quanetia.id3xx.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 人脸识别打卡
 */
public class FaceRecognizeActivity extends BaseActivity implements RecognizeCallback, DrawInfoCallback, AMap.OnMapLoadedListener, View.OnTouchListener, AMap.OnMyLocationChangeListener, AMapLocationListener {

    private static final String TAG = "FaceRecognizeActivity";
    /**
     * Request codes that tell afterRequestPermission whether to start locating or the preview, and
     * tell onActivityResult that the user is back from the location settings screen.
     */
    private static final int ACTION_REQUEST_LOCATION_PERMISSIONS = 0;
    private static final int ACTION_REQUEST_PREVIEW_PERMISSIONS = 1;
    private static final int ACTION_REQUEST_LOCATION_SETTINGS = 2;
    /**
     * The location check and the preview check both request this same set, so one full grant
     * satisfies either check.
     */
    private static final String[] NEEDED_PERMISSIONS = new String[]{"android.permission.CAMERA",
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"};
    /**
     * MyHandler does not override handleMessage; it only runs the Runnables posted with the two
     * tokens below, so each kind can be cancelled without touching the other.
     */
    private Handler handler = new MyHandler(this);
    // handler's delayed preview start and fence change carry these, so that each is removed alone
    private final Object previewStartToken = new Object();
    private final Object fenceChangeToken = new Object();
    /**
     * Only onRecyclerShowFaceViewTouched posts here, so clearing everything on this handler
     * cancels nothing else.
     */
    private Handler gestureHandler = new GestureHandler(this);

    /**
     * Built in a post after the first layout, so it gets the measured preview size. Its mirror
     * flag follows mCameraId.
     */
    private DrawHelper drawHelper;
    /**
     * Toggled between 0 and 1 by changeCamera. Camera 1 is drawn mirrored.
     */
    private int mCameraId = 0;
    private FaceRectView faceRectView;
    private ToeonSurfaceview textureView;
    private TextView person_count, tv_liveRate;
    private TextView tv_workStatus;
    private RecyclerView recyclerShowFaceInfo;
    /**
     * A new instance is made by each startPreviewInternal and cleared by stopPreview. Code that
     * uses the camera checks for null because it is absent during a switch or a pause.
     */
    private ToeonCamera toeonCamera;
    private ImageView iv_camera_crop_img;
    private LinearLayout ll_resign;
    private TextureMapView mMapView;

    //RecyclerView数据源
    private ArrayList<PersonInfo> workerList;
    //RecyclerView适配器
    private FaceSearchResultAdapter adapter;
    /**
     * Taken once from mMapView in initMap. locate and geoFence draw on it and configure it.
     */
    private AMap mAMap;
    private FrameLayout facePreview;

    //放大缩小时的两个触点间距
    private float startDis;
    private boolean isMove = false;
    //界面状态，是放大还是其他状态在onTouch方法中有用
    private int mode = MODE_INIT;
    //初始化
    private static final int MODE_INIT = 0;
    //放大模式
    private static final int MODE_ZOOM = 1;

    /**
     * 所有考勤围栏的点
     */
    private List<LatLng> fencePointList;
    private GeoFenceClient mGeoFenceClient;
    /**
     * Action carried by the fence client's pending intent and matched by mGeoFenceReceiver.
     */
    public static final String GEOFENCE_BROADCAST_ACTION = "com.amap.location.geofence.broadcast";
    /**
     * Keys are the fenceid extras from fence broadcasts. One true value is enough to count as
     * inside the area.
     */
    private Map<String, Boolean> dakaFenceStatus;//记录每个围栏是否在范围内
    /**
     * Placeholder list entry that means "a face is seen but not recognized". It is kept at the end
     * of the list and left out of the person count.
     */
    private PersonInfo personInfoExtra;
    /**
     * Registered in geoFence and unregistered in onDestroy.
     */
    private BroadcastReceiver mGeoFenceReceiver;

    //状态栏占位
    private View statusBarView;
    private TextView tv_offline;
    /**
     * Set when a check-in starts with a camera open, and cleared on every way out of it.
     * Recognized matches are ignored while it is true.
     */
    private volatile boolean requestDaka;
    /**
     * Read from the launching intent. It picks the title text and is copied into every check-in
     * request.
     */
    private String workState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views must exist before initMap, because it reads mMapView, and geoFence draws the
        // fence polygons on the map it creates.
        super.onCreate(savedInstanceState);
        workState = getIntent().getStringExtra("workState");
        setContentView(R.layout.activity_register_and_recognize);
        //常亮 keep view always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Immersive sticky mode hides the navigation bar, and a swipe brings it back only for a
        // moment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {/*Build.VERSION_CODES.KITKAT是Android SDK的版本号*/
            //19表示4.4
            // SYSTEM_UI_FLAG_HIDE_NAVIGATION: hide navigation bar
            // 底部导航栏
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            getWindow().setAttributes(params);
        }
        //锁定屏幕方向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // The order of these calls matters. The preview itself is not started here but in
        // onResume.
        initView();
        initMap(savedInstanceState);
        initPersonInfoExtra();
        checkAttendLocation();
        //声音初始化
        SoundUtil.prepare();
    }

    /**
     * Warns only, and does nothing in offline mode. With no fences, no fence event arrives,
     * inDakaArea stays false and online uploads return early.
     */
    private void checkAttendLocation() {
        if (ConfigUtil.offlineMode) {
            return;
        }
        if (ConfigUtil.fencePointList == null || ConfigUtil.fencePointList.size() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("未设置考勤范围，请联系管理人员配置考勤范围~")
                    .setPositiveButton("确定", (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    private void initPersonInfoExtra() {
        // The placeholder starts with no face until the first unrecognized detection sets it.
        personInfoExtra = new PersonInfo();
        personInfoExtra.setHasFace(false);
    }

    //切换摄像头
    public void changeCamera(View view) {
        // The preview is stopped before the id changes, and startPreview reopens it 200 ms later
        // with the other camera and a flipped mirror flag.
        stopPreview();
        LogUtil.error("changeCamera", "changeCamera");
        if (mCameraId == 1) {
            mCameraId = 0;
            if (drawHelper != null) {
                drawHelper.setMirror(false);
            }
        } else {
            mCameraId = 1;
            if (drawHelper != null) {
                drawHelper.setMirror(true);
            }
        }
        startPreview();
    }

    //点击返回按钮调用这个方法
    public void backPress(View view) {
        finish();
    }

    public void jumpToRecord(View view) {
    }

    //闪光灯打开或关闭
    public void lightOnOff(View view) {
        // Reads the light state after toggling it, so the icon shows the resulting state. The
        // clicked view must be an ImageView.
        if (toeonCamera != null) {
            toeonCamera.turnLightStatus();
            if (toeonCamera.getLightStatus()) {
                ((ImageView) view).setImageResource(R.drawable.light_on);
            } else {
                ((ImageView) view).setImageResource(R.drawable.light_off);
            }
        }
    }

    private void initMap(Bundle savedInstanceState) {
        // The map view's onCreate must run before getMap. initSettings runs only the first time
        // the map is obtained.
        if (mMapView != null) {
            //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，创建地图
            mMapView.onCreate(savedInstanceState);
            if (mAMap == null) {
                mAMap = mMapView.getMap();
                initSettings();
            }
        }
        // Fences are built before the permission check, so they exist even when location
        // permission is denied.
        geoFence();
        checkLocatePermissions();
    }

    private void initView() {
        statusBarView = findViewById(com.taobao.weex.R.id.status_bar_view);
        faceRectView = findViewById(R.id.single_camera_face_rect_view);
        person_count = findViewById(R.id.person_count);
        tv_liveRate = findViewById(R.id.tv_liveRate);
        tv_workStatus = findViewById(R.id.tv_workStatus);
        tv_offline = findViewById(R.id.tv_offline);
        iv_camera_crop_img = findViewById(R.id.iv_camera_crop_img);
        mMapView = findViewById(R.id.map);
        facePreview = findViewById(R.id.single_camera_texture_preview);
        ll_resign = findViewById(R.id.ll_resign);
        recyclerShowFaceInfo = findViewById(R.id.single_camera_recycler_view_person);
        //数据源
        workerList = new ArrayList<>();
        //设置适配器
        adapter = new FaceSearchResultAdapter(workerList, this);
        recyclerShowFaceInfo.setAdapter(adapter);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        //列表水平显示
        manager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerShowFaceInfo.setLayoutManager(manager);
        recyclerShowFaceInfo.setItemAnimator(new DefaultItemAnimator());

        // Keeping the list unfocusable stops it from taking focus away from the preview.
        recyclerShowFaceInfo.setFocusableInTouchMode(false);
        recyclerShowFaceInfo.setFocusable(false);

        // The re-check-in button resubmits the last match, with the bytes and live rate saved by
        // the recognition callback, and then hides itself.
        ll_resign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadDakaData(prePersonInfo, personBitmapBytes, preLiveRate);
                ll_resign.setVisibility(View.GONE);
            }
        });

        // Compares workState to a fixed code. Any other value, including a missing extra, shows
        // the 下班打卡 label.
        tv_workStatus.setText("702601".equals(workState) ? "上班打卡" : "下班打卡");

        // Posted so the preview's width and height are measured. The same size serves as both the
        // preview size and the canvas size, with rotation 90 and mirroring when camera 1 is
        // active.
        facePreview.post(() -> {
            if (drawHelper == null) {
                drawHelper = new DrawHelper(facePreview.getWidth(), facePreview.getHeight(),
                        facePreview.getWidth(), facePreview.getHeight(),
                        90, mCameraId, mCameraId == 1, false, false);
            }
        });

        // Both views share onTouch, which tells them apart by view id.
        recyclerShowFaceInfo.setOnTouchListener(this);
        facePreview.setOnTouchListener(this);

        // The spacer takes the height of the system status bar.
        statusBarView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, StatusBarUtil.getStatusBarHeight(this)));
        tv_offline.setVisibility(ConfigUtil.offlineMode ? View.VISIBLE : View.GONE);
    }

    /**
     * While true, new results do not auto-scroll the list, so a user browsing it is not pulled
     * away.
     */
    private volatile boolean recyclerViewTouched;

    private void onRecyclerShowFaceViewTouched() {
        // Each touch cancels the pending reset and starts a new 2500 ms wait, so the flag clears
        // 2.5 s after the last touch.
        recyclerViewTouched = true;
        gestureHandler.removeCallbacksAndMessages(null);
        gestureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerViewTouched = false;
            }
        }, 2500);
    }

    //检查定位所需权限
    private void checkLocatePermissions() {
        // With all permissions held, locating starts at once. Otherwise afterRequestPermission
        // resumes the flow.
        if (checkPermissions(NEEDED_PERMISSIONS)) {
            locate();
        } else {
            ActivityCompat.requestPermissions(this, NEEDED_PERMISSIONS, ACTION_REQUEST_LOCATION_PERMISSIONS);
        }
    }

    //检查预览所需权限
    private void checkPreviewPermissions() {
        // Runs on every onResume, so after a denial each return to the screen asks again.
        if (checkPermissions(NEEDED_PERMISSIONS)) {
            startPreviewInternal();
        } else {
            ActivityCompat.requestPermissions(this, NEEDED_PERMISSIONS, ACTION_REQUEST_PREVIEW_PERMISSIONS);
        }
    }

    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {
        if (requestCode == ACTION_REQUEST_PREVIEW_PERMISSIONS) {
            if (isAllGranted) {
                startPreviewInternal();
            } else {
                showToast("相机权限被拒绝，请手动打开相机权限");
            }
        } else if (requestCode == ACTION_REQUEST_LOCATION_PERMISSIONS) {
            if (isAllGranted) {
                locate();
            } else {
                showToast("位置权限被拒绝，请手动打开位置权限");
            }
        }
    }

    //开启预览流程，预览相机，并在画面中绘制人脸
    private void startPreview() {
        // Tagged with previewStartToken so that onPause can cancel a restart still pending from a
        // camera switch.
        HandlerCompat.postDelayed(handler, new Runnable() {
            @Override
            public void run() {
                startPreviewInternal();
            }
        }, previewStartToken, 200);
    }

    private void startPreviewInternal() {
        // Posted so that the measured size used to open the camera is valid.
        facePreview.post(() -> {
            try {
                toeonCamera = new ToeonCamera(FaceRecognizeActivity.this);
                facePreview.removeAllViews();
                // On failure the preview area is left empty while toeonCamera still holds the
                // unopened instance.
                boolean openCamera = toeonCamera.openCamera(mCameraId, facePreview.getMeasuredWidth(), facePreview.getMeasuredHeight());
                if (!openCamera) {
                    return;
                }
                drawHelper.updateLayoutParams(ToeonCamera.PREVIEW_HEIGHT, ToeonCamera.PREVIEW_WIDTH);
                textureView = new ToeonSurfaceview(this);
                // The activity is passed as the recognition and draw callbacks, so both callback
                // overloads below receive this surface's results.
                textureView.init(toeonCamera, false, this, this, this);
                facePreview.addView(textureView);
                // A fresh surface starts with recognition matching the current area state; offline
                // mode needs no area.
                textureView.setFaceRecognize(inDakaArea || ConfigUtil.offlineMode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    //停止预览流程
    private void stopPreview() {
        // Pauses and then deinitializes the surface, and clears the camera reference so that
        // touch, light and resume code skip it. Errors are only printed.
        try {
            if (textureView != null) {
                textureView.onPause();
                textureView.deinit();
                textureView = null;
            }
            toeonCamera = null;
            facePreview.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //人脸回调
    @Override
    public void callback(PersonInfo personInfo, byte[] personBitmapBytes, boolean hasFace, double distance, long useTime, float liveRate) {
        // Called with each recognition result. All UI and list work is moved to the UI thread.
        if (isFinishing()) {
            return;
        }
        LogHelper.e("distance:--" + distance);
        if (personInfo == null) {//未识别成功，仅检测到有人脸
            // Moves the placeholder to the end, so an unrecognized face shows last, e.g. [A,
            // extra, B] becomes [A, B, extra].
            runOnUiThread(() -> {
                ll_resign.setVisibility(View.GONE);
                // clearAttr drops what the placeholder last showed before hasFace is set again.
                personInfoExtra.clearAttr();
                personInfoExtra.setHasFace(hasFace);
                //刷新文字显示
                if (workerList.contains(personInfoExtra)) {
                    workerList.remove(personInfoExtra);
                    workerList.add(personInfoExtra);
                    adapter.notifyDataSetChanged();
                    if (!recyclerViewTouched) {
                        recyclerShowFaceInfo.smoothScrollToPosition(workerList.size() - 1);
                    }
                } else {
                    workerList.add(personInfoExtra);
                    adapter.notifyDataSetChanged();
                    if (!recyclerViewTouched) {
                        recyclerShowFaceInfo.smoothScrollToPosition(workerList.size() - 1);
                    }
                }
                //设置人数
                if (workerList.contains(personInfoExtra)) {
                    // The count leaves the placeholder out, e.g. [A, B, extra] shows 2.
                    person_count.setText((workerList.size() - 1) + "");
                } else {
                    person_count.setText(workerList.size() + "");
                }
            });
        } else {//识别成功
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.error("PersonInfo: ", JSON.toJSONString(personInfo));
                    //正在打卡中，不处理。
                    if (requestDaka) {
                        return;
                    }
                    // A restarted preview matches a new copy of a listed worker: the listed one,
                    // found by personnelId, stands for it. Its live result comes from this match.
                    PersonInfo worker = personInfo;
                    // The last listed entry with the same non-null personnelId wins. A null
                    // personnelId never matches, so the new object is kept.
                    for (PersonInfo listed : workerList) {
                        if (personInfo.getPersonnelId() != null && personInfo.getPersonnelId().equals(listed.getPersonnelId())) {
                            worker = listed;
                        }
                    }
                    // A rate strictly above passLiveRate gives 1 and anything else gives 2, e.g.
                    // with 0.8 a rate of 0.8 gives 2.
                    worker.setLiveDetection(liveRate > passLiveRate ? 1 : 2);
                    // Saved so the re-check-in button can resubmit this match.
                    FaceRecognizeActivity.this.personBitmapBytes = personBitmapBytes;
                    prePersonInfo = worker;
                    preLiveRate = liveRate;
                    //刷新文字显示
                    if (workerList.contains(personInfoExtra)) {
                        // A real match replaces the unrecognized placeholder in the list.
                        workerList.remove(personInfoExtra);
                    }
                    // A listed worker has already checked in during this session, so the
                    // re-check-in button is offered instead of uploading again. A new worker is
                    // uploaded at once.
                    if (workerList.contains(worker)) {
                        SoundUtil.vibrateOnce();
                        adapter.notifyDataSetChanged();
                        if (!recyclerViewTouched) {
                            recyclerShowFaceInfo.smoothScrollToPosition(workerList.indexOf(worker));
                        }
                        ll_resign.setVisibility(View.VISIBLE);
                    } else {
                        ll_resign.setVisibility(View.GONE);
                        SoundUtil.playQRCodeSound();
                        SoundUtil.vibrateOnce();
                        uploadDakaData(worker, personBitmapBytes, liveRate);
                    }
                    if (workerList.contains(personInfoExtra)) {
                        person_count.setText((workerList.size() - 1) + "");
                    } else {
                        person_count.setText(workerList.size() + "");
                    }
                }
            });
        }
    }

    private volatile PersonInfo prePersonInfo;
    /**
     * Last match and its photo and live rate, written by the recognition callback and read by the
     * re-check-in button.
     */
    private volatile byte[] personBitmapBytes;
    private volatile float preLiveRate;
    /**
     * Copied from ConfigUtil once, when the activity is constructed. Later config changes are not
     * seen here.
     */
    private float passLiveRate = ConfigUtil.passLiveRate;

    /**
     * Written only by the debounced runnable in dakaInAreaChange, 300 ms after the last fence
     * event.
     */
    private volatile boolean inDakaArea = false;

    private synchronized void uploadDakaData(PersonInfo personInfo, byte[] personBitmapBytes, float liveRate) {
        // Online, a check-in needs to be inside a fence, to have a location fix and to have the
        // activity not finishing. Offline mode skips all three checks. For example, inside a fence
        // but with no fix yet, nothing is sent and requestDaka stays false.
        if ((!inDakaArea || !(location != null && !isFinishing())) && !ConfigUtil.offlineMode) {
            //非离线模式下，不在打卡区域不上传数据
            return;
        }

        // requestDaka is raised only when a camera exists, and the camera preview is halted while
        // the request runs. Every exit below (dialog cancel, reject, offline save, upload success
        // or failure) must lower it and call resumePreview, or recognition stays blocked.
        if (toeonCamera != null) {
            requestDaka = true;
            toeonCamera.stopPreview();
        }
        //判断活体的分数
        //Check the score of live body
        if (ConfigUtil.liveVerifyState > 1 && liveRate < passLiveRate) {
            // A low score shows a warning. At liveVerifyState 2 the check-in is rejected, and at
            // any higher value it goes ahead once the user confirms.
            new AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setOnCancelListener(dialog -> {
                        requestDaka = false;
                        hideLoading();
                        if (toeonCamera != null && !toeonCamera.isReleased()) {
                            toeonCamera.resumePreview();
                        }
                    })
                    .setMessage(ConfigUtil.liveVerifyWarn)
                    .setPositiveButton("确定", (dialog, which) -> {
                        if (ConfigUtil.liveVerifyState == 2) {
                            dialog.dismiss();
                            requestDaka = false;
                            hideLoading();
                            if (toeonCamera != null && !toeonCamera.isReleased()) {
                                toeonCamera.resumePreview();
                            }
                        } else {
                            dialog.dismiss();
                            // A confirmed low score goes on to the same path as a passing one.
                            showLoading();
                            checkScreenshots(personInfo, personBitmapBytes, liveRate);
                        }
                    })
                    .show();
            return;
        }
        showLoading();
        checkScreenshots(personInfo, personBitmapBytes, liveRate);
    }

    /**
     * Offline, it saves the photo and request locally and hands them to FaceRecognizeModule.
     * Online, it uploads the photo, then the record that refers to it.
     */
    private void checkScreenshots(PersonInfo personInfo, byte[] personBitmapBytes, float liveRate) {
        if (ConfigUtil.offlineMode) {//离线模式
            ToastUtils.showIconMessage(this, "已保存离线打卡数据~", R.drawable.toast_success, "#2AA515");

            // The request is built first, because its uuid names the saved image file.
            UploadDakaDataReq dakaReq = getUploadDakaReq(TimeUtil.current(), liveRate, personInfo);
            DownLoadFileUtil.saveImg(this, personBitmapBytes, "offlineDakaData", dakaReq.getUuid() + ".jpg");
            // Rebuilt from the cache path with the same folder and file name passed to saveImg,
            // then attached as the record's only attachment.
            String offlineDakaDataPath = FileUtils.getCachePath(this) + "offlineDakaData/" + dakaReq.getUuid() + ".jpg";
            LogUtil.error("离线图片", offlineDakaDataPath);
            ArrayList<Attachment> attachments = new ArrayList<>();
            attachments.add(new Attachment(offlineDakaDataPath));
            dakaReq.setAttachments(attachments);

            FaceRecognizeModule.executeOfflineKaoqinCallback(dakaReq);

            // Adding the person here makes a later match show the re-check-in button instead of
            // saving again.
            if (workerList.contains(personInfo)) {
                adapter.notifyDataSetChanged();
                recyclerShowFaceInfo.scrollToPosition(workerList.indexOf(personInfo));
            } else {
                workerList.add(personInfo);
                adapter.notifyDataSetChanged();
                recyclerShowFaceInfo.scrollToPosition(workerList.size() - 1);
            }
            requestDaka = false;
            hideLoading();
            if (toeonCamera != null && !toeonCamera.isReleased()) {
                toeonCamera.resumePreview();
            }
            return;
        }

        // The photo file is named after the person, and its file id feeds the attendance record.
        RequestUtil.uploadFile(personInfo.getName() + ".jpg", personBitmapBytes, new ResponseCallback<FileRespEntity>() {
            @Override
            public void onSuccess(FileRespEntity fileRespEntity) {

                // The check-in time is taken after the photo upload succeeds, and the same value
                // goes into the request and the list entry.
                String dakaDate = TimeUtil.current();

                // Stored on the PersonInfo itself, which may be the listed entry, and then copied
                // into the request.
                personInfo.setCapturePhotoUrl(fileRespEntity.getData().getFileId());
                UploadDakaDataReq dakaReq = getUploadDakaReq(dakaDate, liveRate, personInfo);
                RequestUtil.uploadDakaData(dakaReq, new ResponseCallback<BaseResp>() {
                    @Override
                    public void onSuccess(BaseResp baseResp) {
                        requestDaka = false;
                        hideLoading();
                        // The list update, the count and the module callback happen only when the
                        // camera is still open. The success toast is shown either way.
                        if (toeonCamera != null && !toeonCamera.isReleased()) {
                            toeonCamera.resumePreview();
                            // runOnUiThread runs the block right away when already on the UI
                            // thread, and otherwise queues it there.
                            runOnUiThread(() -> {
                                personInfo.setDakaDate(dakaDate);

                                if (workerList.contains(personInfo)) {
                                    adapter.notifyDataSetChanged();
                                    recyclerShowFaceInfo.scrollToPosition(workerList.indexOf(personInfo));
                                } else {
                                    workerList.add(personInfo);
                                    adapter.notifyDataSetChanged();
                                    recyclerShowFaceInfo.scrollToPosition(workerList.size() - 1);
                                }
                                if (workerList.contains(personInfoExtra)) {
                                    person_count.setText((workerList.size() - 1) + "");
                                } else {
                                    person_count.setText(workerList.size() + "");
                                }
                                FaceRecognizeModule.executeKaoqinCallback();
                            });
                        }
                        ToastUtils.showIconMessage(FaceRecognizeActivity.this, "考勤成功!", R.drawable.toast_success, "#2AA515");
                    }

                    @Override
                    public void onFailure(String reason) {
                        // On a record failure the photo is already uploaded, but no list entry is
                        // added, so the same person can be uploaded again.
                        requestDaka = false;
                        hideLoading();
                        if (toeonCamera != null && !toeonCamera.isReleased()) {
                            toeonCamera.resumePreview();
                        }
                        ToastUtils.showIconMessage(FaceRecognizeActivity.this, reason, R.drawable.toast_failure, "#D81E06");
                    }
                });

            }

            @Override
            public void onFailure(String reason) {
                // Unlike the success path, the camera is resumed before the loading view is
                // hidden.
                requestDaka = false;
                if (toeonCamera != null && !toeonCamera.isReleased()) {
                    toeonCamera.resumePreview();
                }
                hideLoading();
                ToastUtils.showIconMessage(FaceRecognizeActivity.this, "上传抓拍人脸失败：" + reason, R.drawable.toast_failure, "#D81E06");
            }
        });
    }

    /**
     * Combines the project config, workState, the latest location and the recognized person into
     * one request. ConfigUtil.projectInfo must be set.
     */
    public UploadDakaDataReq getUploadDakaReq(String dakaDate, float liveRate, PersonInfo personInfo) {
        UploadDakaDataReq dakaDataReq = new UploadDakaDataReq();
        dakaDataReq.setOffline(ConfigUtil.offlineMode ? 1 : 0);
        // A random UUID followed by "-" and the current epoch milliseconds, which also names the
        // offline image.
        dakaDataReq.setUuid(UUID.randomUUID().toString() + "-" + (new Date().getTime()));
        // Computed from liveRate with the same rule the recognition callback applies to the
        // person.
        dakaDataReq.setLiveDetection(liveRate > passLiveRate ? 1 : 2);//活体验证结果

        dakaDataReq.setOrgId(ConfigUtil.projectInfo.getOrgId());
        dakaDataReq.setProjectName(ConfigUtil.projectInfo.getProjectName());
        dakaDataReq.setProjectId(ConfigUtil.projectInfo.getProjectId());
        dakaDataReq.setGroupId(ConfigUtil.projectInfo.getGroupManageId());
        dakaDataReq.setGroupName(ConfigUtil.projectInfo.getGroupManageName());
        dakaDataReq.setVendorApproachId(ConfigUtil.projectInfo.getVendorApproachId());
        dakaDataReq.setVendorApproachName(ConfigUtil.projectInfo.getVendorApproachName());

        dakaDataReq.setWorkState(workState);//上下班状态
        dakaDataReq.setAttendanceType("702401");//考勤方式
        dakaDataReq.setAttendanceDate(dakaDate);
        // The operator and personnelId are the configured user running the device, while
        // attendanceWorker is the recognized person.
        dakaDataReq.setAttendanceOperator(ConfigUtil.projectInfo.getPersonnelName());
        dakaDataReq.setPersonnelId(ConfigUtil.projectInfo.getPersonnelId());
        dakaDataReq.setAttendanceWorker(personInfo.getName());

        ArrayList<PersonInfo> personList = new ArrayList<>();
        // A fresh copy carrying only five fields of the person is sent as the one-entry detail
        // list.
        PersonInfo person = new PersonInfo();
        person.setPersonnelId(personInfo.getPersonnelId());
        person.setApproachId(personInfo.getApproachId());
        person.setPersonnelType(personInfo.getPersonnelType());
        person.setCapturePhotoUrl(personInfo.getCapturePhotoUrl());
        person.setLiveDetection(personInfo.getLiveDetection());

        personList.add(person);

        dakaDataReq.setLabAttendanceDtlList(personList);
        // Without a fix (only possible offline), the coordinates and place stay unset. The address
        // is added only when the fix came from the location client.
        if (location != null) {
            dakaDataReq.setJd(location.getLongitude());
            dakaDataReq.setWd(location.getLatitude());
            if (location instanceof AMapLocation)
                dakaDataReq.setSignInPlace(((AMapLocation) location).getAddress());
        }

        return dakaDataReq;
    }

    /**
     * Encodes the bitmap as JPEG at quality 100. Returns null if closing the stream throws.
     */
    public byte[] getPreviewFace(Bitmap bitmap) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] byteArray = bos.toByteArray();
            bos.close();
            return byteArray;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static class MyHandler extends Handler {
        /**
         * The activity is held weakly, so the handler object itself does not keep it alive.
         */
        public WeakReference<FaceRecognizeActivity> manager;

        public MyHandler(FaceRecognizeActivity manager) {
            this.manager = new WeakReference<>(manager);
        }
    }

    private static class GestureHandler extends Handler {
        public WeakReference<FaceRecognizeActivity> manager;

        public GestureHandler(FaceRecognizeActivity manager) {
            this.manager = new WeakReference<>(manager);
        }
    }

    /**
     * Last fix with error code 0 from the location client. onMyLocationChange does not write it.
     */
    private Location location;

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * Created and started in locate, and stopped in onDestroy if it was made.
     */
    public AMapLocationClient mlocationClient;
    public AMapLocationClientOption mLocationOption = null;

    /**
     * Only the first "outside the area" result shows a dialog. Later ones show a toast.
     */
    private volatile boolean firstTip = true;//首次提醒

    /**
     * The fix kept here is one of the upload conditions and supplies the request's coordinates and
     * address.
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Only a good fix (error code 0) is kept; after a failed one the last good fix stays.
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                this.location = aMapLocation;

            } else {
                //显示错误信息ErrCode是错误码，errInfo是错误信息，详见错误码表。
                Log.e("AmapError", "location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
            }
        }
    }

    /**
     * 围栏状态变化时更新是否在考勤范围内，首次不在范围内时弹窗提醒，之后仅提示
     *
     * @param fence    围栏id
     * @param isNotify 是否在该围栏内
     */
    public void dakaInAreaChange(String fence, boolean isNotify) {
        // Fence broadcasts keep arriving until onDestroy, so events are ignored once the activity
        // is finishing.
        if (isFinishing()) {
            return;
        }
        // Computed right away, so every event updates the per-fence map even when its UI step is
        // collapsed into a later one.
        final boolean inDakaAreaNow = calculateDakaArea(fence, isNotify);
        // This clears a pending fence change, not a delayed restart posted by startPreview. Fence
        // events arriving within 300 ms collapse into the last one.
        handler.removeCallbacksAndMessages(fenceChangeToken);
        HandlerCompat.postDelayed(handler, new Runnable() {
            @Override
            public void run() {
                // Written on the handler's thread, so the upload check and startPreviewInternal
                // see the settled area state.
                inDakaArea = inDakaAreaNow;
                if (inDakaArea) {
                    showToast("已进入考勤范围");
                } else {
                    if (firstTip) {
                        firstTip = false;
                        new AlertDialog.Builder(FaceRecognizeActivity.this)
                                .setTitle("提示")
                                .setMessage("当前地点不在考勤范围内~")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                    }
                                })
                                .show();
                    } else {
                        showToast("当前地点不在考勤范围内");
                    }
                }
                // While paused there is no surface. startPreviewInternal applies the current state
                // when it builds the next one.
                if (textureView != null) {
                    textureView.setFaceRecognize(inDakaArea || ConfigUtil.offlineMode);
                }
                if (inDakaArea) {
                    recyclerShowFaceInfo.setVisibility(View.VISIBLE);
                } else {
                    // Leaving the area also hides the re-check-in button, and the list stays
                    // hidden until a fence reports entry again.
                    ll_resign.setVisibility(View.GONE);
                    recyclerShowFaceInfo.setVisibility(View.GONE);
                }
            }
        }, fenceChangeToken, 300);
    }

    /**
     * Records this fence's state and reports whether any fence is on. For example, {围栏1: true,
     * 围栏2: false} gives true, and after 围栏1 goes false it gives false. A repeated fence id
     * overwrites its earlier state.
     */
    private boolean calculateDakaArea(String fence, boolean isNotify) {
        if (dakaFenceStatus == null) {
            dakaFenceStatus = new HashMap<>();
        }
        dakaFenceStatus.put(fence, isNotify);
        for (Boolean inArea : dakaFenceStatus.values()) {
            if (inArea) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void callback(final DrawInfo drawInfo, int recognizeWidth, int recognizeHeight) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_liveRate.setVisibility(View.VISIBLE);
                if (drawInfo == null) {
                    faceRectView.clearFaceInfo();
                    tv_liveRate.setText("");
                } else {
                    List<DrawInfo> drawInfoList = new ArrayList<>();
                    // Maps the rectangle from recognizer frame size to screen coordinates before
                    // drawing.
                    drawInfo.setRect(drawHelper.transformToScreenRect(drawInfo.getRect(), recognizeWidth, recognizeHeight));
                    drawInfoList.add(drawInfo);
                    drawPreviewInfo(drawInfoList);
                    // The label below the preview shows the text the recognizer put in the draw
                    // info's name.
                    tv_liveRate.setText(drawInfo.getName());
                }

            }
        });
    }

    private void drawPreviewInfo(List<DrawInfo> drawInfoList) {
        drawHelper.draw(faceRectView, drawInfoList);
    }

    //设置屏幕亮度
    private void setScreenBrightness() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.screenBrightness = 0.7843138F;
        getWindow().setAttributes(params);
    }

    @Override
    public void onMapLoaded() {

    }

    private boolean firstLocate = true;

    @Override
    public void onMyLocationChange(Location location) {
        if (isFinishing()) {
            return;
        }
        Log.e("onMyLocationChange：", location.toString());
        // On the first update the map zooms to fit the current position together with every fence
        // point.
        if (this.firstLocate) {
            Log.e("zoomToSpanWithCenter：", fencePointList.size() + "");
            //首次定位时一次对焦到当前位置和所有围栏点
            this.firstLocate = false;
            MapUtil.zoomToSpanWithCenter(mAMap, new LatLng(location.getLatitude(), location.getLongitude()), fencePointList);
        }
    }

    private void initSettings() {
        // Registers this activity for map-loaded and my-location callbacks, so onMyLocationChange
        // receives the map's location updates.
        UiSettings mUiSettings = mAMap.getUiSettings();//实例化UiSettings类对象
        mUiSettings.setZoomControlsEnabled(false);//控制是否显示缩放按钮，ture 为显示，false为不显示
        mUiSettings.setCompassEnabled(true);//控制指南针图标显示，true 为显示
        mUiSettings.setScaleControlsEnabled(true);//控制比例尺控件是否显示，true为显示
        mAMap.setOnMapLoadedListener(this);
        mAMap.setOnMyLocationChangeListener(this);
    }

    private void geoFence() {
        // All fence polygons are flattened into one point list, used only for the first zoom.
        fencePointList = new ArrayList<>();
        if (ConfigUtil.fencePointList != null) {
            for (ArrayList<LatLng> item : ConfigUtil.fencePointList) {
                fencePointList.addAll(item);
            }
        }
        mGeoFenceClient = new GeoFenceClient(getApplicationContext());
        mGeoFenceClient.setActivateAction(3);
        // Each polygon becomes its own fence with custom id 围栏1, 围栏2 and so on, and is drawn on
        // the map.
        int fencePoint = 1;
        if (ConfigUtil.fencePointList != null) {
            for (ArrayList<LatLng> item : ConfigUtil.fencePointList) {
                List<DPoint> dPoints = new ArrayList<DPoint>();
                for (LatLng point : item) {
                    dPoints.add(new DPoint(point.latitude, point.longitude));
                }
                mGeoFenceClient.addGeoFence(dPoints, "围栏" + fencePoint);
                MapUtil.drawPolygon(dPoints, this, mAMap);
                fencePoint++;
            }
        }
        // The fence client sends its events as broadcasts with this action, which the receiver
        // below handles.
        mGeoFenceClient.createPendingIntent(GEOFENCE_BROADCAST_ACTION);
        //接受系统广播和自定义广播
        mGeoFenceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // The connectivity action is also delivered to this receiver, but it falls through
                // this check and is ignored.
                if (action.equals(GEOFENCE_BROADCAST_ACTION)) {
                    Bundle bundle = intent.getExtras();
                    int status = bundle.getInt("event");
                    String customId = bundle.getString("customId");
                    String fenceId = bundle.getString("fenceid");
                    GeoFence fence = bundle.getParcelable("fence");
                    Log.e("mGeoFenceReceiver", "status--" + status + "customId--" + customId + "fenceId--" + fenceId);
                    // Status 1 marks this fence as entered and 2 as left. Any other status is
                    // ignored.
                    if (status == 1) {
                        dakaInAreaChange(fenceId, true);
                    } else if (status == 2) {
                        dakaInAreaChange(fenceId, false);
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(GEOFENCE_BROADCAST_ACTION);
        // Not exported, so only broadcasts from inside the app can reach the receiver.
        ContextCompat.registerReceiver(this, mGeoFenceReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the location settings screen runs the GPS check again, so it keeps
        // asking until GPS is on.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTION_REQUEST_LOCATION_SETTINGS) {
            ToolUtils.checkGPS(this, ACTION_REQUEST_LOCATION_SETTINGS);
        }
    }

    /**
     * Starts two location sources: the map's blue dot every 5000 ms, which drives
     * onMyLocationChange, and a high-accuracy client with addresses every 2000 ms, which drives
     * onLocationChanged.
     */
    private void locate() {
        //请求打开Gps
        ToolUtils.checkGPS(FaceRecognizeActivity.this, ACTION_REQUEST_LOCATION_SETTINGS);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.interval(5000);
        mAMap.setMyLocationStyle(myLocationStyle);
        mAMap.getUiSettings().setMyLocationButtonEnabled(true);

        mAMap.setMyLocationEnabled(true);
        try {
            //初始化定位
            mlocationClient = new AMapLocationClient(this);
            //初始化定位参数
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);

            //设置定位模式为High_Accuracy，高精度模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

            //设置是否返回地址信息
            mLocationOption.setNeedAddress(true);

            //设置定位间隔,单位毫秒
            mLocationOption.setInterval(1000 * 2);
            //给定位客户端对象设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            //启动定位
            mlocationClient.startLocation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map view must be given the saved state so it can restore itself through onCreate.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        // The preview is started here, not in onCreate, so it starts on first launch and after
        // every pause.
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume()
        mMapView.onResume();
        checkPreviewPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera and surface while in the background. onResume builds new ones.
        mMapView.onPause();
        // a restart still pending from a camera switch; onResume starts the preview again
        handler.removeCallbacksAndMessages(previewStartToken);
        stopPreview();
    }

    @Override
    protected void onDestroy() {
        // Releases the map, the fences and the location client, and unregisters the fence receiver
        // registered in geoFence.
        super.onDestroy();
        mAMap.setOnMyLocationChangeListener(null);
        mMapView.onDestroy();
        mGeoFenceClient.removeGeoFence();

        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        unregisterReceiver(mGeoFenceReceiver);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.single_camera_recycler_view_person) {
            onRecyclerShowFaceViewTouched();
            return false;
        }
        if (v.getId() == R.id.single_camera_texture_preview) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // 主点按下
                case MotionEvent.ACTION_DOWN:
                    mode = MODE_INIT;
                    break;
                //副点按下
                case MotionEvent.ACTION_POINTER_DOWN:
                    mode = MODE_ZOOM;
                    /** 计算两个手指间的距离 */
                    startDis = ToolUtils.twoPointDistance(event);
                    break;
                //移动事件
                case MotionEvent.ACTION_MOVE:
                    isMove = true;
                    if (mode == MODE_ZOOM) {
                        //只有同时触屏两个点的时候才执行
                        if (event.getPointerCount() < 2) {
                            return true;
                        }
                        float endDis = ToolUtils.twoPointDistance(event);// 结束距离
                        //每变化10f zoom变1
                        int scale = (int) ((endDis - startDis) / 10f);
                        // no camera while one is being switched
                        if (scale != 0 && toeonCamera != null) {
                            //限制在0到最大缩放之间
                            int zoom = toeonCamera.getZoom() + scale;
                            // Each full 10 px change in finger distance moves the zoom by one
                            // step, clamped to 0 and the maximum. For example, 100→135 px gives
                            // +3, and zoom 5 becomes 8 if the maximum allows it. The reference
                            // distance moves only when a step is applied, so smaller moves add up.
                            zoom = (zoom > toeonCamera.getMaxZoom() ? toeonCamera.getMaxZoom() : zoom);
                            zoom = (zoom < 0 ? 0 : zoom);
                            toeonCamera.setZoom(zoom);
                            startDis = endDis;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    isMove = false;
                    break;
                default:
                    break;
            }
        }
        // Preview touches are consumed, so the gesture stays with this listener.
        return true;
    }
}
