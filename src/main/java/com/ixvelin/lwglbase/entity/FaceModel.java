/*
 * Bean with an update number and a version string, used as the payload of ModelLibResultResp;
 * unset, the number reads 0 and the string null.
 */
package com.ixvelin.lwglbase.entity;

/**
 * 模型库版本
 */
public class FaceModel {

    private int updateNo;
    private String versionIresnet;

    public int getUpdateNo() {
        return updateNo;
    }

    public void setUpdateNo(int updateNo) {
        this.updateNo = updateNo;
    }

    public String getVersionIresnet() {
        return versionIresnet;
    }

    public void setVersionIresnet(String versionIresnet) {
        this.versionIresnet = versionIresnet;
    }
}
