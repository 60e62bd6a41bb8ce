/*
 * Attendance-check request holding the date string returned by a person upload and the ids of all
 * participating people joined into one string, plus BaseReq's inherited version.
 */
package com.ixvelin.lwglbase.entity.req;

public class CheckAttendReq extends BaseReq {

    private String currentDate;   //人员上传返回的时间
    private String peopleIds;     //参与考勤的所有人员id，多个id用逗号分隔

    public String getCurrentDate() {
        return currentDate;
    }

    public void setCurrentDate(String currentDate) {
        this.currentDate = currentDate;
    }

    public String getPeopleIds() {
        return peopleIds;
    }

    public void setPeopleIds(String peopleIds) {
        this.peopleIds = peopleIds;
    }
}
