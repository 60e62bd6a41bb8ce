/*
 * Serializable settings holder for live verification (state, warning text, pass rate) and an
 * offline mode; it only stores values, with no checks or links between them.
 */
package com.ixvelin.lwglbase.entity;

import java.io.Serializable;

public class KaoqinConfig implements Serializable {

    /**
     * All four fields are boxed, so each is null until set; unboxing an unset getter result into
     * int or float throws NullPointerException.
     */
    private Integer liveVerifyState;
    private String liveVerifyWarn;
    private Integer offlineMode;
    private Float passLiveRate;

    public Integer getLiveVerifyState() {
        return liveVerifyState;
    }

    public void setLiveVerifyState(Integer liveVerifyState) {
        this.liveVerifyState = liveVerifyState;
    }

    public String getLiveVerifyWarn() {
        return liveVerifyWarn;
    }

    public void setLiveVerifyWarn(String liveVerifyWarn) {
        this.liveVerifyWarn = liveVerifyWarn;
    }

    public Integer getOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(Integer offlineMode) {
        this.offlineMode = offlineMode;
    }

    public Float getPassLiveRate() {
        return passLiveRate;
    }

    public void setPassLiveRate(Float passLiveRate) {
        this.passLiveRate = passLiveRate;
    }
}
