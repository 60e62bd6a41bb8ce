/*
 * Integer event codes for messages sent over the Rx bus, with each constant holding a distinct int
 * from 0 through 8.
 */
package com.ixvelin.lwglbase.util.rxbus;

/**
 * 功能：Rx 总线发消息
 */
public class RxCodeConstants {
    public static final int USER_REFRESH = 0; //用户刷新
    public static final int DOWNLOAD_FACE_FINISH = 1; //下载人脸库完成
    public static final int CONTACT_REFRESH = 2; //通讯录界面刷新
    public static final int HOME_CONTAINER_REFRESH = 3; //首页刷新
    public static final int STORAGE_IN_REFRESH = 4; //入库刷新
    public static final int STORAGE_OUT_REFRESH = 5; //出库刷新
    public static final int PROJECT_FEEDBACK = 6; //项目反馈
    public static final int MSG_REFRESH = 7; //消息刷新
    /**
     * The codes run in sequence, so a new code needs a value not already used above.
     */
    public static final int DOWNLOAD_LIB_PROGRESS = 8;//下载人脸库进程


}
