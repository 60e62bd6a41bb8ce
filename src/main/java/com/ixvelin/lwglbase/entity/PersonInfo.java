/*
 * Serializable record of one person and their face capture; lists of it form the body of
 * UploadPersonInfoReq and the face list FaceServer reads from preferences. The TestPerson
 * constructor copies identity fields, stores the TestPerson id as approachId and wraps the float
 * feature vector as a one-row matrix, logging rather than failing when feature data is missing.
 * The live-detection flag and the coded inspection state are linked through setLiveDetection,
 * while clearAttr and addAttr null out or copy in a block of identity fields on an existing
 * instance.
 */
package com.ixvelin.lwglbase.entity;

import com.ixvelin.lwglbase.model.TestPerson;
import com.ixvelin.lwglbase.util.LogUtil;

import java.io.Serializable;
import java.util.Arrays;

public class PersonInfo implements Serializable {
    /**
     * 照片信息
     */
    private String capturePhotoUrl;     //抓拍照的网络地址-- 和base64Pic二选一
    private String faceUrl;           //人员头像的网络地址
    /**
     * Holds rows of feature vectors; the TestPerson constructor fills exactly one row, and the
     * field stays null when no float vector is available.
     */
    private float[][] feature;        //人脸特征
    private String base64Pic;          //抓拍照的base64编码
    private String groupManageName;    //人脸文件名
    private String livingBodyInspectionState; //活体检测状态 703501 通过,703502 不通过
    private String  dakaDate;         //打卡时间
    /**
     * 人员信息
     */
    private String personnelId;         //人员ID
    private String approachId;        //标记ID
    private String personnelType;      //人员分类
    private String name;               //人员姓名
    private String projectId;          //作业区域id
    private String orgId;             //所属组织id
    private String idCard;                               //身份证号码
    private String entryDate;                            //入场时间
    private boolean hasFace;                              //是否采集可用人脸
    private int liveDetection;         //活体检测，1 为通过

    public PersonInfo() {
    }

