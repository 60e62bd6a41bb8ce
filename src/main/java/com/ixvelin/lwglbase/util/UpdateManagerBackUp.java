/*
 * Asks the user to update model files, then downloads each one on its own thread and reports
 * progress to a dialog and to per-task notifications through a Handler. The lists downloadTask,
 * tfliteNames, notifications and notificationChannels are read by the same task index. Download
 * threads never touch the UI; they post DOWNLOAD, DOWNLOAD_FINISH or DOWNLOAD_ERROR messages, and
 * the handler updates the views. The handler calls copyFileToAssets after each finish, and that
 * method saves the new model version once every task is done. The volatile flags cancelUpdate and
 * updating are shared between the threads and the handler.
 */
package com.ixvelin.lwglbase.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.ixvelin.lwgl.R;
import com.ixvelin.lwglbase.entity.resp.ModelLibResultResp;
import com.ixvelin.lwglbase.widget.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class UpdateManagerBackUp {
    private static final String TAG = "UpdateManager";
    /* 下载中 */
    private static final int DOWNLOAD = 1;
    /* 下载结束 */
    private static final int DOWNLOAD_FINISH = 2;
    /**
     * Posted when the response code is not 200 or the download throws; msg.obj carries the text
     * shown in the notification.
     */
    private static final int DOWNLOAD_ERROR = 3;

    /* 进度条, 自定义进度条 */
    private ProgressDialog progressDialog;

    /* 下载tflite保存路径 */
    private String mSavePath;
    /* 记录是否取消下载 */
    private volatile boolean cancelUpdate = false;
    /**
     * Set true when downloads start and false after all tasks finish or any task fails;
     * isUpdatingModelLib reports it.
     */
    private volatile boolean updating = false;
    /* 上下文 */
    private Activity mContext;
    /* 更新tflite，用Handler去改变UI状态 */
    private Handler mHandler = new DownLoadHandler(this);

    /**
     * Holds the file name for each task index, used for the save path, the stored content length
     * and the notification title.
     */
    private ArrayList<String> tfliteNames;
    private ModelLibResultResp modelLibResult;


    private NotificationManager mNotificationManager;
    private ArrayList<NotificationCompat.Builder> notifications;
    /**
     * Holds notification ids (one entry, 100), not channels; they are passed to notify and cancel
     * in the same order as notifications.
     */
    private ArrayList<Integer> notificationChannels;

    /**
     * Holds the download URLs; its size sets how many threads start and how many finishes mean the
     * update is complete.
     */
    private ArrayList<String> downloadTask;
    /**
     * Counts finished tasks; showNoticeDialog resets it to zero for each new round.
     */
    private AtomicInteger taskFinishedCount=new AtomicInteger(0);


    /**
     * Needs modelLibResult.getData() to be non-null; one task is set up, and its URL, name, id and
     * notification builder all sit at index 0.
     */
    public UpdateManagerBackUp(Activity context, ModelLibResultResp modelLibResult) {
        this.modelLibResult=modelLibResult;
        this.mContext = context;
        this.mSavePath = ConfigUtil.getModelDir(context);
        this.downloadTask=new ArrayList<>();
        this.downloadTask.add(modelLibResult.getData().getVersionIresnet());

        this.notificationChannels=new ArrayList<>();
        notificationChannels.add(100);

        this.tfliteNames=new ArrayList<>();
        tfliteNames.add("IResnet.tflite");

        // On API 26 and later a notification is only shown if its channel is registered, so the
        // channel id used by the builder below is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "com.ixvelin.lwgl_worker", "test", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
        }

        mNotificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications=new ArrayList<>();
        notifications.add(new NotificationCompat.Builder(context, "com.ixvelin.lwgl_worker")
                .setProgress(100, 0, false)
                .setDefaults(NotificationCompat.DEFAULT_LIGHTS)
                .setOnlyAlertOnce(true)
                .setContentTitle("下载" + tfliteNames.get(0))
                .setContentText("正在下载...0%")
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setSmallIcon(R.mipmap.ic_launcher)
        );
    }

    public boolean isUpdatingModelLib(){
        return updating;
    }

    /**
     * Nothing downloads until the user taps the positive button in the dialog.
     */
    public void startUpdatingLib(){
        showNoticeDialog();
    }

    /**
     * 显示提示更新对话框
     */
    private void showNoticeDialog() {
        taskFinishedCount.set(0);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("提示");
        builder.setMessage("发现新的模型文件，请更新");
        //更新
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                downloadTask();
            }
        });
        //稍后更新
        builder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Back and outside taps cannot close the dialog, so the user must choose one of the two
        // buttons.
        builder.setCancelable(false);

        builder.create().show();
    }

    /**
     * 开始下载任务
     */
    private void downloadTask() {
        // Clears a flag left true by an earlier finish or error; otherwise each do-while loop
        // would write one buffer and then stop.
        this.cancelUpdate = false;
        this.updating=true;
        progressDialog = new ProgressDialog(mContext);
        showProgressDialog();
        // Posts the 0% notification and starts one thread for each task; index i links the thread
        // to its URL, name and notification.
        for(int i=0;i<downloadTask.size();i++){
            mNotificationManager.notify(notificationChannels.get(i), notifications.get(i).build());
            new downloadModelThread(i).start();
        }
    }

    /**
     * 每一个模型下载完成时调用，全部下载完成后记录新的模型版本。
     * @param i 下载任务的id
     */
    public void copyFileToAssets(int i){
        // With one task, the first finish makes count 1, which equals downloadTask.size(), so the
        // version is saved and the toast is shown.
        int count=taskFinishedCount.addAndGet(1);
        File file= new File(mSavePath, tfliteNames.get(i));

        if(count==downloadTask.size()){
            // At this point no download loop is still running, so setting the flag only marks the
            // round as over.
            this.cancelUpdate=true;
            this.updating=false;
            ConfigUtil.setModelCode(mContext,modelLibResult.getData().getUpdateNo());
            ToastUtils.showToast(mContext,"模型更新完毕~");
        }

    }

    /**
     * 显示进度条
     */
    private void showProgressDialog() {
        // The dialog is created and shown on the UI thread, because this method is called from a
        // dialog button callback.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMaxProgress(100);
                progressDialog.show();
            }
        });

    }

    /**
     * 更新进度条
     *
     * @param progress 进度
     */
    private void updateProgress(final int progress) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    // A value of 100 means done: the finish and error handlers both pass 100 so
                    // that the dialog closes.
                    if (progress == 100) {
                        progressDialog.setMessage("加载完毕!");
                        progressDialog.dismiss();
                    } else {
                        progressDialog.setMessage("加载中");
                        progressDialog.refreshProgress(progress);
                    }

                }
            }
        });
    }

    /**
     * 下载模型
     */
    private class downloadModelThread extends Thread {
        /**
         * Last computed percentage; it starts at 0, so the first comparison in the loop starts
         * from 0.
         */
        private int progress;
        private int index;

        public downloadModelThread(int index){
            this.index=index;
        }

        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                LogUtil.error("downloadApkThread",downloadTask.get(index));

                URL url = new URL(downloadTask.get(index));
                conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                long length;
                if (android.os.Build.VERSION.SDK_INT>= Build.VERSION_CODES.N)
                    length = conn.getContentLengthLong();
                else
                    length = conn.getContentLength();
                LogUtil.error("DownloadModelThread",tfliteNames.get(index)+"--"+length);
                // Stores the expected byte count under the file name, so other code can compare it
                // with the saved file.
                ConfigUtil.setContentLength(mContext,tfliteNames.get(index),length);

                is = conn.getInputStream();

                int responseCode = conn.getResponseCode();
                // A response other than 200 returns before the file is touched; finally still
                // closes the stream and disconnects.
                if (responseCode != 200) {
                    Message msg = Message.obtain();
                    msg.arg1 = index;
                    msg.obj = "下载失败";
                    msg.what = DOWNLOAD_ERROR;
                    mHandler.sendMessage(msg);
                    return;
                }

                File updateTfitleDir = new File(mSavePath);
                if (!updateTfitleDir.exists()) {
                    updateTfitleDir.mkdirs();
                }
                // Any earlier copy is deleted, so the file is written from scratch.
                File ApkFile = new File(mSavePath, tfliteNames.get(index));
                if (ApkFile.exists()) {
                    ApkFile.delete();
                    ApkFile= new File(mSavePath, tfliteNames.get(index));
                }
                fos = new FileOutputStream(ApkFile);

                int count = 0;
                byte[] buffer = new byte[1024 * 8];
                int currentPercent = progress;
                boolean finished = false;
                do {
                    // 获取进度
                    int numRead = is.read(buffer);
                    count += numRead;
                    // Example: 4,096,000 of 8,192,000 bytes read gives 50.
                    progress = (int) (((float) count / length) * 100);
                    // A message is sent only when progress rises by more than one point: from 0, a
                    // value of 1 is skipped and 2 is sent, which limits traffic to the handler.
                    if (currentPercent < progress&&progress-currentPercent>1) {
                        Message msg = Message.obtain();
                        msg.arg1=index;
                        msg.what = DOWNLOAD;
                        msg.obj = progress;
                        mHandler.sendMessage(msg);
                        currentPercent=progress;
                    }
                    // read returns -1 at end of stream, so finish is posted and finished is set
                    // before the loop breaks.
                    if (numRead <= 0) {
                        Message msg = Message.obtain();
                        msg.arg1 = index;
                        msg.what = DOWNLOAD_FINISH;
                        mHandler.sendMessage(msg);
                        finished = true;
                        break;
                    }
                    fos.write(buffer, 0, numRead);
                } while (!cancelUpdate);
                conn.disconnect();
                fos.close();
                is.close();

                // Only a download stopped before its end leaves a cut-off file.
                if (!finished && ApkFile.exists()) {
                    ApkFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = Message.obtain();
                msg.arg1 = index;
                msg.obj = "下载出错";
                msg.what = DOWNLOAD_ERROR;
                mHandler.sendMessage(msg);

                // 如果出错了，防止出现下载脏数据
                File ApkFile = new File(mSavePath, tfliteNames.get(index));
                if (ApkFile.exists()) {
                    ApkFile.delete();
                }
            } finally {
                // Covers the early return after a non-200 response and the exception path, where
                // the explicit closes above are skipped.
                FileUtils.close(fos, is);
                if (conn != null) conn.disconnect();
            }
        }
    }


    /**
     * 更新UI
     */
    private static class DownLoadHandler extends Handler {

        /**
         * The weak reference keeps queued messages from holding this manager and its Activity
         * alive; once it is collected, messages are dropped.
         */
        public WeakReference<UpdateManagerBackUp> manager;

        public DownLoadHandler(UpdateManagerBackUp updateManager) {
            manager = new WeakReference<UpdateManagerBackUp>(updateManager);
        }

        @Override
        public void handleMessage(Message msg) {
            UpdateManagerBackUp updateManager = manager.get();
            if (updateManager == null) {
                return;
            }

            int index = msg.arg1;

            switch (msg.what) {
                case DOWNLOAD:
                    // Only task 0 drives the progress dialog; other tasks update only their
                    // notifications.
                    if (index == 0) {
                        updateManager.updateProgress((Integer) msg.obj);
                    }
                    updateManager.notifications.get(index).setProgress(100, (Integer) msg.obj, false);
                    updateManager.notifications.get(index).setContentText("正在下载..." + msg.obj + "%");
                    updateManager.mNotificationManager.notify(updateManager.notificationChannels.get(index), updateManager.notifications.get(index).build());
                    break;
                case DOWNLOAD_ERROR:
                    if (index == 0) {
                        updateManager.updateProgress(100);
                    }
                    // One failure stops every running download loop; copyFileToAssets is not
                    // called, so the saved model version stays unchanged.
                    updateManager.cancelUpdate=true;
                    updateManager.updating=false;
                    String showMessage = (String) msg.obj;
                    updateManager.notifications.get(index).setContentText(showMessage);
                    updateManager.mNotificationManager.notify(updateManager.notificationChannels.get(index), updateManager.notifications.get(index).build());
                    break;
                case DOWNLOAD_FINISH:
                    if (index == 0) {
                        updateManager.updateProgress(100);
                    }
                    LogUtil.error(TAG, "DOWNLOAD_FINISH");
                    updateManager.notifications.get(index).setProgress(100, 100, false);
                    updateManager.notifications.get(index).setContentText("下载完成");
                    updateManager.mNotificationManager.notify(updateManager.notificationChannels.get(index), updateManager.notifications.get(index).build());

                    // The "下载完成" notification is removed right after it is posted.
                    updateManager.mNotificationManager.cancel(updateManager.notificationChannels.get(index));

                    // Counts this completion toward the all-finished check.
                    updateManager.copyFileToAssets(index);
                    break;

            }
        }
    }
}
