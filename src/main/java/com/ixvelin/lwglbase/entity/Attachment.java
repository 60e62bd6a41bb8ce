/*
 * Serializable pair of a file path and an upload-success flag; the one-argument constructor sets
 * only the path, so the flag stays false until setUploaded(true) is called.
 */
package com.ixvelin.lwglbase.entity;

import java.io.Serializable;

public class Attachment implements Serializable{

    private boolean uploaded; //是否上传成功
    private String src;       //文件路径

    public Attachment(){

    }

    public Attachment(String src){
        this.src = src;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }
}
