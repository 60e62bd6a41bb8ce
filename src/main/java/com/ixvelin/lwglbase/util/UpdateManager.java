/*
 * Shows the same non-cancellable download prompt, but on acceptance starts UpdateModelService and
 * reports a finished download through a DownloadCallback. The constructor stores the model-lib
 * result statically and subscribes to RxBus progress at once, and progress updates the dialog on
 * the UI thread. At 100 it stops listening and then calls downloadSuccess. At -1 it closes the
 * dialog and stops listening without calling back. isUpdatingModelLib lets callers check the
 * service's state before prompting.
 */
package com.ixvelin.lwglbase.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.ixvelin.lwglbase.entity.resp.ModelLibResultResp;
import com.ixvelin.lwglbase.interfaces.DownloadCallback;
import com.ixvelin.lwglbase.service.UpdateModelService;
import com.ixvelin.lwglbase.util.rxbus.RxBus;
import com.ixvelin.lwglbase.util.rxbus.RxCodeConstants;
import com.ixvelin.lwglbase.widget.ProgressDialog;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 升级工具类
 */
public class UpdateManager {
    private Activity mContext;
    private ProgressDialog progressDialog = null;
    /**
     * May be null; it is checked before each use.
     */
    private DownloadCallback downloadCallback;
    private Subscription subscribe;

    public UpdateManager(Activity mContext, ModelLibResultResp modelLibResult, DownloadCallback downloadCallback) {
        this.mContext = mContext;
        this.downloadCallback = downloadCallback;
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMaxProgress(100);
        UpdateModelService.setModelLibResult(modelLibResult);
        // Subscribes only here, so each instance listens during one download attempt at most.
        initRxBus();
    }

    public boolean isUpdatingModelLib(){
        // Answers from UpdateModelService's static state, not from anything this instance tracks.
        return UpdateModelService.isUpdating();
    }

    /**
     * 外部接口让主Activity调用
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
        // The prompt text depends on whether a model file is already on the device: present means
        // update, absent means first load.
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
                // A refused prompt ends this manager's listening; a later check makes a new one.
                unsubscribe();
            }
        });
        // Cancel is disabled, so the user must pick either update or later.
        builder.setCancelable(false);
        AlertDialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    private void downloadTask() {
        // The service starts first; the dialog is then reset to 0 of 100 and shown, and
        // runOnUiThread runs at once because onClick is already on the UI thread.
        mContext.startService(new Intent(mContext, UpdateModelService.class));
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
        // Listens for Integer progress under DOWNLOAD_LIB_PROGRESS; 100 means done and -1 failure.
        subscribe = RxBus.getDefault().toObservable(RxCodeConstants.DOWNLOAD_LIB_PROGRESS,
                Integer.class).subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer progress) {
                // Moves to the UI thread because the dialog is a view and the posting thread is
                // not known here.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // -1 is also passed to the dialog before the failure branch closes it.
                        progressDialog.refreshProgress(progress);
                        if (progress == 100) {
                            // The dialog is not dismissed at 100; it stays open unless the
                            // callback closes it.
                            unsubscribe();
                            if (downloadCallback != null) {
                                downloadCallback.downloadSuccess();
                            }
                        }
                        // Failure closes the dialog without calling the callback and ends this
                        // manager's listening; a retry makes a new one.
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
        // Makes the call idempotent, because decline, completion and failure can each reach it.
        if(subscribe != null && !subscribe.isUnsubscribed()){
            subscribe.unsubscribe();
        }
    }
}
