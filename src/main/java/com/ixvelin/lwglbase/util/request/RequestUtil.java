/*
 * Sends the app's HTTP requests through OkHttpUtil and turns each reply into a call on a
 * ResponseCallback. The three JSON endpoints share resolveResponse, which parses the body into the
 * requested BaseResp subtype, treats code 200 as success and copies any refresh token into the
 * static ConfigUtil.token. File upload parses its own reply and skips the token step. Callers get
 * either a parsed object or a Chinese message meant for display.
 */
package com.ixvelin.lwglbase.util.request;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.ixvelin.lwglbase.entity.req.BasePageReq;
import com.ixvelin.lwglbase.entity.req.UploadDakaDataReq;
import com.ixvelin.lwglbase.entity.resp.BaseResp;
import com.ixvelin.lwglbase.entity.resp.FileRespEntity;
import com.ixvelin.lwglbase.entity.resp.ModelLibResultResp;
import com.ixvelin.lwglbase.entity.resp.TestPersonResp;
import com.ixvelin.lwglbase.util.ConfigUtil;
import com.ixvelin.lwglbase.util.LogUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class RequestUtil {

    public static final String TAG = "RequestUtil";

    //模型库版本查询
    public static void getModelVersion(final ResponseCallback<ModelLibResultResp> callback) {
        String url = ConfigUtil.baseUrl + "labour/humanfaceVersion/query";
        try {
            Log.w(TAG, url);
            // A network-level IOException carries no server message, so a fixed retry prompt is
            // sent instead.
            OkHttpUtil.get(url, null, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    callback.onFailure("请求错误，请稍后重试~");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    resolveResponse(callback, response, ModelLibResultResp.class);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //人脸库
    public static void getPersonLibInfo(BasePageReq req, final ResponseCallback<TestPersonResp> callback) {
        // Page index and size go both into the query string and into the JSON body serialized
        // below.
        String url = ConfigUtil.baseUrl + "labour/api/appFaceFeture/getFretureList?pageIndex="
                + req.getPageIndex() + "&pageSize=" + req.getPageSize();
        try {
            String json = JSON.toJSONString(req);
            Log.w(TAG, url + ": " + json);
            OkHttpUtil.post(url, json, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    callback.onFailure("请求错误，请稍后重试~");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    resolveResponse(callback, response, TestPersonResp.class);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //上传数据
    public static void uploadDakaData(UploadDakaDataReq req, final ResponseCallback<BaseResp> callback) {
        // Posts to ConfigUtil.mqUrl rather than to a path under baseUrl.
        String url = ConfigUtil.mqUrl;

        try {
            String json = JSON.toJSONString(req);
            Log.w(TAG, url + ": " + json);
            OkHttpUtil.post(url, json, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    callback.onFailure("请求错误，请稍后重试~");
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // An empty body counts as success with a blank BaseResp; OkHttp reports an
                    // unknown length as -1, so such replies still go through resolveResponse.
                    if (response.body().contentLength() == 0) {
                        callback.onSuccess(new BaseResp());
                    } else {
                        resolveResponse(callback, response, BaseResp.class);
                    }
                }

            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //上传文件
    public static void uploadFile(String fileName, byte[] file, final ResponseCallback<FileRespEntity> callback) {
        Log.w(TAG, "uploadFile: " + fileName);
        OkHttpUtil.uploadFile(fileName, file, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                callback.onFailure("请求错误，请稍后重试~");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Parsed here rather than in resolveResponse, so a refresh token in this reply
                    // is not stored, and any code other than 200 gives a fixed message instead of
                    // the server's.
                    String res = response.body().string();
                    LogUtil.error("uploadFile", res);
                    FileRespEntity resp = JSON.parseObject(res, FileRespEntity.class);
                    if (resp.getCode() == 200) {
                        callback.onSuccess(resp);
                    } else {
                        callback.onFailure("上传失败");
                    }
                } catch (Exception e) {
                    // A body that does not parse into FileRespEntity also ends here.
                    e.printStackTrace();
                    callback.onFailure("上传文件失败，请稍后重试~");
                }
            }
        });
    }

    /**
     * 处理数据
     */
    private static <T extends BaseResp> void resolveResponse(ResponseCallback<T> callback, Response response, Class<T> c) {
        try {
            String res = response.body().string();
            // the body may carry a refresh token, so only its size is logged
            Log.w(TAG, "response: " + response.body().contentLength() / 1024 / 1024 + "M");
            // Parsed as the caller's subtype c, which is what makes the cast to T below hold.
            BaseResp resp = JSON.parseObject(res, c);
            if (resp.getCode() == 200) {
	            // A successful reply without a refresh token leaves the current ConfigUtil.token
	            // in place.
	            if (resp.getRefreshToken() != null) {
		            ConfigUtil.token = resp.getRefreshToken();
	            }
	            callback.onSuccess((T) resp);
            } else {
                // The server's own msg is passed through for non-200 codes.
                callback.onFailure(resp.getMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure("请求错误，请稍后重试~");
        }
    }
}
