/*
 * An upload result holding only the fileId string, which is null until set.
 */
package com.ixvelin.lwglbase.entity.resp;

/**
 * 上传文件结果
 */
public class FileEntity {
    private String fileId;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
