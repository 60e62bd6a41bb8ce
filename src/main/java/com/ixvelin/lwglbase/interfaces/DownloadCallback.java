package com.ixvelin.lwglbase.interfaces;

/**
 * Told when the model download has finished.
 */
public interface DownloadCallback {
    void downloadSuccess();
}
