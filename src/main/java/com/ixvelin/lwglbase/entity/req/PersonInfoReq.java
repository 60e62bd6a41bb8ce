/*
 * A paged request that also carries lastUpdateTime, stored as given with no parsing or format
 * check.
 */
package com.ixvelin.lwglbase.entity.req;

/**
 * 人脸库请求：只要 lastUpdateTime 之后有变化的人员库
 */
public class PersonInfoReq extends BasePageReq {
    private String lastUpdateTime;

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
