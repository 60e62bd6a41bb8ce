/*
 * Downloads a new app package in the background as a foreground service. onStartCommand takes the
 * URL and version from the intent, and startWork builds the notification state in init, goes
 * foreground and starts one worker thread. The worker streams the HTTP body into "<version>.apk"
 * under the APK directory and reports progress, completion or failure as Messages to
 * DownLoadHandler, which updates the notification and posts progress on RxBus. The static volatile
 * flags updating and cancelUpdate are shared by the service, the handler and the worker; setting
 * cancelUpdate stops the copy loop after its current chunk.
 */
package com.ixvelin.lwglbase.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.ixvelin.lwgl.R;
import com.ixvelin.lwglbase.util.ConfigUtil;
import com.ixvelin.lwglbase.util.FileUtils;
import com.ixvelin.lwglbase.util.LogUtil;
import com.ixvelin.lwglbase.util.rxbus.RxBus;
import com.ixvelin.lwglbase.util.rxbus.RxCodeConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 项目新版本自动更新后台服务
 */
public class UpdateApkService extends Service {

    private final static String TAG = "UpdateApkService";

    //下载中
    private static final int DOWNLOAD = 1;
    //下载结束
    private static final int DOWNLOAD_FINISH = 2;
    //下载出错
    private static final int DOWNLOAD_ERROR = 3;

    /**
     * Source URL for the package, read from the start intent; init copies it into downloadTask, so
     * it must be set before startWork runs.
     */
    private String downLoadUrl;
    private Handler mHandler;
    /**
     * Static and volatile so the worker thread sees a cancel set on another thread; the copy loop
     * checks it once per chunk.
     */
    private static volatile boolean cancelUpdate = false;
    //  保存包文件路径
    private String mSavePath;
    /**
     * True from startWork until stopJob, and start requests are ignored while it is set, so at
     * most one download runs; being static, it outlives the service instance.
     */
    private static volatile boolean updating = false;
    private NotificationManager mNotificationManager;
    /**
     * Parallel to notificationChannels by worker index: notifications[i] is shown under
     * notification id notificationChannels[i]. init fills one entry in each, with id 100.
     */
    private ArrayList<NotificationCompat.Builder> notifications;
    private ArrayList<Integer> notificationChannels;
    private ArrayList<String> downloadTask;
    /**
     * Base name of the saved file, which becomes "<version>.apk".
     */
    private String version;
    private String remark;


    /**
     * The control extras are checked in order. StopService cancels and stops the service, and
     * PowerRefreshService only keeps it alive. Otherwise a request that arrives during a running
     * download is dropped. A null intent, as on a sticky restart, skips reading the extras, so
     * downLoadUrl and version keep their current field values.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra("StopService", false)) {
            stopJob();
            stopSelf();
            return START_STICKY_COMPATIBILITY;
        }
        if (intent != null && intent.getBooleanExtra("PowerRefreshService", false)) {
            return START_STICKY;
        }
        if (updating) return START_STICKY;
        if (intent != null) {
            downLoadUrl = intent.getStringExtra("downLoadUrl");
            version = intent.getStringExtra("version");
        }
        startWork();
        return START_STICKY;
    }


    /**
     * Raises the cancel flag for the worker and clears updating so that a later start request can
     * begin a new download.
     */
    private void stopJob() {
        cancelUpdate = true;
        updating = false;
    }

    /**
     * The order matters. startForeground reads the lists that init builds, and mHandler must exist
     * before the worker starts, because the worker posts to it. The flags are reset here so that a
     * cancel from an earlier run does not stop this one.
     */
    private void startWork() {
        init();
        updating = true;
        cancelUpdate = false;
        mHandler = new DownLoadHandler(this);
        startForeground(notificationChannels.get(0), notifications.get(0).build());
        for (int i = 0; i < 1; i++) {
            new DownloadModelThread(i).start();
        }
    }

    /**
     * Receives worker messages: arg1 is the worker index, and obj is the percent or the error
     * text. The Handler binds to the looper of the thread that created it in startWork. It holds
     * the service weakly, so it drops messages once the service is gone.
     */
    private static class DownLoadHandler extends Handler {
        public WeakReference<UpdateApkService> manager;

        public DownLoadHandler(UpdateApkService manager) {
            this.manager = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            UpdateApkService service = this.manager.get();
            if (service == null) return;
            int index = msg.arg1;
            Object obj = msg.obj;
            switch (msg.what) {
                case DOWNLOAD:
                    // Only worker 0 reports to RxBus listeners, but the notification is updated
                    // for any index.
                    if (index == 0)
                        RxBus.getDefault().post(RxCodeConstants.DOWNLOAD_LIB_PROGRESS, obj);
                    service.notifications.get(index).setProgress(100, (Integer) obj, false);
                    service.notifications.get(index).setContentText("正在下载..." + obj + "%");
                    service.mNotificationManager.notify(service.notificationChannels.get(index), service.notifications.get(index).build());
                    break;
                // Listeners get 100. The notification is then removed and the service stopped, and
                // stopJob clears updating so that a new download can start.
                case DOWNLOAD_FINISH:
                    if (index == 0)
                        RxBus.getDefault().post(RxCodeConstants.DOWNLOAD_LIB_PROGRESS, 100);
                    LogUtil.error(TAG, index + "--DOWNLOAD_FINISH");
                    service.notifications.get(index).setProgress(100, 100, false);
                    service.notifications.get(index).setContentText("下载完成");
                    service.mNotificationManager.cancel(service.notificationChannels.get(index));
                    service.stopSelf();
                    service.stopJob();
                    break;
                // Listeners get -1 for a failure. The notification is kept and shows the error
                // text from msg.obj.
                case DOWNLOAD_ERROR:
                    if (index == 0)
                        RxBus.getDefault().post(RxCodeConstants.DOWNLOAD_LIB_PROGRESS, -1);
                    LogUtil.error(TAG, index + "--DOWNLOAD_ERROR");
                    service.stopSelf();
                    service.stopJob();
                    String errors = (String) msg.obj;
                    service.notifications.get(index).setContentText(errors);
                    service.mNotificationManager.notify(service.notificationChannels.get(index), service.notifications.get(index).build());
                    break;
            }
        }
    }

