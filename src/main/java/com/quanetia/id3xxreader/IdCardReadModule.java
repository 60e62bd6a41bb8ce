/*
 * Bridges a Bluetooth identity-card reader to uni-app JavaScript: it discovers nearby devices,
 * opens the one JS picks, and polls for cards on a background WorkThread. init registers mReceiver
 * and starts discovery, and each new named device makes it report the whole comma-joined list of
 * name|address entries to the scan callback. setDevice opens an IDCardReader; readCard then starts
 * or resumes the thread, which calls readCardInfo each cycle until a card is read and the thread
 * pauses itself. Each read decodes the head photo, builds IdcardUserInfo, composes front and back
 * card images and hands a JSON object to the read callback.
 */
package com.quanetia.id3xxreader;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sjl.idcard.IdentityCardHandler;
import com.sjl.idcard.entity.IdentityCard;
import com.sjl.idcard.listener.CompoundListener;
import com.sjl.idcard.util.BitmapUtils;
import com.quanetia.android.IDReader.IDPhotoHelper;
import com.quanetia.android.IDReader.WLTService;
import com.quanetia.id3xx.IDCardReader;
import com.quanetia.id3xx.meta.IDCardInfo;
import com.quanetia.id3xx.util.LogHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;

public class IdCardReadModule extends UniModule {

    String TAG = getClass().getSimpleName();
    /**
     * Taken once from the SDK instance's context, and only if that is an Activity; receiver
     * registration, toasts, permission checks and card composition all use it.
     */
    private Activity activityContext;
    /**
     * All three must be granted before scanDevice starts discovery; otherwise it asks for them
     * with ACTION_REQUEST_PERMISSIONS.
     */
    private static final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Unique name|address entries from the current scan; each scanDevice replaces it with a new
     * empty list.
     */
    private ArrayList<String> list;
    /**
     * Non-null only while a device is open: readCard refuses to start and disConnDevice does
     * nothing when it is null.
     */
    private IDCardReader idCardReader = null;
    private static final int ACTION_REQUEST_PERMISSIONS = 0x09;
    /**
     * The three callbacks are invoked with invokeAndKeepAlive so each can fire many times: once
     * per new device, per connect attempt and per card read.
     */
    private UniJSCallback scanCallback;
    private UniJSCallback connectCallback;
    private UniJSCallback readCallback;
    /**
     * Created on the first read and reused afterwards, since a Thread can be started only once;
     * later reads resume it instead.
     */
    private WorkThread workThread;

    @UniJSMethod(uiThread = false)
    public void init(UniJSCallback uniJSCallback) {
        Log.e(TAG, "init--");
        scanCallback = uniJSCallback;
        if (activityContext == null) {
            Context context = mWXSDKInstance.getContext();
            if (context instanceof Activity) {
                activityContext = (Activity) context;
            }
        }
        // 1.获取系统蓝牙适配器
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // 2.启用 Bluetooth（必须要开启才能使用蓝牙）
        if (!mBluetoothAdapter.isEnabled()) {
            // enable() returns before the adapter is on, so the isEnabled check below may still
            // fail and skip this scan.
            mBluetoothAdapter.enable();
        }

        /** 3.搜索到蓝牙设备 */
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver takes all three actions; the single unregisterReceiver call in onDestroy
        // removes all of them.
        activityContext.registerReceiver(mReceiver, filter);
        /** 4.搜索完毕 */
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activityContext.registerReceiver(mReceiver, filter);

        /** 5.设备状态变化 */
        filter = new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        activityContext.registerReceiver(mReceiver, filter);

        if (mBluetoothAdapter.isEnabled()) {
            scanDevice();
        }
    }

