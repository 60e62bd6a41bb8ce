/*
 * Receives a RequestUtil result: a parsed object or a failure message.
 */
package com.ixvelin.lwglbase.util.request;

public interface ResponseCallback<T> {

    //成功
    void onSuccess(T t);

    //失败
    void onFailure(String msg);

}