    /**
     * Builds the per-index state that the worker and handler read: the save directory, the URL
     * list, notification id 100, the notification channel on Android O and later, and one progress
     * builder per index.
     */
    public void init() {
        // 文件保存路径
        mSavePath = ConfigUtil.getApkDir(this);
        downloadTask = new ArrayList<>();
        downloadTask.add(downLoadUrl);
        notificationChannels = new ArrayList<>();
        notificationChannels.add(100);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "下载进度通知";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("com.ixvelin.lwgl_worker", name, importance);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
        //初始化通知栏
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = new ArrayList<>();
        for (int i = 0; i < 1; i++) {
            notifications.add(new NotificationCompat.Builder(this, "com.ixvelin.lwgl_worker")
                    .setProgress(100, 0, false)
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setOnlyAlertOnce(true)
                    .setContentTitle("正在下载模型文件")
                    .setContentText("正在下载...0%")
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setOngoing(false)
                    .setSmallIcon(R.mipmap.ic_launcher));
        }
    }

    /**
     * Copies the HTTP response for downloadTask[index] into the package file and reports through
     * messages tagged with index.
     */
    private class DownloadModelThread extends Thread {
        private int index;
        private int progress;

        public DownloadModelThread(int index) {
            this.index = index;
        }

        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                LogUtil.error(TAG, downloadTask.get(index));
                URL url = new URL(downloadTask.get(index));
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                long contentLength;
                // getContentLengthLong exists only from API 24, so older versions use the int
                // form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    contentLength = conn.getContentLengthLong();
                } else {
                    contentLength = conn.getContentLength();
                }
                is = conn.getInputStream();
                if (conn.getResponseCode() != 200) {
                    Message msg = Message.obtain();
                    msg.arg1 = index;
                    msg.obj = "下载失败";
                    msg.what = DOWNLOAD_ERROR;
                    mHandler.sendMessage(msg);
                    return;
                }
                File file = new File(mSavePath);
                if (!file.exists()) file.mkdirs();
                File apkFile = new File(mSavePath, version + ".apk");
                // A file already saved under this version name is removed so that the stream
                // starts a fresh file.
                if (apkFile.exists()) {
                    apkFile.delete();
                    apkFile = new File(mSavePath, version + ".apk");
                }
                fos = new FileOutputStream(apkFile);
                int count = 0;
                byte[] buffer = new byte[8 * 1024];
                int progress2 = progress;
                boolean finished = false;
                do {
                    int numRead = is.read(buffer);
                    count += numRead;
                    // The percent is the bytes so far over the declared length; for example, 40960
                    // of 204800 bytes gives 20.
                    progress = (int) (((float) count / contentLength) * 100);
                    // A message is sent only when the percent has risen by at least 2 since the
                    // last one sent. For example, after 10 a reading of 11 is skipped, while 12 is
                    // sent and becomes the new baseline.
                    if (!(progress2 >= progress || progress - progress2 <= 1)) {
                        Message msg2 = Message.obtain();
                        msg2.arg1 = index;
                        msg2.what = DOWNLOAD;
                        msg2.obj = progress;
                        mHandler.sendMessage(msg2);
                        progress2 = progress;
                    }
                    // read returns -1 at end of stream; finished marks a complete copy so that the
                    // cancel check below passes.
                    if (numRead <= 0) {
                        Message msg2 = Message.obtain();
                        msg2.arg1 = index;
                        msg2.what = DOWNLOAD_FINISH;
                        mHandler.sendMessage(msg2);
                        finished = true;
                        break;
                    }
                    fos.write(buffer, 0, numRead);
                } while (!cancelUpdate);
                conn.disconnect();
                fos.close();
                is.close();
                // Stopped before the end: it ends as a failed download, and the cut-off file goes.
                if (!finished) {
                    throw new IOException("下载已取消");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = Message.obtain();
                msg.arg1 = index;
                msg.obj = "下载出错";
                msg.what = DOWNLOAD_ERROR;
                mHandler.sendMessage(msg);
                File file = new File(mSavePath, version + ".apk");
                if (file.exists()) file.delete();
            } finally {
                // Runs on every path, including the early return after a bad status.
                FileUtils.close(fos, is);
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * 绑定监听
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 取消下载
     */
    public void cancel() {
        // Raises the cancel flag and deletes the current version's file; a running worker then
        // leaves its loop at the next check and reports an error.
        cancelUpdate = true;
        File file = new File(mSavePath, version + ".apk");
        if (file.exists()) file.delete();
    }
}
