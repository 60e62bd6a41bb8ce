package com.ixvelin.lwglbase.model;

/**
 * 已注册人脸；FaceServer 的注册列表项
 */
public class FaceRegisterInfo {
}