    /**
     * person must be non-null; each getter result is stored as returned, nulls included.
     */
    public PersonInfo(TestPerson person) {
        this.idCard = person.getIdCard();
        this.faceUrl = person.getFaceUrl();
        this.groupManageName = person.getGroupManageName();
        this.entryDate = person.getEntryDate();
        this.approachId = person.getId();
        this.personnelId = person.getPersonnelId();
        this.personnelType = person.getPersonnelType();
        this.name = person.getName();
        this.orgId = person.getOrgId();
        this.projectId = person.getProjectId();
        // When the float vector is null, feature stays null and the only effect is an error log,
        // so readers of getFeature must handle null.
        if (person.getFaceFeatureArray() != null) {
            this.feature = new float[][]{person.getFaceFeatureArray()};
        } else {
            LogUtil.error("float feature转换出错：", person.toString());
        }
        // This second check looks at the string form of the feature and only logs; it does not
        // change feature, which depends only on the array check above.
        if (person.getFaceFeature() == null || person.getFaceFeature().isEmpty()) {
            LogUtil.error("faceFeatureNull：", person.toString());
        }
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public String getCapturePhotoUrl() {
        return capturePhotoUrl;
    }

    public void setCapturePhotoUrl(String capturePhotoUrl) {
        this.capturePhotoUrl = capturePhotoUrl;
    }

    public String getPersonnelId() {
        return personnelId;
    }

    public void setPersonnelId(String personnelId) {
        this.personnelId = personnelId;
    }

    public String getApproachId() {
        return approachId;
    }

    public void setApproachId(String approachId) {
        this.approachId = approachId;
    }

    public String getPersonnelType() {
        return personnelType;
    }

    public void setPersonnelType(String personnelType) {
        this.personnelType = personnelType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /**
     * Returns the stored array itself, so writes through it by a caller change this object's
     * feature.
     */
    public float[][] getFeature() {
        return feature;
    }

    public void setFeature(float[][] feature) {
        this.feature = feature;
    }

    public String getDakaDate() {
        return dakaDate;
    }

    public void setDakaDate(String dakaDate) {
        this.dakaDate = dakaDate;
    }

    public boolean isHasFace() {
        return hasFace;
    }

    public void setHasFace(boolean hasFace) {
        this.hasFace = hasFace;
    }

    public int getLiveDetection() {
        return liveDetection;
    }

    /**
     * Also derives livingBodyInspectionState: 1 gives "703501", and any other value, such as 0 or
     * 2, gives "703502". setLivingBodyInspectionState writes the state alone and leaves
     * liveDetection as it was, so the two can disagree if both are used.
     */
    public void setLiveDetection(int liveDetection) {
        this.liveDetection = liveDetection;
        this.livingBodyInspectionState = liveDetection == 1 ? "703501" : "703502";
    }

    public String getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(String entryDate) {
        this.entryDate = entryDate;
    }

    public String getBase64Pic() {
        return base64Pic;
    }

    public void setBase64Pic(String base64Pic) {
        this.base64Pic = base64Pic;
    }

    public String getGroupManageName() {
        return groupManageName;
    }

    public void setGroupManageName(String groupManageName) {
        this.groupManageName = groupManageName;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getLivingBodyInspectionState() {
        return livingBodyInspectionState;
    }

    public void setLivingBodyInspectionState(String livingBodyInspectionState) {
        this.livingBodyInspectionState = livingBodyInspectionState;
    }


    /**
     * The output leaves out base64Pic, approachId and livingBodyInspectionState, and
     * Arrays.toString on the 2-D feature prints each row's array identity rather than its numbers.
     */
    @Override
public String toString() {
        return "PersonInfo{" +
               "capturePhotoUrl='" + capturePhotoUrl + '\'' +
               ", faceUrl='" + faceUrl + '\'' +
               ", faceUrl='" + faceUrl + '\'' +
               ", personnelId='" + personnelId + '\'' +
               ", personnelType='" + personnelType + '\'' +
               ", name='" + name + '\'' +
               ", idCard='" + idCard + '\'' +
               ", groupManageName='" + groupManageName + '\'' +
               ", projectId='" + projectId + '\'' +
               ", orgId='" + orgId + '\'' +
               ", feature=" + Arrays.toString(feature) +
               ", dakaDate='" + dakaDate + '\'' +
               ", hasFace=" + hasFace +
               ", liveDetection=" + liveDetection +
               ", entryDate='" + entryDate + '\'' +
               '}';
    }


    /**
     * Nulls identity, photo, feature and punch-time fields but leaves approachId, entryDate,
     * hasFace, liveDetection and livingBodyInspectionState unchanged.
     */
    public void clearAttr() {
        this.idCard = null;
        this.groupManageName = null;
        this.base64Pic = null;
        this.faceUrl = null;
        this.capturePhotoUrl = null;
        this.personnelId = null;
        this.personnelType = null;
        this.name = null;
        this.projectId = null;
        this.orgId = null;
        this.feature = null;
        this.dakaDate = null;
    }

    /**
     * Copies identity fields plus base64Pic, faceUrl and entryDate from info, which must be
     * non-null; feature, capturePhotoUrl, approachId, dakaDate, hasFace and both live-detection
     * fields keep their current values.
     */
    public void addAttr(PersonInfo info) {
        this.idCard = info.getIdCard();
        this.groupManageName = info.getGroupManageName();
        this.base64Pic = info.getBase64Pic();
        this.faceUrl = info.getFaceUrl();
        this.entryDate = info.getEntryDate();
        this.personnelId = info.getPersonnelId();
        this.personnelType = info.getPersonnelType();
        this.name = info.getName();
        this.orgId = info.getOrgId();
        this.projectId = info.getProjectId();
    }


}
