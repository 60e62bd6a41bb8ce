package com.ixvelin.lwglbase.entity;

/**
 * 模型库下载结果
 */
public class ModelLibResult {
}
