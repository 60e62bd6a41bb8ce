/*
 * A Runnable that downloads an image URL to a local file through Glide's file request. It blocks
 * on submit().get(), so it belongs on a background thread, and it then reports either the file or
 * a failure to the callback.
 */
package com.ixvelin.lwglbase.util.download;

import android.content.Context;

import com.ixvelin.lwglbase.util.GlideApp;

import java.io.File;

public class DownLoadImageService implements Runnable {

    /**
     * 图片地址
     */
    private String url;

    /**
     * 成功失败的回调
     */
    private ImageDownLoadCallBack callBack;

    private Context context;

    public DownLoadImageService(Context context, String url, ImageDownLoadCallBack callBack) {
        this.url = url;
        this.callBack = callBack;
        this.context = context;
    }


    @Override
    public void run() {
        File file = null;
        try {
            // A checked or runtime exception is printed and leaves file null, which then triggers
            // onDownLoadFailed.
            file = GlideApp.with(context).asFile().load(url).submit().get();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            callBack.onDownLoadFailed();
            throw e;
        }
        if (file != null) {
            callBack.onDownLoadSuccess(file);
        } else {
            callBack.onDownLoadFailed();
        }
    }


    /**
     * 下载回调
     */
    public interface ImageDownLoadCallBack {
        /**
         * 下载成功
         */
        void onDownLoadSuccess(File file);

        /**
         * 下载失败
         */
        void onDownLoadFailed();
    }
}
