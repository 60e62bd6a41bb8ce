/*
 * Singleton that reads the persisted PersonInfo list through PrefsUtil, flattens it to a JSON
 * array, and deletes face image files from the register, failed-register and saved-image
 * directories. Methods touching storage lock on the singleton, so reads and deletions through it
 * run one at a time. getBestRect fits a face box to an image without changing its input.
 */
package com.ixvelin.lwglbase.faceserver;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixvelin.lwglbase.entity.PersonInfo;
import com.ixvelin.lwglbase.model.FaceRegisterInfo;
import com.ixvelin.lwglbase.util.ConfigUtil;
import com.ixvelin.lwglbase.util.PrefsUtil;
import com.quanetia.id3xx.util.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * FaceServer 为单例模式，项目中尽量使用getInstance()获取对象
 */
public class FaceServer {
    private static final String TAG = "FaceServer";

    private static FaceServer faceServer = null;
    /**
     * Static and shared through the class; clearAllFaces empties it only when it has been
     * assigned, since nothing here creates it.
     */
    private static List<FaceRegisterInfo> faceRegisterInfoList;
    private boolean isProcessing = false;

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static FaceServer getInstance() {
        if (faceServer == null) {
            synchronized (FaceServer.class) {
                if (faceServer == null) {
                    faceServer = new FaceServer();
                }
            }
        }
        return faceServer;
    }

    /**
     * Reloads the persisted list on every call, under the instance lock. Before the first sync
     * nothing is stored, and the list is empty.
     */
    public ArrayList<PersonInfo> getFaceList() {
        synchronized (this) {
            ArrayList<PersonInfo> list = PrefsUtil.getInstance().getFaceData("faceData");
            if (list == null) {
                list = new ArrayList<>();
            }
            LogHelper.e("getFaceList--" + list.size());
            return list;
        }
    }

    /**
     * One object per stored person with five identity and image fields; features and photos are
     * left out. An empty store gives an empty array.
     */
    public JSONArray getFaceListArray() {
        JSONArray jsonArray = new JSONArray();
        for (PersonInfo info : getFaceList()) {
            JSONObject object = new JSONObject();
            try {
                object.put("personnelId", info.getPersonnelId());
                object.put("name", info.getName());
                object.put("idCard", info.getIdCard());
                object.put("faceUrl", info.getFaceUrl());
                object.put("groupManageName", info.getGroupManageName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Added even if a put failed, so the array has one entry per stored person.
            jsonArray.add(object);
        }
        return jsonArray;
    }


    /**
     * 删除下载的人脸图片
     */
    public int clearDownloadFaces() {
        // Deletes only direct children of both directories; a non-empty subdirectory fails delete
        // and is not counted. Returns how many were deleted in both: deleting 5 and 3 returns 8.
        synchronized (this) {
            int deleteImgNum1 = 0;
            // Built from ROOT_DIR, whereas clearAllFaces uses ROOT_PATH, so the two methods can
            // act on different roots.
            File file = new File(ConfigUtil.ROOT_DIR + File.separator + ConfigUtil.REGISTER_DIR);
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (File face : files) {
                        if (face.delete()) {
                            deleteImgNum1++;
                        }
                    }
                }
            }
            int deleteImgNum2 = 0;
            file = new File(ConfigUtil.ROOT_DIR + File.separator + ConfigUtil.REGISTER_FAILED_DIR);
            if (file.exists() && file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (File face : files) {
                        if (face.delete()) {
                            deleteImgNum2++;
                        }
                    }
                }
            }
            Log.e(TAG, "已清空下载的人脸图片");
            return deleteImgNum1 + deleteImgNum2;
        }
    }

    /**
     * 删除所有已注册的人脸图片
     */
    public int clearAllFaces(Context context) {
        synchronized (this) {
            int deleteImgNum = 0;
            // A null context returns 0 before the in-memory list, files or config face data are
            // touched.
            if (context == null) {
                return deleteImgNum;
            }

            // Filled from the app's internal files directory the first time it is null; the value
            // persists for later callers.
            if (ConfigUtil.ROOT_PATH == null) {
                ConfigUtil.ROOT_PATH = context.getFilesDir().getAbsolutePath();
            }

            if (faceRegisterInfoList != null) {
                faceRegisterInfoList.clear();
            }
            File saveImgDir = new File(ConfigUtil.ROOT_PATH + File.separator + ConfigUtil.SAVE_IMG_DIR);
            if (saveImgDir.exists() && saveImgDir.isDirectory()) {
                File[] files = saveImgDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File face : files) {
                        if (face.delete()) {
                            deleteImgNum++;
                        }
                    }
                }
            }
            // Runs after the file deletions; the returned count covers deleted image files only.
            ConfigUtil.clearFaceData();
            return deleteImgNum;
        }
    }


    /**
     * 根据图片宽高获取最优人脸框
     */
    private static Rect getBestRect(int width, int height, Rect boundingFb) {
        if (boundingFb == null) {
            return null;
        }
        // Works on a copy so the caller's Rect is unchanged; a null box gave null above.
        Rect rect = new Rect(boundingFb);

        // 人脸框超出图片边界的最大距离
        int padding = Math.max(-rect.left, Math.max(-rect.top, Math.max(rect.right - width, rect.bottom - height)));

        // Non-negative padding means the box touches or leaves the image. Example: 100x100 image,
        // box (-10,20,50,80): overshoots 10, -20, -50, -20, so padding is 10 and inset gives
        // (0,30,40,70).
        if (padding >= 0) {
            // 人脸框超出图片，向内收缩
            rect.inset(padding, padding);
            return rect;
        }

        int halfHeight = rect.height() / 2;
        int space;
        // In 200x200, box (80,80,120,120) has every margin above 20, so space is half its height,
        // 20. Box (10,80,50,120) has left-20 below 0, so space is min(10,150,80,80)=10.
        if (rect.left - halfHeight <= 0 || rect.right + halfHeight >= width
                || rect.top - halfHeight <= 0 || rect.bottom + halfHeight >= height) {
            // 四周空间不足半个人脸高度时，取与四边的最小距离
            space = Math.min(Math.min(Math.min(rect.left, width - rect.right), height - rect.bottom), rect.top);
        } else {
            space = halfHeight;
        }
        // Growing each side by space keeps the box inside the image in both branches, since space
        // never exceeds the smallest margin; the examples become (60,60,140,140) and
        // (0,70,60,130).
        rect.inset(-space, -space);

        return rect;
    }
}
