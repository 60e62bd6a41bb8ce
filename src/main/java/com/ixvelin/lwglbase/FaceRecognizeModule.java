/*
 * Bridges a uni-app page to native face-recognition, attendance and update features, with each
 * method marked UniJSMethod callable from script and replying through UniJSCallback. checkUpdate
 * runs a chain: it fetches the model version, and if needed updateModelLib asks for permissions
 * and starts an UpdateManager download. After that, downloadSuccess or checkFaceLib continues to
 * doGetPersonInfo, which syncs the person library and answers the stored checkUpdateCallback.
 * localFaceRecognize extracts faces from images on a background executor, matches them against the
 * local face list and replies with known and unknown people. Static callbacks let other screens
 * push attendance, offline-punch and scan results back to script. Toasts, loading dialogs and
 * model updates do nothing until init or updateApp has captured an Activity as activityContext.
 */
package com.ixvelin.lwglbase;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.king.app.updater.AppUpdater;
import com.king.app.updater.callback.UpdateCallback;
import com.ixvelin.lwgl.R;
import com.ixvelin.lwglbase.activity.FaceRecognizeActivity;
import com.ixvelin.lwglbase.activity.ScanActivity;
import com.ixvelin.lwglbase.activity.SelectWorkStatusActivity;
import com.ixvelin.lwglbase.common.GlobalApp;
import com.ixvelin.lwglbase.entity.PersonInfo;
import com.ixvelin.lwglbase.entity.req.PersonInfoReq;
import com.ixvelin.lwglbase.entity.req.UploadDakaDataReq;
import com.ixvelin.lwglbase.entity.resp.ModelLibResultResp;
import com.ixvelin.lwglbase.entity.resp.PageResp;
import com.ixvelin.lwglbase.entity.resp.TestPersonResp;
import com.ixvelin.lwglbase.faceserver.FaceServer;
import com.ixvelin.lwglbase.interfaces.DownloadCallback;
import com.ixvelin.lwglbase.model.PersonFeature;
import com.ixvelin.lwglbase.model.TestPerson;
import com.ixvelin.lwglbase.model.mtcnn.MobileFaceNet;
import com.ixvelin.lwglbase.util.AppExecutors;
import com.ixvelin.lwglbase.util.ConfigUtil;
import com.ixvelin.lwglbase.util.LogUtil;
import com.ixvelin.lwglbase.util.TimeUtil;
import com.ixvelin.lwglbase.util.ToastUtils;
import com.ixvelin.lwglbase.util.ToolUtils;
import com.ixvelin.lwglbase.util.UpdateManager;
import com.ixvelin.lwglbase.util.download.DownLoadFileUtil;
import com.ixvelin.lwglbase.util.request.RequestUtil;
import com.ixvelin.lwglbase.util.request.ResponseCallback;
import com.ixvelin.lwglbase.widget.MyLoadingDialog;
import com.ixvelin.lwglbase.widget.ProgressDialog;
import com.quanetia.id3xx.util.LogHelper;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaceRecognizeModule extends UniModule implements DownloadCallback {
    String TAG = getClass().getSimpleName();
    private AppUpdater appUpdater;
    private ProgressDialog progressDialog;
    /**
     * Request code that makes afterRequestPermission resume the person-library check once
     * permissions are granted.
     */
    private static final int ACTION_REQUEST_PERMISSIONS = 0x8011;
    /**
     * Request code that makes afterRequestPermission resume the model download with the stored
     * modelLibResult.
     */
    private static final int ACTION_REQUEST_PERMISSIONS_UPDATE_MODEL = 0x8012;
    /**
     * Static and shared by every module instance; init replaces it on API 28+ with a copy that
     * adds FOREGROUND_SERVICE, so the change also reaches later instances.
     */
    private static String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };
    /**
     * Static so that executeKaoqinCallback can reach it from other classes; each call to
     * setKaoqinCallback replaces the previous one.
     */
    private static UniJSCallback kaoqinCallback;
    /**
     * Static so executeOfflineKaoqinCallback can forward offline punch data; the last registered
     * callback wins.
     */
    private static UniJSCallback offlineCallback;

    /**
     * Set by setScanCallback and answered by jumpToKaoQinRecord with a personnel id.
     */
    private static UniJSCallback scanCallback;


    /**
     * Kept between calls so that a new update request can detect a download already in progress
     * and refuse to start a second one.
     */
    private UpdateManager updateManager;
    /**
     * Remembers the force flag across a permission request, so afterRequestPermission and
     * downloadSuccess can replay checkFaceLib with it.
     */
    private boolean forceUpdate;
    /**
     * Remembered so the model update can be restarted after the user grants permissions.
     */
    private ModelLibResultResp modelLibResult;
    /**
     * Callback from the latest checkUpdate call; doGetPersonInfo and downloadSuccess answer
     * through it after checkUpdate has returned.
     */
    private UniJSCallback checkUpdateCallback;
    private Activity activityContext;
    /**
     * Decides whether a finished or already-current model check goes on to sync the person library
     * or just replies "success".
     */
    private boolean checkFaceLib;

    /**
     * Stores the config passed from script and captures the hosting Activity; later UI helpers
     * depend on that Activity.
     */
    @UniJSMethod(uiThread = false)
    public void init(JSONObject data, UniJSCallback callback) {
        Log.e(TAG, "init--" + data);
        // FOREGROUND_SERVICE is a normal permission from API 28 on, so the list only grows there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            NEEDED_PERMISSIONS = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.FOREGROUND_SERVICE
            };
        }
        ConfigUtil.initConfig(mWXSDKInstance.getContext(), data);
        // The Activity is captured only once and only when the instance context is an Activity.
        if (this.activityContext == null && mWXSDKInstance.getContext() instanceof Activity) {
            this.activityContext = (Activity) mWXSDKInstance.getContext();
        }

        if (callback != null) {
            // An empty-string reply tells script that init finished; invokeAndKeepAlive keeps the
            // callback usable for later replies.
            callback.invokeAndKeepAlive("");
        }
    }

    @UniJSMethod(uiThread = false)
    public void setKaoqinCallback(UniJSCallback callback) {
        Log.e(TAG, "setKaoqinCallback--");
        kaoqinCallback = callback;
    }

    @UniJSMethod(uiThread = false)
    public boolean is4GOnly() {
        Log.e(TAG, "is4GOnly--");
        return ToolUtils.is4GOnly(mWXSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public void getLocalPersonLib(UniJSCallback callback) {
        Log.e(TAG, "getLocalPersonLib--");
        JSONObject data = new JSONObject();
        // The face list is turned into a string and parsed back into a fastjson JSONArray, so it
        // can be put into the reply object.
        JSONArray personInfoList = JSONArray.parseArray(FaceServer.getInstance().getFaceListArray().toString());
        // The reply carries the last sync time so script can tell how current the list is.
        data.put("lastUpdateTime", ConfigUtil.getLastUpdateTime());
        data.put("list", personInfoList);
        if (callback != null) {
            callback.invokeAndKeepAlive(data);
        }
    }


    @UniJSMethod(uiThread = false)
    public void setOfflineCallback(UniJSCallback callback) {
        Log.e(TAG, "setOfflineCallback--");
        offlineCallback = callback;
    }


    @UniJSMethod(uiThread = false)
    public void deleteLocalOfflinePic(String localUrl) {
        Log.e(TAG, "deleteLocalOfflinePic--" + localUrl);
        try {
            if (localUrl != null) {
                // The boolean result of delete is ignored, and any exception is only printed, so
                // script gets no feedback either way.
                new File(localUrl).delete();
                LogUtil.error("删除考勤拍照图片", localUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads and installs an app package from a URL while showing a progress dialog; a forced
     * update gives the user no way to leave.
     */
    @UniJSMethod(uiThread = false)
    public void updateApp(JSONArray array) {
        // Captures the Activity here too, because updateApp may be called without init, and the
        // dialog callbacks need activityContext.
        if (this.activityContext == null && mWXSDKInstance.getContext() instanceof Activity) {
            this.activityContext = (Activity) mWXSDKInstance.getContext();
        }
        Log.e(TAG, "updateApp--" + array);
        // Index 0 is the force flag and index 1 the download URL; for example, [false, url] gives
        // a dialog with "后台下载" and "取消" buttons.
        boolean isForce = array.getBooleanValue(0);
        String url = array.getString(1);
        (appUpdater = new AppUpdater.Builder()
                //设置更新的地址
                .setUrl(url).build(mWXSDKInstance.getContext())
                .setUpdateCallback(new UpdateCallback() {
                    @Override
                    public void onStart(String url) {
                        // Callbacks may arrive off the UI thread, so every dialog change is posted
                        // through runOnUiThread.
                        if (activityContext != null) {
                            activityContext.runOnUiThread(() -> {
                                progressDialog = new ProgressDialog(mWXSDKInstance.getContext(), "正在升级...", !isForce, !isForce);
                                // With isForce the dialog gets no buttons.
                                if (!isForce) {
                                    progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "后台下载", (dialog, which) -> {
                                        if (progressDialog != null && !progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                    });
                                    progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (dialog, which) -> {
                                        if (progressDialog != null && !progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        // Cancelling stops the running download through the
                                        // AppUpdater kept in the field.
                                        appUpdater.stop();
                                    });
                                }
                                progressDialog.show();
                            });
                        }

                    }

                    @Override
                    public void onDownloading(boolean isDownloading) {

                    }

                    @Override
                    public void onProgress(long progress, long total, boolean isChange) {
                        if (activityContext != null) {
                            activityContext.runOnUiThread(() -> {
                                // The percentage is progress*100/total, computed in long before
                                // the cast; for example, 512 of 2048 bytes gives 25.
                                progressDialog.refreshProgress((int) (progress * 100 / total));
                            });
                        }


                    }

                    @Override
                    public void onFinish(File file) {
                        // A forced update keeps its dialog open after the download finishes; only
                        // an optional one closes it.
                        if (progressDialog != null && progressDialog.isShowing() && !isForce && activityContext != null) {
                            activityContext.runOnUiThread(() -> {
                                progressDialog.dismiss();
                            });
                        }

                    }

                    @Override
                    public void onError(Exception e) {
                        LogUtil.error("onError-updateApp", e.getMessage());
                        // The user always sees a toast on error; only a non-forced dialog is
                        // dismissed.
                        showToast("下载失败!");
                        if (!isForce) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                })).start();
    }

    /**
     * Starts the model check and, depending on flags, the person-library sync; it may reply more
     * than once through the kept-alive callback.
     */
    @UniJSMethod(uiThread = false)
    public void checkUpdate(UniJSCallback callback, JSONObject param) {
        // checkFaceLib defaults to true when param is null or has no "checkFaceLib" key, and is
        // false only when the key is explicitly false.
        checkFaceLib = param == null || param.get("checkFaceLib") == null || param.getBooleanValue("checkFaceLib");
        checkUpdateCallback = callback;

        Log.e(TAG, "checkUpdate--" + param);
        // A local model code of 0 is treated as "no model yet", which picks the download message
        // rather than the upgrade one.
        int modelCode = ConfigUtil.getModelCode(mWXSDKInstance.getContext());
        LogUtil.error("checkModelLib", "modelCode:" + modelCode);

        showLoading("请稍后...");
        RequestUtil.getModelVersion(new ResponseCallback<ModelLibResultResp>() {
            @Override
            public void onSuccess(ModelLibResultResp result) {
                hideLoading();
                // A server version above the local one, or no local version, triggers a download;
                // for example, local 3 and server 5 update, while local 5 and server 5 fall
                // through to the file check.
                if (modelCode < result.getData().getUpdateNo() || modelCode == 0) {
                    updateModelLib(result);
                    if (callback != null) {
                        // This reply only reports that the download started; completion arrives
                        // later through downloadSuccess on checkUpdateCallback.
                        callback.invokeAndKeepAlive(modelCode != 0 ? "升级模型中" : "下载模型中");
                    }
                } else {
                    // Even with a current version code, a missing model file on disk forces a
                    // fresh download.
                    if (ConfigUtil.checkModelFileExist(mWXSDKInstance.getContext())) {
                        // While a download runs, the user only gets a toast and the callback is
                        // not invoked.
                        if (updateManager != null && updateManager.isUpdatingModelLib()) {
                            showToast("正在更新模型文件，请更新完毕后重试~");
                        } else {
                            if (checkFaceLib) {
                                // The "force" key of param decides between a full and an
                                // incremental person-library sync.
                                checkFaceLib(param != null && param.getBooleanValue("force"));
                            } else {
                                if (callback != null) {
                                    callback.invokeAndKeepAlive("success");
                                }
                            }
                        }
                    } else {
                        updateModelLib(result);
                        if (callback != null) {
                            callback.invokeAndKeepAlive("下载模型中");
                        }
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                // The loading dialog is closed on both success and failure, so it never stays up
                // after the request ends.
                hideLoading();
                showToast(message);
                if (callback != null) {
                    callback.invokeAndKeepAlive("获取模型失败: " + message);
                }
            }
        });
    }

    /**
     * Starts the model download on the UI thread, first asking for the needed permissions if any
     * are missing.
     */
    private void updateModelLib(ModelLibResultResp modelLibResult) {
        // Without a captured Activity, nothing is stored or started.
        if (activityContext != null) {
            activityContext.runOnUiThread(() -> {
                // Stored before the permission check, so afterRequestPermission can restart the
                // update with the same response after a grant.
                this.modelLibResult = modelLibResult;
                if (checkPermissions(NEEDED_PERMISSIONS)) {
                    // A second update is refused while one is still running, which keeps a single
                    // UpdateManager at a time.
                    if (updateManager != null && updateManager.isUpdatingModelLib()) {
                        showToast("正在更新模型文件，请更新完毕后重试~");
                    } else {
                        // This module is passed as the DownloadCallback, so downloadSuccess is
                        // where the chain continues.
                        updateManager = new UpdateManager(activityContext, modelLibResult, this);
                        updateManager.startUpdatingLib();
                    }
                } else {
                    // The answer comes back through onRequestPermissionsResult with the
                    // update-model request code.
                    PermissionControler.requestPermissions(activityContext, NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS_UPDATE_MODEL);
                }
            });

        }

    }

    @UniJSMethod(uiThread = false)
    public void jumpToFaceRecognizeActivity(JSONObject param) {
        Log.e(TAG, "jumpToFaceRecognizeActivity--" + param);
        // A given workState goes straight to the recognition screen; without one the user first
        // picks a status.
        String state = param.getString("workState");
        if (state != null) {
            Intent intent = new Intent(mWXSDKInstance.getContext(), FaceRecognizeActivity.class);
            intent.putExtra("workState", state);
            mWXSDKInstance.getContext().startActivity(intent);
        } else {
            Intent intent = new Intent(mWXSDKInstance.getContext(), SelectWorkStatusActivity.class);
            mWXSDKInstance.getContext().startActivity(intent);
        }
    }

    /**
     * Stores the scan callback and opens the scan screen; the personnel id arrives later through
     * jumpToKaoQinRecord.
     */
    @UniJSMethod(uiThread = false)
    public void setScanCallback(UniJSCallback callback) {
        scanCallback = callback;
        Log.e(TAG, "setScanCallback--");
        Intent intent = new Intent(mWXSDKInstance.getContext(), ScanActivity.class);
        mWXSDKInstance.getContext().startActivity(intent);
    }


    @UniJSMethod(uiThread = false)
    public void jumpToFaceScanActivity() {
        Log.e(TAG, "jumpToFaceScanActivity--");
        // Opens the same scan screen without touching scanCallback, so any earlier registered
        // callback still receives the result.
        Intent intent = new Intent(mWXSDKInstance.getContext(), ScanActivity.class);
        mWXSDKInstance.getContext().startActivity(intent);
    }


    @UniJSMethod(uiThread = false)
    public void localFaceRecognize(String imgs, UniJSCallback callback) {
        // Image references are joined with "---"; the log shows only their count, for example
        // "a---b---c" logs 3.
        Log.e(TAG, "localFaceRecognize--" + (imgs == null ? "null" : imgs.split("---").length + ""));
        recognize(callback, imgs);
    }


    /**
     * Called from other classes after a punch; it does nothing when script never registered a
     * callback.
     */
    public static void executeKaoqinCallback() {
        if (kaoqinCallback != null) {
            kaoqinCallback.invokeAndKeepAlive("success");
        }
    }

    public static void executeOfflineKaoqinCallback(UploadDakaDataReq dakaInfo) {
        if (offlineCallback != null) {
            // The punch request is sent to script as a JSON string.
            offlineCallback.invokeAndKeepAlive(JSON.toJSONString(dakaInfo));
        }
    }


    public static void jumpToKaoQinRecord(PersonInfo personInfo) {
        if (scanCallback != null) {
            // Only the personnel id of the scanned person is sent to script.
            scanCallback.invokeAndKeepAlive(personInfo.getPersonnelId());
        }

    }

    private void checkFaceLib(boolean force) {
        // The flag is stored before the permission check so that a later grant replays the same
        // sync.
        this.forceUpdate = force;
        if (checkPermissions(NEEDED_PERMISSIONS)) {
            doGetPersonInfo(force);
        } else {
            // Uses activityContext, which may be null if no Activity was captured.
            PermissionControler.requestPermissions(activityContext, NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);
        }
    }

    /**
     * 权限申请返回结果
     */
    void afterRequestPermission(int requestCode, boolean isAllGranted) {
        // A grant is routed by request code; a grant with any other code is ignored, and a refusal
        // always shows the permission-denied text.
        if (isAllGranted) {
            if (requestCode == ACTION_REQUEST_PERMISSIONS) {
                checkFaceLib(forceUpdate);
            } else if (requestCode == ACTION_REQUEST_PERMISSIONS_UPDATE_MODEL) {
                updateModelLib(modelLibResult);
            }
        } else {
            // 如果用户没有授权，那么应该说明意图，引导用户去设置里面授权。
            showToast(mWXSDKInstance.getContext().getString(R.string.permission_denied));
        }
    }

    @UniJSMethod(uiThread = false)
    public void log(String msg) {
        LogUtil.error("jsLog: ", msg);
    }


    /**
     * Syncs the local person library from the server, then answers checkUpdateCallback.
     */
    private void doGetPersonInfo(boolean forceUpdate) {
        showLoading("请稍后...");
        PersonInfoReq personInfoReq = new PersonInfoReq();
        // Page 1 with Integer.MAX_VALUE as page size asks for the whole library in one response.
        personInfoReq.setPageIndex(1);
        personInfoReq.setPageSize(Integer.MAX_VALUE);
        if (forceUpdate) {
            // A fixed early timestamp makes the server treat every person as changed, giving a
            // full reload instead of an incremental one.
            personInfoReq.setLastUpdateTime("1900-01-01 00:00:00");
        } else {
            personInfoReq.setLastUpdateTime(ConfigUtil.getLastUpdateTime());
        }
        RequestUtil.getPersonLibInfo(personInfoReq, new ResponseCallback<TestPersonResp>() {
            @Override
            public void onSuccess(TestPersonResp result) {
                PageResp<ArrayList<TestPerson>> netData = result.getData();
                hideLoading();
                // Local data is only touched when the server says an update is needed; otherwise
                // only the callbacks below run.
                if (netData.isNeedUpdate()) {
                    LogUtil.error("getPersonLibInfo", "NeedUpdate");
                    // The local face data is cleared first, then replaced with the persons from
                    // this response.
                    ConfigUtil.clearFaceData();

                    List<TestPerson> testPersons = netData.getData();
                    LogUtil.error("人员特征码：", "数量：" + testPersons.size() + testPersons);
                    ArrayList<PersonInfo> personInfoList = new ArrayList<>();
                    long ms = System.currentTimeMillis();
                    for (TestPerson testPerson : testPersons) {
                        PersonInfo personInfo = new PersonInfo(testPerson);
                        // Persons without a feature cannot be matched, so they are not stored.
                        if (personInfo.getFeature() != null) {
                            personInfoList.add(personInfo);
                        }
                    }
                    ConfigUtil.addFaceDataList(personInfoList);
                    // The server's time is kept for the next incremental sync; if none is
                    // returned, the current time is used.
                    ConfigUtil.putLastUpdateTime(netData.getLastUpdateTime() == null ? TimeUtil.current() : netData.getLastUpdateTime());
                    LogUtil.error("TestPerson", "耗时： " + (System.currentTimeMillis() - ms) + "ms");
                }
                // A forced sync first sends the full local list and sync time, then "success", so
                // script receives two replies.
                if (forceUpdate) {
                    JSONObject data = new JSONObject();
                    JSONArray personInfoList = JSONArray.parseArray(FaceServer.getInstance().getFaceListArray().toString());
                    data.put("lastUpdateTime", ConfigUtil.getLastUpdateTime());
                    data.put("list", personInfoList);
                    if (checkUpdateCallback != null) {
                        checkUpdateCallback.invokeAndKeepAlive(data);
                    }
                }
                if (checkUpdateCallback != null) {
                    checkUpdateCallback.invokeAndKeepAlive("success");
                }
            }

            @Override
            public void onFailure(String message) {
                hideLoading();
                showToast(message);
                if (checkUpdateCallback != null) {
                    checkUpdateCallback.invokeAndKeepAlive("更新人员库失败: " + message);
                }
            }
        });
    }


    protected boolean checkPermissions(String[] neededPermissions) {
        // An empty or null list counts as granted and skips the notification check.
        if (neededPermissions == null || neededPermissions.length == 0) {
            return true;
        }
        boolean allGranted = true;
        for (String neededPermission : neededPermissions) {
            // The &= keeps checking every permission, and the result is true only if all are
            // granted.
            allGranted &= ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), neededPermission) == PackageManager.PERMISSION_GRANTED;
        }
        // Notifications are asked for in the settings, but a permission request can't grant them,
        // so they don't count against the permissions.
        boolean isOpenNotification = NotificationManagerCompat.from(mWXSDKInstance.getContext()).areNotificationsEnabled();
        if (!isOpenNotification) {
            showToast("请在设置中打开通知权限~");
            // The cast assumes the instance context is an Activity; opening the settings screen
            // does not change the returned value.
            startAppSetting((Activity) mWXSDKInstance.getContext(), 100);
        }

        return allGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array leaves allGranted true.
        boolean allGranted = true;
        for (int grantResult : grantResults) {
            allGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        afterRequestPermission(requestCode, allGranted);
    }


    protected void showToast(String msg) {
        // Without a captured Activity the message is dropped; the toast itself uses the
        // application context.
        if (this.activityContext != null) {
            activityContext.runOnUiThread(() -> {
                ToastUtils.showToast(GlobalApp.getAppContext(), msg);
            });
        }
    }

    protected void showLongToast(String msg) {
        if (this.activityContext != null) {
            activityContext.runOnUiThread(() -> {
                ToastUtils.showToast(GlobalApp.getAppContext(), msg);
            });

        }

    }

    /**
     * A single dialog is reused for every showLoading call and created lazily on the UI thread.
     */
    private MyLoadingDialog loading;

    public void showLoading() {
        showLoading(null);
    }

    public void showLoading(String msg) {
        if (this.activityContext != null) {
            activityContext.runOnUiThread(() -> {
                // The cancel listener dismisses the same shared dialog when the user backs out.
                if (loading == null) {
                    loading = new MyLoadingDialog(mWXSDKInstance.getContext());
                    loading.setOnCancelListener(dialog -> loading.dismiss());
                }
                // A dialog that is already up is not shown again, so repeated calls only change
                // its message.
                if (!isLoading()) {
                    loading.show();
                }
                // A null message clears any text left from the previous call.
                if (msg != null) {
                    loading.setMessage(msg);
                } else {
                    loading.setMessage("");
                }
            });
        }
    }

    public void hideLoading() {
        if (this.activityContext != null) {
            activityContext.runOnUiThread(() -> {
                // Does nothing when the dialog was never created.
                if (loading != null) {
                    loading.dismiss();
                }
            });
        }
    }

    public boolean isLoading() {
        return loading != null && loading.isShowing();
    }


    /**
     * Matches every face found in the given images against the local library and replies with
     * known ("zunei") and unknown ("zuwai") people.
     */
    private void recognize(UniJSCallback callback, String imgs) {
        // The literal string "null" is rejected as well, since script may send it for a missing
        // value.
        if (imgs == null || imgs.isEmpty() || "null".equals(imgs)) {
            if (callback != null) {
                callback.invokeAndKeepAlive("无效的图片集合");
            }
            return;
        }
        // The face list is read once on the calling thread and used unchanged by the background
        // work.
        final List<PersonInfo> faceList = FaceServer.getInstance().getFaceList();
        final MobileFaceNet mobileFaceNet = MobileFaceNet.getInstance(mWXSDKInstance.getContext());

        // Without the recognition model the call ends with an error reply before any loading
        // dialog is shown.
        if (mobileFaceNet == null) {
            if (callback != null) {
                callback.invokeAndKeepAlive("初始化人脸识别SDK失败");
            }
            return;
        }
        showLoading("识别中");
        // Feature extraction and matching run on the disk-IO executor; hideLoading and the
        // callbacks are then invoked from that worker thread.
        AppExecutors.getInstance().diskIO().execute(() -> {
            String[] strings = imgs.split("---");
            ArrayList<PersonInfo> resultList = new ArrayList<>();
            ArrayList<PersonInfo> workerList = new ArrayList<>();

            for (String img : strings) {
                // One image can yield several faces, each with its own features, picture and
                // liveness value; a null result skips the image.
                ArrayList<PersonFeature> personFeatures = DownLoadFileUtil.getPersonFeature((Activity) mWXSDKInstance.getContext(), img);
                if (personFeatures != null) {
                    for (PersonFeature personFeature : personFeatures) {
                        // max starts at 100 and keeps the smallest distance at or below THRESHOLD;
                        // for example, two library persons at distances 0.4 and 0.3 under the
                        // threshold leave the second as the match.
                        float max = 100;
                        PersonInfo maxPersonInfo = null;
                        LogHelper.e(Arrays.toString(personFeature.getFeatures()[0]));
                        for (PersonInfo personInfo : faceList) {
                            // Library entries whose first feature row is shorter than 512 values
                            // are skipped and logged, since they cannot be compared.
                            if (personInfo.getFeature()[0].length < 512) {
                                LogUtil.error("特征长度小于512:", "实际长度" + personInfo.getFeature()[0].length + "--" + personInfo.toString());
                                continue;
                            }

                            float distance = mobileFaceNet.evaluate(personFeature.getFeatures(), personInfo.getFeature());
                            if (distance <= MobileFaceNet.THRESHOLD) {
                                if (distance < max) {
                                    max = distance;
                                    maxPersonInfo = personInfo;
                                    LogUtil.error(personInfo.getName(), distance + "");
                                }
                            }

                        }

                        // The first face that matches a person puts that person in resultList with
                        // this face's picture and liveness; later faces matching the same person
                        // don't add them again.
                        if (maxPersonInfo != null && !resultList.contains(maxPersonInfo)) {
                            maxPersonInfo.setBase64Pic(personFeature.getBase64Pic());
                            maxPersonInfo.setLiveDetection(personFeature.getLiveDetection());
                            resultList.add(maxPersonInfo);

                        } else if (maxPersonInfo == null) {
                            // A face with no match becomes an anonymous entry with a masked name,
                            // keeping its own feature so filterWorkerListPic can compare unknown
                            // faces with each other.
                            PersonInfo personInfo = new PersonInfo();
                            personInfo.setFeature(personFeature.getFeatures());
                            personInfo.setBase64Pic(personFeature.getBase64Pic());
                            personInfo.setLiveDetection(personFeature.getLiveDetection());
                            personInfo.setName("*****");
                            workerList.add(personInfo);
                        } else if (!resultList.contains(maxPersonInfo) && !workerList.contains(maxPersonInfo)) {
                            maxPersonInfo.setBase64Pic(personFeature.getBase64Pic());
                            maxPersonInfo.setLiveDetection(personFeature.getLiveDetection());
                            workerList.add(maxPersonInfo);
                        }
                    }
                }

            }

            // The dialog closes before filtering and before any reply, so it is gone even when the
            // warning dialog follows.
            hideLoading();
            // Several pictures of the same unknown person collapse into one entry here.
            workerList = filterWorkerListPic(mobileFaceNet, workerList);
            if (resultList.size() == 0 && workerList.size() == 0) {
                if (callback != null) {
                    callback.invokeAndKeepAlive("未识别出人员");
                }
            } else {
                // The liveness warning applies only when liveVerifyState is above 1; any entry in
                // either list with liveDetection 2 triggers it.
                if (ConfigUtil.liveVerifyState > 1) {
                    boolean needWarn = false;
                    for (PersonInfo personInfo : resultList) {
                        if (personInfo.getLiveDetection() == 2) {
                            needWarn = true;
                            break;
                        }
                    }

                    for (PersonInfo personInfo : workerList) {
                        if (personInfo.getLiveDetection() == 2) {
                            needWarn = true;
                            break;
                        }
                    }
                    if (needWarn) {
                        showWarningDialog(resultList, workerList, callback);
                    } else {
                        executeResultCallBack(resultList, workerList, callback);
                    }
                } else {
                    executeResultCallBack(resultList, workerList, callback);
                }


            }
        });
    }

    /**
     * Shows the configured liveness warning on the UI thread; whether results are delivered
     * depends on liveVerifyState.
     */
    private void showWarningDialog(ArrayList<PersonInfo> resultList, ArrayList<PersonInfo> workerList, UniJSCallback callback) {
        if (this.activityContext != null) {
            activityContext.runOnUiThread(() -> {
                new AlertDialog.Builder(mWXSDKInstance.getContext())
                        .setTitle("提示")
                        .setOnCancelListener(dialog -> {

                        })
                        .setMessage(ConfigUtil.liveVerifyWarn)
                        .setPositiveButton("确定",
                                (dialog, whichButton) -> {
                                    // With liveVerifyState 2, confirming only closes the dialog
                                    // and script never receives the results; with a higher state,
                                    // confirming delivers them.
                                    if (ConfigUtil.liveVerifyState == 2) {
                                        dialog.dismiss();
                                    } else {
                                        dialog.dismiss();
                                        executeResultCallBack(resultList, workerList, callback);
                                    }

                                }
                        )
                        .show();
            });
        }

    }

    /**
     * Builds the reply object: "zunei" holds full records of matched persons and "zuwai" holds
     * only name, picture and liveness of unknown faces.
     */
    private void executeResultCallBack(ArrayList<PersonInfo> resultList, ArrayList<PersonInfo> workerList, UniJSCallback callback) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (PersonInfo memberInfo : resultList) {
            JSONObject result = new JSONObject();
            result.put("personnelId", memberInfo.getPersonnelId());
            result.put("approachId", memberInfo.getApproachId());
            result.put("name", memberInfo.getName());
            result.put("faceUrl", memberInfo.getFaceUrl());
            result.put("base64Pic", memberInfo.getBase64Pic());
            result.put("liveDetection", memberInfo.getLiveDetection());
            // The entry date is sent under the key "entryTime".
            result.put("entryTime", memberInfo.getEntryDate());
            result.put("personnelType", memberInfo.getPersonnelType());
            result.put("orgId", memberInfo.getOrgId());
            result.put("projectId", memberInfo.getProjectId());
            result.put("groupManageName", memberInfo.getGroupManageName());
            jsonArray.add(result);
        }
        jsonObject.put("zunei", jsonArray);
        JSONArray jsonArray2 = new JSONArray();
        for (PersonInfo personInfo : workerList) {
            JSONObject result = new JSONObject();
            result.put("name", personInfo.getName());
            result.put("base64Pic", personInfo.getBase64Pic());
            result.put("liveDetection", personInfo.getLiveDetection());
            jsonArray2.add(result);
        }
        jsonObject.put("zuwai", jsonArray2);
        if (callback != null) {
            callback.invokeAndKeepAlive(jsonObject);
        }
    }


    /**
     * Removes duplicate unknown faces in place by comparing every pair, keeping one picture for
     * each person.
     */
    private ArrayList<PersonInfo> filterWorkerListPic(MobileFaceNet faceNet, ArrayList<PersonInfo> workerList) {
        // A null list becomes a new empty list, so callers can always read its size.
        if (workerList == null) {
            return new ArrayList<>();
        }

        // i moves forward only through next, so that after removing element i the element shifted
        // into that place is compared again from its own start.
        for (int i = 0; i < workerList.size(); ) {
            int next = i + 1;
            for (int j = i + 1; j < workerList.size(); ) {
                // Each pair is compared with the same distance and threshold used when matching
                // against the library.
                float max = faceNet.evaluate(workerList.get(i).getFeature(), workerList.get(j).getFeature());
                if (max <= MobileFaceNet.THRESHOLD) {
                    // 同一人多张照片时保留图片数据较大的一张
                    if (workerList.get(i).getBase64Pic().length() > workerList.get(j).getBase64Pic().length()) {
                        workerList.remove(j);
                    } else {
                        workerList.remove(i);
                        // the picture now at i is compared from the start
                        next = i;
                        break;
                    }

                    // After removing j, this decrement cancels the j++ below, so the element
                    // shifted into position j is checked next; for example, [A, B, C] with A and B
                    // alike and A larger becomes [A, C] and compares A with C.
                    j--;
                }

                j++;
            }

            i = next;
        }
        return workerList;
    }


    /**
     * 跳转到指定应用的首选项设置界面
     */
    public void startAppSetting(Activity context, int requestCode) {
        // Tries to open the app's notification settings, passing the package and uid under several
        // extra keys that different system settings screens read.
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                intent.putExtra("android.intent.extra.CHANNEL_ID", context.getApplicationInfo().uid);
                intent.putExtra("app_package", context.getPackageName());
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            }
            context.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            context.startActivityForResult(intent, requestCode);

        }

    }


    /**
     * Runs when the UpdateManager download reports success; it continues the checkUpdate chain.
     */
    @Override
    public void downloadSuccess() {
        // The person-library sync reuses the stored forceUpdate value; when it is skipped, script
        // gets "success" on the callback from checkUpdate.
        if (checkFaceLib) {
            checkFaceLib(forceUpdate);
        } else {
            if (checkUpdateCallback != null) {
                checkUpdateCallback.invokeAndKeepAlive("success");
            }
        }
    }
}
