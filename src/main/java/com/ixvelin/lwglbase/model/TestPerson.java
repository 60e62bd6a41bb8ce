/*
 * A bean for one face-library person, with every field a string stored as given.
 * getFaceFeatureArray turns the comma-separated feature text into a float array. It returns null
 * instead of throwing on malformed text, so a caller only has to test for null.
 */
package com.ixvelin.lwglbase.model;

/**
 * 人脸库中的一个人员，服务端返回
 */
public class TestPerson {

    private String id; //人员进场id
    private String personnelId; //人员ID
    private String personnelType; //人员分类
    private String name; //姓名
    private String idCard; //身份证号码
    private String faceUrl; //头像地址
    private String groupManageName; //班组名称
    private String entryDate; //入场时间
    private String orgId; //所属组织id
    private String projectId; //作业区域id
    private String faceFeature; //人脸特征，512 个以逗号分隔的数

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPersonnelId() {
        return personnelId;
    }

    public void setPersonnelId(String personnelId) {
        this.personnelId = personnelId;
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

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public String getGroupManageName() {
        return groupManageName;
    }

    public void setGroupManageName(String groupManageName) {
        this.groupManageName = groupManageName;
    }

    public String getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(String entryDate) {
        this.entryDate = entryDate;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getFaceFeature() {
        return faceFeature;
    }

    public void setFaceFeature(String faceFeature) {
        this.faceFeature = faceFeature;
    }

    /**
     * The feature text as 512 floats, with or without the brackets of a JSON array; null when
     * the text is missing, holds another count of values or a value that is not a number.
     */
    public float[] getFaceFeatureArray() {
        if (faceFeature == null) {
            return null;
        }
        // Brackets are removed wherever they appear, not just at the ends, before the text is
        // split on commas. "[0.1, 0.2]" becomes "0.1" and " 0.2", and the space is trimmed when
        // each value is parsed.
        String[] values = faceFeature.replace("[", "").replace("]", "").split(",");
        // Exactly 512 values are required. An empty string splits into one empty value and fails
        // here. split drops trailing empty values, so 512 values followed by a trailing comma
        // still pass.
        if (values.length != 512) {
            return null;
        }
        float[] feature = new float[values.length];
        try {
            for (int i = 0; i < values.length; i++) {
                // Float.parseFloat also accepts forms such as "NaN", "Infinity" or "1e-3", and
                // these are kept as parsed. Any other value that is not a number makes the whole
                // method return null.
                feature[i] = Float.parseFloat(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return feature;
    }
}
