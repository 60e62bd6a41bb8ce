/*
 * One attendance record to upload, as a bean that extends BaseReq with plain getters and setters
 * and no validation. The status fields are ints with fixed codes and default to 0. The coordinates
 * are boxed Doubles, so they stay null unless set. The setters keep the caller's lists themselves,
 * so later changes to those lists show up in this request.
 */
package com.ixvelin.lwglbase.entity.req;

import com.ixvelin.lwglbase.entity.Attachment;
import com.ixvelin.lwglbase.entity.PersonInfo;

import java.util.ArrayList;

/**
 * 考勤记录上传请求
 */
public class UploadDakaDataReq extends BaseReq {

    /**
     * Defaults to 0, the online value, until it is set.
     */
    private int offline; //离线打卡 1，在线 0
    /**
     * Nothing here generates or checks this id.
     */
    private String uuid; //记录id
    /**
     * Defaults to 0, which is neither listed code, so a record built without setting it carries
     * neither pass nor fail.
     */
    private int liveDetection; //活体验证结果，1 通过，2 未通过
    private String orgId;
    private String projectName;
    private String projectId;
    /**
     * groupId and groupName are independent strings, and nothing keeps them consistent with each
     * other.
     */
    private String groupId;
    private String groupName;
    private String vendorApproachId;
    private String vendorApproachName;
    private String workState; //上下班状态
    private String attendanceType; //考勤方式
    /**
     * Stored as a string, with no format check.
     */
    private String attendanceDate; //考勤时间
    private String attendanceOperator; //操作人
    private String personnelId; //操作人id
    private String attendanceWorker; //考勤工人
    /**
     * Null is allowed, and the getter then returns null.
     */
    private ArrayList<PersonInfo> labAttendanceDtlList; //考勤人员
    /**
     * A null value means the coordinate was never set; a primitive would default to 0.0 instead.
     */
    private Double jd; //经度
    private Double wd; //纬度
    /**
     * Free text kept apart from jd and wd; nothing checks that they match.
     */
    private String signInPlace; //打卡地点
    private ArrayList<Attachment> attachments; //离线抓拍照

    public int getOffline() {
        return offline;
    }

    public void setOffline(int offline) {
        this.offline = offline;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getLiveDetection() {
        return liveDetection;
    }

    public void setLiveDetection(int liveDetection) {
        this.liveDetection = liveDetection;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getVendorApproachId() {
        return vendorApproachId;
    }

    public void setVendorApproachId(String vendorApproachId) {
        this.vendorApproachId = vendorApproachId;
    }

    public String getVendorApproachName() {
        return vendorApproachName;
    }

    public void setVendorApproachName(String vendorApproachName) {
        this.vendorApproachName = vendorApproachName;
    }

    public String getWorkState() {
        return workState;
    }

    public void setWorkState(String workState) {
        this.workState = workState;
    }

    public String getAttendanceType() {
        return attendanceType;
    }

    public void setAttendanceType(String attendanceType) {
        this.attendanceType = attendanceType;
    }

    public String getAttendanceDate() {
        return attendanceDate;
    }

    public void setAttendanceDate(String attendanceDate) {
        this.attendanceDate = attendanceDate;
    }

    public String getAttendanceOperator() {
        return attendanceOperator;
    }

    public void setAttendanceOperator(String attendanceOperator) {
        this.attendanceOperator = attendanceOperator;
    }

    public String getPersonnelId() {
        return personnelId;
    }

    public void setPersonnelId(String personnelId) {
        this.personnelId = personnelId;
    }

    public String getAttendanceWorker() {
        return attendanceWorker;
    }

    public void setAttendanceWorker(String attendanceWorker) {
        this.attendanceWorker = attendanceWorker;
    }

    public ArrayList<PersonInfo> getLabAttendanceDtlList() {
        return labAttendanceDtlList;
    }

    public void setLabAttendanceDtlList(ArrayList<PersonInfo> labAttendanceDtlList) {
        this.labAttendanceDtlList = labAttendanceDtlList;
    }

    public Double getJd() {
        return jd;
    }

    public void setJd(Double jd) {
        this.jd = jd;
    }

    public Double getWd() {
        return wd;
    }

    public void setWd(Double wd) {
        this.wd = wd;
    }

    public String getSignInPlace() {
        return signInPlace;
    }

    public void setSignInPlace(String signInPlace) {
        this.signInPlace = signInPlace;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    /**
     * Keeps the caller's list rather than a copy, so later changes to that list change what this
     * request holds.
     */
    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }
}
