package com.ixvelin.lwglbase.entity.req;

/**
 * 上传请求相关
 */

public class BaseReq {

    /**
     * 当前版本号
     */
    private String version = "1.2.6";
}
