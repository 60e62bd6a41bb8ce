/*
 * A plain bean of nine strings with getters and setters and no checks, so any field is null until
 * it is set. UploadDakaDataReq carries fields of the same names, except that its group fields are
 * called groupId and groupName.
 */
package com.ixvelin.lwglbase.entity;

/**
 * The project, group and operator that clock-ins are recorded for, from the page's init data.
 */
public class ProjectInfo {
    private String orgId;
    private String projectName;
    private String projectId;
    private String groupManageId;
    private String groupManageName;
    /**
     * Each id and its name are separate strings. Setting one never changes the other, and nothing
     * checks that they agree; the same holds for the project and group pairs.
     */
    private String vendorApproachId;
    private String vendorApproachName;
    private String personnelName;
    private String personnelId;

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

    public String getGroupManageId() {
        return groupManageId;
    }

    public void setGroupManageId(String groupManageId) {
        this.groupManageId = groupManageId;
    }

    public String getGroupManageName() {
        return groupManageName;
    }

    public void setGroupManageName(String groupManageName) {
        this.groupManageName = groupManageName;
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

    public String getPersonnelName() {
        return personnelName;
    }

    public void setPersonnelName(String personnelName) {
        this.personnelName = personnelName;
    }

    public String getPersonnelId() {
        return personnelId;
    }

    public void setPersonnelId(String personnelId) {
        this.personnelId = personnelId;
    }
}
