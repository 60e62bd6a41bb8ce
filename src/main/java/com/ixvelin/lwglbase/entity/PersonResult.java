package com.ixvelin.lwglbase.entity;

/**
 * 人员上传结果；PersonInfoResp 的列表项
 */
public class PersonResult {
}
