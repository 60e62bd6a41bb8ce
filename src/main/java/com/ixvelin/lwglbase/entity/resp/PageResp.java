package com.ixvelin.lwglbase.entity.resp;

/**
 * A page of the face library: needUpdate is false when nothing changed since the time asked
 * about; lastUpdateTime is the library's newest change.
 */
public class PageResp<T> {
    private boolean needUpdate;
    private T data;
    private String lastUpdateTime;

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
