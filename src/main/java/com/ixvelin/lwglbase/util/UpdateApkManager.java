/*
 * Shows a prompt that cannot be cancelled, asking the user to download model files. On acceptance
 * it starts UpdateApkService, shows a toast and opens a progress dialog driven by Integer progress
 * values from RxBus. The constructor stores the model-lib result through UpdateModelService's
 * static setter and subscribes straight away, so listening begins at construction, not on
 * acceptance. Declining, a value of 100 or a value of -1 ends that one subscription, and nothing
 * here creates it again. A separate static helper compares an archive file's versionName with an
 * expected one.
 */
package com.ixvelin.lwglbase.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixvelin.lwglbase.entity.resp.ModelLibResultResp;
import com.ixvelin.lwglbase.service.UpdateApkService;
import com.ixvelin.lwglbase.service.UpdateModelService;
import com.ixvelin.lwglbase.util.rxbus.RxBus;
import com.ixvelin.lwglbase.util.rxbus.RxCodeConstants;
import com.ixvelin.lwglbase.widget.ProgressDialog;

import java.io.File;

import rx.Subscription;
import rx.functions.Action1;

public class UpdateApkManager {
    /**
     * Held as an Activity, not a plain Context, because the dialogs and runOnUiThread both need
     * it.
     */
    private Activity mContext;
    private String mSavePath;//下载保存APK路径
    private String downLoadUrl;
    private ProgressDialog progressDialog = null;
    private String version;
    private String remark;
    private Subscription subscribe;

    public UpdateApkManager(Activity mContext, ModelLibResultResp modelLibResult) {
        this.mContext = mContext;
        // Directory that installApk looks in for the archive.
        mSavePath = ConfigUtil.getApkDir(mContext);
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMaxProgress(100);
        UpdateModelService.setModelLibResult(modelLibResult);
        // Must come after progressDialog is built, since progress values are applied to that
        // dialog.
        initRxBus();
    }

    /**
     * 外部接口让主Activity调用
     *
     */
    public void startUpdatingLib() {
        showNoticeDialog();
    }

    /**
     * 显示软件更新对话框
     */
    private void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("提示");
        // An existing local model file means this is an update; if none exists, the message says
        // this is the first load.
        if(ConfigUtil.checkModelFileExist(mContext)){
            builder.setMessage("模型文件已更新，请及时更新");
        }else{
            builder.setMessage("首次加载需下载模型文件，请更新");
        }
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
                downloadTask();
            }
        });
        builder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                di.dismiss();
                // A declined prompt stops this instance from reacting to progress, and it cannot
                // listen again; a new manager is needed.
                unsubscribe();
            }
        });
        // With cancel disabled, back or outside taps cannot close the prompt, so one of the two
        // buttons always decides.
        builder.setCancelable(false);
        AlertDialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    private void downloadTask() {
        // The service is started before the dialog is reset to 0 of 100, which clears any value
        // shown earlier; this runs from a button click, so runOnUiThread executes at once.
        mContext.startService(new Intent(mContext, UpdateApkService.class));
        ToastUtils.showToast(mContext,"开始下载模型文件，可在任务栏查看进度~");
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMaxProgress(100);
                progressDialog.refreshProgress(0);
                progressDialog.show();
            }
        });

    }

    private void initRxBus() {
        // Listens for Integer progress posted under DOWNLOAD_LIB_PROGRESS; 100 is treated as done
        // and -1 as failure.
        subscribe = RxBus.getDefault().toObservable(RxCodeConstants.DOWNLOAD_LIB_PROGRESS,
                Integer.class).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer progress) {
                // The thread that posts the value is not controlled here, so view updates are
                // moved to the UI thread.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Every value reaches the dialog first, -1 included, before the end checks
                        // below.
                        progressDialog.refreshProgress(progress);
                        // At 100 the dialog stays open showing a full bar; only the listening
                        // stops.
                        if (progress == 100) {
                            unsubscribe();
                        }
                        // Failure closes the dialog and ends this manager's listening.
                        if (progress == -1) {
                            if(progressDialog.isShowing()){
                                progressDialog.dismiss();
                            }
                            unsubscribe();
                        }
                    }
                });
            }
        });
    }

    private void unsubscribe() {
        // The guard makes repeated calls harmless, since decline, 100 and -1 can all reach here.
        if(subscribe != null && !subscribe.isUnsubscribed()){
            subscribe.unsubscribe();
        }
    }

    /**
     * 安装APK文件
     */
    private void installApk() {
        // The path is the save directory plus version plus ".apk"; if that file is missing, the
        // method returns without any message.
        File apkFile = new File(mSavePath, version + ".apk");
        if (!apkFile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The installer screen is started as a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        ToolUtils.safeStartActivity(mContext,intent);
    }

    /**
     * Reads the archive's package metadata without installing it. It returns true only on an exact
     * versionName match, for example "2.1" against "2.1", but not against "2.1.0". It returns
     * false when the archive can't be parsed (info is null) or when any exception is thrown.
     */
    public static boolean checkApk(Context context, String apkPath, String versionName) {
        try {
            PackageManager pm = context.getPackageManager();  //得到pm对象
            //通过pm得到packageinfo对象，该对象包含-应用包的全部信息
            PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            //得到要检测的apk的版本号
            if (info != null) {
                return info.versionName.equals(versionName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
