package com.ixvelin.lwglbase.entity;

/**
 * 指令；HandleResultReq 回传的列表项
 */
public class Instruction {
}
