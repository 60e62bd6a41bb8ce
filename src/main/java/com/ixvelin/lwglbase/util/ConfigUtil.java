package com.ixvelin.lwglbase.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.ixvelin.lwglbase.entity.KaoqinConfig;
import com.ixvelin.lwglbase.entity.PersonInfo;
import com.ixvelin.lwglbase.entity.ProjectInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The page's settings from init, and what the plug-in keeps between runs: the face library (in
 * the PrefsUtil file of the server) and the face model's code and file facts (per device).
 */
public class ConfigUtil {
    private static final String KEY_FACE_DATA = "faceData";
    private static final String KEY_LAST_UPDATE_TIME = "lastUpdateTime";
    private static final String MODEL_PREFS = "lwgl_model";
    private static final String KEY_MODEL_CODE = "modelCode";
    private static final String LIVE_VERIFY_WARN = "活体检测未通过，请确认是否本人考勤~";

    public static String baseUrl;
    public static String mqUrl;
    public static String token;
    public static boolean offlineMode;
    public static int liveVerifyState;
    public static String liveVerifyWarn;
    public static float passLiveRate;
    public static ArrayList<ArrayList<LatLng>> fencePointList;
    public static ProjectInfo projectInfo;
    /**
     * Pixels added around a detected face before it is cropped.
     */
    public static int faceMargin = 0;
    public static ArrayList<String> tfliteNames = new ArrayList<>(Collections.singletonList("IResnet.tflite"));

    public static String ROOT_DIR;
    public static String ROOT_PATH;
    public static final String REGISTER_DIR = "register";
    public static final String REGISTER_FAILED_DIR = "registerFailed";
    public static final String SAVE_IMG_DIR = "saveImg";

    /**
     * Reads the page's data: baseUrl (ending in "/"), mqUrl, token, kaoqinConfig (a KaoqinConfig;
     * a missing value means online, no live check (1), the default warning and a pass rate of
     * 0.5), fencePointList (fences, each a list of {latitude, longitude}) and projectInfo.
     */
    public static void initConfig(Context context, JSONObject data) {
        baseUrl = data.getString("baseUrl");
        mqUrl = data.getString("mqUrl");
        token = data.getString("token");
        KaoqinConfig kaoqinConfig = data.getObject("kaoqinConfig", KaoqinConfig.class);
        if (kaoqinConfig == null) {
            kaoqinConfig = new KaoqinConfig();
        }
        offlineMode = kaoqinConfig.getOfflineMode() != null && kaoqinConfig.getOfflineMode() == 1;
        liveVerifyState = kaoqinConfig.getLiveVerifyState() != null ? kaoqinConfig.getLiveVerifyState() : 1;
        liveVerifyWarn = kaoqinConfig.getLiveVerifyWarn() != null ? kaoqinConfig.getLiveVerifyWarn() : LIVE_VERIFY_WARN;
        passLiveRate = kaoqinConfig.getPassLiveRate() != null ? kaoqinConfig.getPassLiveRate() : 0.5f;
        fencePointList = new ArrayList<>();
        JSONArray fences = data.getJSONArray("fencePointList");
        if (fences != null) {
            for (int i = 0; i < fences.size(); i++) {
                ArrayList<LatLng> fence = new ArrayList<>();
                JSONArray points = fences.getJSONArray(i);
                for (int j = 0; j < points.size(); j++) {
                    JSONObject point = points.getJSONObject(j);
                    fence.add(new LatLng(point.getDoubleValue("latitude"), point.getDoubleValue("longitude")));
                }
                fencePointList.add(fence);
            }
        }
        projectInfo = data.getObject("projectInfo", ProjectInfo.class);
        ROOT_DIR = context.getFilesDir().getAbsolutePath();
        // one store per server
        PrefsUtil.getInstance().init(context, baseUrl);
    }

    /**
     * The face upload address on the server.
     */
    public static String getUploadUrl() {
        return baseUrl + "labour/file/upload";
    }

    public static String getLastUpdateTime() {
        return PrefsUtil.getInstance().getString(KEY_LAST_UPDATE_TIME);
    }

    public static void putLastUpdateTime(String lastUpdateTime) {
        PrefsUtil.getInstance().putString(KEY_LAST_UPDATE_TIME, lastUpdateTime);
    }

    public static void clearFaceData() {
        PrefsUtil.getInstance().remove(KEY_FACE_DATA);
    }

    /**
     * Adds the persons to the stored face list that FaceServer reads.
     */
    public static void addFaceDataList(List<PersonInfo> personInfoList) {
        ArrayList<PersonInfo> faceData = PrefsUtil.getInstance().getFaceData(KEY_FACE_DATA);
        if (faceData == null) {
            faceData = new ArrayList<>();
        }
        faceData.addAll(personInfoList);
        PrefsUtil.getInstance().putObject(KEY_FACE_DATA, faceData);
    }

    private static SharedPreferences modelPrefs(Context context) {
        return context.getSharedPreferences(MODEL_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The updateNo of the downloaded model; 0 before the first download.
     */
    public static int getModelCode(Context context) {
        return modelPrefs(context).getInt(KEY_MODEL_CODE, 0);
    }

    public static void setModelCode(Context context, int modelCode) {
        modelPrefs(context).edit().putInt(KEY_MODEL_CODE, modelCode).apply();
    }

    /**
     * The size the server gave for a model file, so that a cut-off download is told apart.
     */
    public static void setContentLength(Context context, String fileName, long contentLength) {
        modelPrefs(context).edit().putLong(fileName, contentLength).apply();
    }

    /**
     * Whether every model file is there and whole.
     */
    public static boolean checkModelFileExist(Context context) {
        for (String name : tfliteNames) {
            File file = new File(getModelDir(context), name);
            if (!file.isFile() || file.length() != modelPrefs(context).getLong(name, -1)) {
                return false;
            }
        }
        return true;
    }

    public static String getModelDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "model" + File.separator;
    }

    public static String getApkDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + "apk" + File.separator;
    }
}