    /**
     * 广播监听蓝牙设备
     */

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 搜索到设备后处理方法
                // Get the BluetoothDevice object from the Intent
                // 取出device对象
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // 设备名
                String name = device.getName();
                // MAC地址，唯一不可重复
                String address = device.getAddress();
                // 把设备名和地址拼接为字符串
                String str = name + "|" + address;
                Log.e(TAG, "found device:" + str);
                // Duplicates are judged by the whole name|address string, and devices that report
                // no name are never added or reported.
                if (!(list.contains(str))) {
                    if (device.getName() != null) {
                        // 去重之后，把新发现的数据放入List中，继续循环
                        list.add(str);

                        //把设备列表以逗号分隔回传
                        String content = "";
                        // The whole list is sent each time, not just the new entry: with entries
                        // A|x and B|y the loop builds ,A|x,B|y and substring(1) drops the leading
                        // comma to give A|x,B|y. The list cannot be empty here because an entry
                        // was just added.
                        for (String text : list) {
                            content += "," + text;
                        }
                        content = content.substring(1);
                        scanCallback.invokeAndKeepAlive(content);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // 蓝牙搜索结束
                Log.e(TAG, "ACTION_DISCOVERY_FINISHED");

            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                if (mBluetoothAdapter.isEnabled()) {
                    scanDevice();
                }
            }
        }
    };


    /**
     * 读卡信息
     */
    private boolean readCardInfo() {
        // Runs on the WorkThread each cycle; the loop ignores the result and keeps polling until
        // the pause below. Find, select and read must each succeed in turn, and any failure ends
        // only this attempt.
        if (!idCardReader.sdtFindCard()) {
            // 提示用户放卡
            LogHelper.e("请放卡");
            return false;
        }
        if (!idCardReader.sdtSelectCard()) {
            LogHelper.e("请放下一张卡");
            return false;
        }

        IDCardInfo idCardInfo = new IDCardInfo();
        if (!idCardReader.sdtReadCard(1, idCardInfo)) {
            Activity activity = activityContext;
            if (activity != null) {
                activity.runOnUiThread(() -> showToast("读卡失败"));
            }
            return false;
        }

        byte[] wlt = idCardInfo.getPhoto();

        Bitmap bmp = null;
        String base64 = null;
        if (wlt != null) {
            byte[] bgr = new byte[WLTService.imgLength];
            int ret = WLTService.wlt2Bmp(idCardInfo.getPhoto(), bgr);
            // Only a result of 1 counts as success; any other value leaves bmp and base64 null,
            // and the read goes on without a head photo.
            if (1 == ret) {
                bmp = IDPhotoHelper.Bgr2Bitmap(bgr);
                if (bmp != null) {
                    base64 = BitmapUtil.bitmapToBase64(bmp);
                }
            }
        }

        //这里停止线程
        if (workThread != null) {
            // Pausing after each successful read stops the loop from reading the same card again;
            // the next readCard resumes it.
            workThread.pauseThread();
        }
        IdcardUserInfo idcardUserInfo = new IdcardUserInfo(idCardInfo);

        IdCardImage idCardImage = new IdCardImage(idCardInfo);
        // This URI stays on IdCardImage; the one JS receives is recomputed from the bitmap inside
        // compound.
        idCardImage.setIdCardImageBase64(base64);
        idCardImage.setIdCardImage(bmp);

        //拼接正反面身份证
        compound(idcardUserInfo, idCardImage);
        return true;

    }

    /**
     * @desc 读卡
     */
    @UniJSMethod(uiThread = false)
    public void readCard(UniJSCallback callback) {
        // The callback is kept for compound to invoke; without an open reader only a toast is
        // shown and the callback is never called.
        readCallback = callback;
        Log.e(TAG, "readCard");
        if (idCardReader == null) {
            showToast("请先连接设备");
            return;
        }

        startReadCardThread();
    }

    /**
     * @desc 开始读卡检测线程
     */
    @UniJSMethod(uiThread = false)
    public void startReadCardThread() {
        Log.e(TAG, "startReadCardThread");
        if (workThread == null) {
            workThread = new WorkThread(this::readCardInfo);
        }
        // The first prompt waits 1.5 s after a fresh start and 1 s after a resume, giving a card
        // already in place a chance to be read first.
        long delayTime = 1500;
        if (workThread.isAlive()) {
            delayTime = 1000;
            workThread.resumeThread();
        } else {
            workThread.start();
        }

        //首次放卡检测
        new Handler().postDelayed(
                () -> {
                    // The thread pauses itself only after a read, so if it is still running here
                    // no card has been read yet.
                    if (!workThread.isPause()) {
                        showToast("请放卡或重新放卡~");
                    }
                },
                delayTime
        );
    }

    @UniJSMethod(uiThread = false)
    public void disConnDevice() {
        Log.e(TAG, "disConnDevice");
        if (idCardReader == null) return;
        // Pausing first and then sleeping 1 s lets a readCardInfo already in progress finish
        // before the device is closed.
        if (workThread != null) {
            workThread.pauseThread();
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        idCardReader.closeDevice();
        idCardReader = null;
    }

    /**
     * @desc 设置连接设备
     */
    @UniJSMethod(uiThread = false)
    public void setDevice(String content, UniJSCallback callback) {
        Log.e(TAG, "setDevice");
        this.connectCallback = callback;
        // 关闭扫描
        if (mBluetoothAdapter.isDiscovering()) {
            // Discovery is stopped before connecting because an ongoing scan slows Bluetooth
            // connections.
            mBluetoothAdapter.cancelDiscovery();
        }
        // Everything after the first | is the address and everything before it the name, so
        // Reader|AA:BB:CC:DD:EE:FF splits into Reader and AA:BB:CC:DD:EE:FF.
        String address = content.substring(content.indexOf("|") + 1);

        BluetoothDevice dev = mBluetoothAdapter.getRemoteDevice(address);
        try {
            connect(dev, content.split("\\|")[0]);
        } catch (Exception e) {
            showToast("连接失败");
        }

    }

    private void connect(BluetoothDevice dev, String friendlyName) {
        try {
            // A new reader is created for each attempt and addressed by the device's MAC address.
            idCardReader = new IDCardReader();
            idCardReader.setDevice(dev.getAddress());
            int ret = idCardReader.openDevice();
            if (ret == IDCardReader.ERROR_SUCC) {
                // The reader is kept only on ERROR_SUCC; any other code or an exception sets it
                // back to null and reports connect-failed.
                connectCallback.invokeAndKeepAlive("connect"); //连接成功,
                showToast("连接成功"); // 连接成功

            } else {
                connectCallback.invokeAndKeepAlive("connect-failed"); //连接失败
                idCardReader = null;
                showToast("连接失败，错误码:" + ret); // 连接失败
            }
        } catch (Exception e) {
            idCardReader = null;
            connectCallback.invokeAndKeepAlive("connect-failed");
            showToast("连接失败");
        }
    }


    /**
     * @desc 扫描设备
     */
    @UniJSMethod(uiThread = false)
    public void scanDevice() {
        Log.e(TAG, "scanDevice");
        // A fresh list on every scan means devices already seen are reported again.
        list = new ArrayList<>();
        // 权限校验
        if (checkPermissions(NEEDED_PERMISSIONS)) {
            if (mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            mBluetoothAdapter.startDiscovery();

        } else {
            // 弹出权限请求
            ActivityCompat.requestPermissions(activityContext, NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);
        }
    }

    @UniJSMethod(uiThread = false)
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        if (activityContext != null) {
            disConnDevice();
            if (mBluetoothAdapter != null) {
                //解除监听
                activityContext.unregisterReceiver(mReceiver);
            }
        }

    }


    /**
     * Callable from any thread: the message is always logged, and the toast is posted to the UI
     * thread only when an Activity is known.
     */
    private void showToast(String msg) {
        LogHelper.e(msg);
        Activity activity = activityContext;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                        Toast.makeText(activityContext, msg, Toast.LENGTH_LONG).show();
                    }
            );
        }
    }

    /**
     * Runs on the WorkThread right after a read; the listener sends userInfo to JS on either
     * outcome, with the front and back images only on success.
     */
    public void compound(IdcardUserInfo userInfo, IdCardImage idCardImage) {

        IdentityCard idCard = getIDCardInfo(userInfo, idCardImage);
        // Null when the head photo could not be decoded, since bitmapToBase64 returns null for a
        // null bitmap.
        userInfo.setIdCardImageBase64(BitmapUtil.bitmapToBase64(idCardImage.getIdCardImage()));
        IdentityCardHandler.getInstance(activityContext).compound(idCard, new CompoundListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(IdentityCard idCard) {
                //合成成功
                Bitmap front = idCard.getFrontBitmap(); //正面
                Bitmap back = idCard.getBackBitmap();   //背面

                Bitmap frontBitmap = BitmapUtils.scaleBitmap(front, 1.2f);
                Bitmap backBitmap = BitmapUtils.scaleBitmap(back, 1.2f);
                userInfo.setIdCardImageFrontBase64(
                        BitmapUtil.bitmapToBase64(frontBitmap));
                userInfo.setIdCardImageBackBase64(
                        BitmapUtil.bitmapToBase64(backBitmap));

                if (activityContext != null) {
                    try {
                        // fastjson's toJSON reads the public getters, so each getter of
                        // IdcardUserInfo becomes a key of the object JS receives.
                        JSONObject data = (JSONObject) JSONObject.toJSON(userInfo);
                        activityContext.runOnUiThread(() -> {
                                    readCallback.invokeAndKeepAlive(data);//返回数据
                                }
                        );

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                showToast("读卡成功，如继续请重新放卡~");
            }

            @Override
            public void onFailed(Throwable t) {
                //合成失败
                Log.e(TAG, "身份证合成失败", t);
                // The card was read: JS still gets its fields and head photo, without the two sides.
                if (activityContext != null) {
                    JSONObject data = (JSONObject) JSONObject.toJSON(userInfo);
                    activityContext.runOnUiThread(() -> readCallback.invokeAndKeepAlive(data));
                }
                showToast("身份证合成失败，如继续请重新放卡~");
            }
        });
    }

    //生成合成需要数据类
    private IdentityCard getIDCardInfo(IdcardUserInfo userInfo, IdCardImage idCardImage) {

        //姓名
        String name = userInfo.getName();
        //性别
        String sex = userInfo.getSex() ? "男" : "女";
        //民族
        String nation = userInfo.getNation();
        //出生日期
        String birth = "";
        // A birth date of form yyyy-MM-dd becomes yyyyMMdd, the same digits-only shape as the
        // validity period.
        if (userInfo.getBirthDate() != null) {
            birth = userInfo.getBirthDate().replaceAll("-", "");
        }
        //住址
        String address = userInfo.getAddress();
        //身份证
        String idCard = userInfo.getIdCard();
        //头像
        Bitmap headImg = idCardImage.getIdCardImage();
        //签发机关
        String issued = userInfo.getLicience();
        //有效期限
        String validate = idCardImage.getValidityTime();

        // Arguments follow IdentityCard's constructor order, with the issuing authority before the
        // validity period and the head photo last; a null photo is passed through as is.
        return new IdentityCard(name, sex, nation, birth, address, idCard, issued, validate, headImg);
    }


    protected boolean checkPermissions(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return true;
        }

        boolean allGranted = true;
        // &= keeps checking every permission and ends true only if all of them were granted.
        for (String perm : permissions) {
            allGranted &= ContextCompat.checkSelfPermission(activityContext, perm) == PackageManager.PERMISSION_GRANTED;
        }
        return allGranted;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults (an interrupted request) counts as refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // == binds tighter than &, so this reads granted & (result == PERMISSION_GRANTED); one
            // refusal makes it false for good.
            granted = granted & result == PackageManager.PERMISSION_GRANTED;
        }
        afterRequestPermission(requestCode, granted);
    }

    void afterRequestPermission(int requestCode, boolean isAllGranted) {
        if (isAllGranted) {
            // Only the module's own request code restarts the scan; a refusal shows the toast
            // whatever code it came with.
            switch (requestCode) {
                case ACTION_REQUEST_PERMISSIONS:
                    scanDevice();
                    break;
            }
        } else {
            showToast("权限被拒绝");
        }
    }

}
