/*
 * Runs a camera preview that searches for faces and, when a person is recognized, plays a sound,
 * vibrates, hands that person to the attendance-record jump and closes. onResume checks
 * permissions and starts the preview, and onPause cancels any pending restart and tears the
 * preview down. The surface view reports face boxes and recognition results through the two
 * callback methods. Both switch to the UI thread: one draws boxes through DrawHelper, the other
 * keeps a single "no face" placeholder at the end of a horizontal result list. Touching that list
 * pauses auto-scroll for 3.5 seconds.
 */
package com.ixvelin.lwglbase.activity;

import android.Manifest;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.ixvelin.lwgl.R;
import com.ixvelin.lwglbase.FaceRecognizeModule;
import com.ixvelin.lwglbase.camera.ToeonCamera;
import com.ixvelin.lwglbase.camera.ToeonSurfaceview;
import com.ixvelin.lwglbase.entity.PersonInfo;
import com.ixvelin.lwglbase.model.DrawInfo;
import com.ixvelin.lwglbase.util.ConfigUtil;
import com.ixvelin.lwglbase.util.DrawHelper;
import com.ixvelin.lwglbase.util.LogUtil;
import com.ixvelin.lwglbase.util.SoundUtil;
import com.ixvelin.lwglbase.util.StatusBarUtil;
import com.ixvelin.lwglbase.util.face.DrawInfoCallback;
import com.ixvelin.lwglbase.util.face.RecognizeCallback;
import com.ixvelin.lwglbase.widget.FaceRectView;
import com.ixvelin.lwglbase.widget.FaceSearchResultAdapter;
import com.quanetia.id3xx.util.LogHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 人脸搜索
 */
