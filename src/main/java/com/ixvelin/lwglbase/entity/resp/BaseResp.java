package com.ixvelin.lwglbase.entity.resp;

/**
 * The server's answer: code 200 on success, msg otherwise; a new token may come with it.
 */
public class BaseResp<T> {
    private int code;
    private String msg;
    private String refreshToken;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
