package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host: a page's callback. The host hands each value to the page and
 * keeps the callback for later values.
 */
public interface UniJSCallback {
    void invokeAndKeepAlive(Object data);
}