public class ScanActivity extends BaseActivity implements RecognizeCallback,DrawInfoCallback {
    private static final String TAG                           = "RegisterAndRecognize";
    private static final int    ACTION_REQUEST_PREVIEW_PERMISSIONS = 0x001;//预览权限
    /**
     * All of these go in one request, and the preview starts only when every one is granted.
     */
    private static final String[] NEEDED_PERMISSIONS                    = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
    };
    /**
     * Used only to delay preview restarts, and onPause clears its queue.
     */
    private Handler handler = new MyHandler(this);
    private ToeonSurfaceview    textureView;
    private ToeonCamera         toeonCamera;
    private FaceRectView faceRectView;
    private FrameLayout facePreview;

    /**
     * Kept apart from handler, since each one's removeCallbacksAndMessages(null) clears only its
     * own queue: resetting the touch timer can't cancel a pending preview restart, and onPause
     * can't cancel the touch timer.
     */
    private Handler gestureHandler = new GestureHandler(this);

    private RecyclerView recyclerShowFaceInfo;
    /**
     * While true, new results don't scroll the list to its end.
     */
    private volatile boolean recyclerViewTouched;
    /**
     * Backing list of the adapter; in this class only personInfoExtra is ever added, and it is
     * removed before being added again.
     */
    private ArrayList<PersonInfo> workerList;
    private FaceSearchResultAdapter adapter;
    /**
     * One reused object that stands for "nobody recognized"; its hasFace flag tells the list
     * whether a face was seen within range.
     */
    private PersonInfo personInfoExtra;

    /**
     * Starts on the back camera; changeCamera toggles it and keeps the DrawHelper mirror flag in
     * step.
     */
    private int     mCameraId    = Camera.CameraInfo.CAMERA_FACING_BACK;
    //from configUtil
    private float passLiveRate = ConfigUtil.passLiveRate;

    //画图
    private DrawHelper drawHelper;
    private View statusBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists from KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().setAttributes(params);
        }
        // Locks the current orientation, so the preview size and the rotation of 90 given to
        // DrawHelper stay fixed while scanning.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        initView();
        // Must run before any recognition callback, since the null-result branch reads
        // personInfoExtra.
        initPersonInfoExtra();
        SoundUtil.prepare();//音频初始化
    }

    private void initPersonInfoExtra() {
        personInfoExtra = new PersonInfo();
        personInfoExtra.setHasFace(false);//没人脸,前端显示反馈
    }

    /**
     * Stops the preview at once but reopens it only after the 200 ms delay in startPreview. The
     * mirror flag is true only for the front camera, so drawn boxes match the mirrored image, e.g.
     * back to front sets mirror true.
     */
    public void changeCamera(View view) {
        stopPreview();
        LogUtil.error("changeCamera","changeCamera");
        if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT){
            mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            if (drawHelper != null) {
                drawHelper.setMirror(false);
            }
        }else {
            mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            if (drawHelper != null) {
                drawHelper.setMirror(true);
            }
        }
        startPreview();
    }

    public void backPress(View view){
        finish();
    }

    /**
     * Finishing here makes later recognizer callbacks hit the isFinishing check and return early.
     */
    public void jumpToRecord(PersonInfo personInfo){
        FaceRecognizeModule.jumpToKaoQinRecord(personInfo);
        finish();
    }

    /**
     * Toggles the light, then sets the icon from the state read back afterwards; the clicked view
     * must be an ImageView, and nothing happens before a camera has been created.
     */
    public void lightOnOff(View view){
        if (toeonCamera != null){
            toeonCamera.turnLightStatus();
            if (toeonCamera.getLightStatus()) {
                ((ImageView)view).setImageResource(R.drawable.light_on);
            }else {
                ((ImageView)view).setImageResource(R.drawable.light_off);
            }
        }
    }

    private void initView() {
        statusBarView = findViewById(com.taobao.weex.R.id.status_bar_view);
        faceRectView = findViewById(R.id.single_camera_face_rect_view);
        facePreview = findViewById(R.id.single_camera_texture_preview);

        //显示人脸列表
        recyclerShowFaceInfo = findViewById(R.id.single_camera_recycler_view_person);
        workerList = new ArrayList<>();
        adapter = new FaceSearchResultAdapter(workerList,this);
        recyclerShowFaceInfo.setAdapter(adapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerShowFaceInfo.setLayoutManager(linearLayoutManager);
        recyclerShowFaceInfo.setItemAnimator(new DefaultItemAnimator());
        recyclerShowFaceInfo.setFocusableInTouchMode(false);
        recyclerShowFaceInfo.setFocusable(false);

        //预览
        facePreview.post(() -> {
            if (drawHelper == null) {
                drawHelper = new DrawHelper(facePreview.getWidth(),facePreview.getHeight(),
                        facePreview.getWidth(),facePreview.getHeight(),
                        90, mCameraId,
                        mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT,false,false);
            }
        });

        //手指触碰访问区域
        recyclerShowFaceInfo.setOnTouchListener((view, motionEvent) -> {
            onRecyclerShowFaceViewTouched();
            return false;
        });

        statusBarView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, StatusBarUtil.getStatusBarHeight(this)));

    }

    /**
     * Each touch restarts the 3500 ms window, because earlier pending resets are removed first;
     * e.g. touches at 0 s and 2 s keep auto-scroll off until 5.5 s.
     */
    private void onRecyclerShowFaceViewTouched(){
        recyclerViewTouched = true;
        gestureHandler.removeCallbacksAndMessages(null);
        gestureHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerViewTouched = false;
            }
        },3500);
    }

    /**
     * 检查权限
     */
    private void checkPreviewPermissions() {
        // Starts the preview directly when everything is already granted; otherwise the result
        // arrives in afterRequestPermission.
        if (checkPermissions(NEEDED_PERMISSIONS)) {
            startPreviewInternal();
        } else {
            ActivityCompat.requestPermissions(this, NEEDED_PERMISSIONS, ACTION_REQUEST_PREVIEW_PERMISSIONS);
        }
    }

    /**
     * 获取权限回调
     */
    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {
        if (requestCode == ACTION_REQUEST_PREVIEW_PERMISSIONS) {
            if (isAllGranted) {
                startPreviewInternal();
            } else {
                showToast(getString(R.string.permission_denied));
            }
        }
    }

    /**
     * The 200 ms delay runs on handler, so onPause can drop a restart that is still waiting.
     */
    private void startPreview() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startPreviewInternal();
            }
        },200);
    }

    /**
     * 开始预览
     */
    private void startPreviewInternal() {
        // Posted to the frame so its measured size is available. A new ToeonCamera is made on each
        // start, and if opening fails the frame is left empty with no surface view.
        facePreview.post(() -> {
            try {
                toeonCamera = new ToeonCamera(ScanActivity.this);
                facePreview.removeAllViews();
                boolean openResult = toeonCamera.openCamera(mCameraId,facePreview.getMeasuredWidth(),facePreview.getMeasuredHeight());
                if (!openResult){
                    return;
                }
                // Passes the preview height before its width, the swapped order that goes with the
                // 90 degree rotation given to DrawHelper.
                drawHelper.updateLayoutParams(ToeonCamera.PREVIEW_HEIGHT,ToeonCamera.PREVIEW_WIDTH);
                textureView = new ToeonSurfaceview(ScanActivity.this);
                textureView.init(toeonCamera,false,
                        ScanActivity.this,ScanActivity.this,ScanActivity.this);
                // The view is added before recognition is switched on, and this activity is passed
                // in as its callbacks.
                facePreview.addView(textureView);
                // From here on, results arrive in the two callback methods below.
                textureView.setFaceRecognize(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Releases the surface view before dropping the camera reference; any exception is only
     * printed, so onPause and changeCamera carry on.
     */
    private void stopPreview() {
        try {
            if (textureView != null) {
                textureView.onPause();
                textureView.deinit();
                textureView = null;
            }
            toeonCamera = null;
            facePreview.removeAllViews();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void callback(PersonInfo personInfo,byte[] personBitmapBytes,boolean hasFaceInOneMeter, double distance, long useTime,float liveRate) {
        if (isFinishing()) return;//activity finishing 时不需要回调
        LogHelper.e("distance:--"+distance);
        // Clears the placeholder and sets its face flag, then either moves it to the end (remove,
        // then add) or adds it, so the list holds it once. It scrolls to the last index unless the
        // list was touched recently; e.g. a one-item list keeps size 1, and the scroll targets
        // index 0.
        if (personInfo == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    personInfoExtra.clearAttr();
                    personInfoExtra.setHasFace(hasFaceInOneMeter);//没人脸,前端显示反馈
                    if (workerList.contains(personInfoExtra)) {
                        workerList.remove(personInfoExtra);
                        workerList.add(personInfoExtra);
                        adapter.notifyDataSetChanged();
                        if (!recyclerViewTouched)
                            recyclerShowFaceInfo.smoothScrollToPosition(workerList.size() - 1);
                    } else {
                        workerList.add(personInfoExtra);
                        adapter.notifyDataSetChanged();
                        if (!recyclerViewTouched)
                            recyclerShowFaceInfo.smoothScrollToPosition(workerList.size() - 1);
                    }
                }
            });

        }else {
            // Drops the placeholder first so it doesn't show beside a real result, then plays the
            // sound, vibrates and jumps, which finishes the activity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.error("PersonInfo: ",JSON.toJSONString(personInfo));
                    if (workerList.contains(personInfoExtra)){
                        workerList.remove(personInfoExtra);//防止出现两个无脸对象
                    }
                    SoundUtil.playQRCodeSound();
                    SoundUtil.vibrateOnce();
                    jumpToRecord(personInfo);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the preview comes back after returning from the background or a
        // permission dialog.
        checkPreviewPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // a restart still pending from a camera switch; onResume starts the preview again
        handler.removeCallbacksAndMessages(null);
        stopPreview();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void callback(DrawInfo drawInfo,int width, int height) {
        // A null drawInfo clears the overlay. Otherwise its rect is converted in place from frame
        // coordinates, sized width by height, to screen coordinates before it is drawn.
        if (this.isFinishing())return;//活动finish，不需要开启线程画图
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (drawInfo == null){
                    faceRectView.clearFaceInfo();
                }else {
                    List<DrawInfo> list = new ArrayList<>();
                    drawInfo.setRect(drawHelper.transformToScreenRect(drawInfo.getRect(),width,height));
                    list.add(drawInfo);
                    drawPreviewInfo(list);
                }
            }
        });
    }

    /**
     * 画框
     */
    private void drawPreviewInfo(List<DrawInfo> drawInfoList) {
        drawHelper.draw(faceRectView, drawInfoList);
    }


    /**
     * Static, with only a weak reference to the activity, so delayed posts don't hold it strongly;
     * it is used only for postDelayed.
     */
    private static class MyHandler extends Handler{

        public WeakReference<ScanActivity> manager;

        public MyHandler(ScanActivity scanActivity){
            manager = new WeakReference<ScanActivity>(scanActivity);
        }

    }

    private static class GestureHandler extends  Handler{

        public WeakReference<ScanActivity> manager;

        public GestureHandler(ScanActivity scanActivity){
            manager = new WeakReference<ScanActivity>(scanActivity);
        }

    }

}
