/*
 * Converts one IDCardInfo into the flat record JS receives: sex becomes a boolean, the validity
 * period is split into start and end dates, and the birth date is rewritten as yyyy-MM-dd, from
 * which the age is computed. The constructor does all the parsing. The three image fields start
 * null and are set by the module afterwards. The getters define the keys of the JSON built from
 * this object.
 */
package com.quanetia.id3xxreader;

import com.quanetia.id3xx.meta.IDCardInfo;

import java.io.Serializable;
import java.util.Calendar;

public class IdcardUserInfo implements Serializable {


    //性别
    private Boolean sex;

    //身份证有效期限start
    private String idCardStartDate;
    //身份证有效期限end
    private String idCardEndDate;
    //出生日期
    private String birthDate;
    //姓名
    private String name;
    //身份证
    private String idCard;
    //年龄
    private Integer age;
    //住址
    private String address;
    //签发机关
    private String licience;
    //民族
    private String nation;
    //原生地
    private String nativePlace;

    /**
     * Filled only when card composition succeeds; otherwise it stays null, like the back image.
     */
    private String idCardImageFrontBase64;

    private String idCardImageBackBase64;

    /**
     * The head photo as a data URI, set during composition and null when the photo could not be
     * decoded.
     */
    private String idCardImageBase64;

    public IdcardUserInfo(IDCardInfo idCardInfo) {
        // True only when the card's sex equals the literal 男; anything else, null included, gives
        // false.
        this.sex = "男".equals(idCardInfo.getSex());

        if (idCardInfo.getValidityTime() != null) {
            // A period of form yyyy.MM.dd-yyyy.MM.dd splits at the dash into yyyy-MM-dd start and
            // end dates; with no dash only the start is set and the end stays null, while a null
            // period gives empty strings for both.
            String[] idCardDate = idCardInfo.getValidityTime().split("-");
            if (idCardDate.length > 0) {
                this.idCardStartDate = idCardDate[0].replaceAll("\\.", "-");
            }

            if (idCardDate.length > 1) {
                this.idCardEndDate = idCardDate[1].replaceAll("\\.", "-");
            }
        } else {
            this.idCardStartDate = "";
            this.idCardEndDate = "";
        }

        // Each of the three characters in the class becomes a dash and the final character is then
        // cut, so a birth string ending in one of them yields yyyy-MM-dd; getBirth must not return
        // null here.
        this.birthDate = idCardInfo.getBirth().replaceAll("[\u5E74\u6708\u65E5]", "-");
        this.birthDate = this.birthDate.substring(0, this.birthDate.length() - 1);

        this.name = idCardInfo.getName();
        this.idCard = idCardInfo.getId();
        // Needs birthDate in the yyyy-MM-dd shape produced above, or getAgeFromBirth throws.
        this.age = getAgeFromBirth(this.birthDate);
        this.address = idCardInfo.getAddress();
        this.licience = idCardInfo.getDepart();
        this.nation = idCardInfo.getNation();
        // Set to empty by the constructor; the card data supplies no value for it here.
        this.nativePlace = "";

    }

    public Boolean getSex() {
        return sex;
    }

    public void setSex(Boolean sex) {
        this.sex = sex;
    }

    public String getIdCardStartDate() {
        return idCardStartDate;
    }

    public void setIdCardStartDate(String idCardStartDate) {
        this.idCardStartDate = idCardStartDate;
    }

    public String getIdCardEndDate() {
        return idCardEndDate;
    }

    public void setIdCardEndDate(String idCardEndDate) {
        this.idCardEndDate = idCardEndDate;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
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

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLicience() {
        return licience;
    }

    public void setLicience(String licience) {
        this.licience = licience;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getNativePlace() {
        return nativePlace;
    }

    public void setNativePlace(String nativePlace) {
        this.nativePlace = nativePlace;
    }

    /**
     * Reads the year from chars 0-4, the month from chars 5-7 and the day from chars 8-10, so the
     * input needs "yyyy-MM-dd"; shorter input throws. The age is the difference in years, one less
     * while the birthday is still ahead this year (Calendar.MONTH counts from 0).
     */
    private int getAgeFromBirth(String birth) {
        int age = 0;
        String year = birth.substring(0, 4);
        String month = birth.substring(5, 7);
        String day = birth.substring(8, 10);
        Calendar now = Calendar.getInstance();
        // Compares today's month*100+day against MMdd parsed as a number: on month 3 day 5 today
        // is 305, a birthday of 04-10 parses as 410, and since 305 < 410 the year difference is
        // reduced by one. A birthday falling today counts as already reached.
        if ((now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH) >= Integer.parseInt(month + day))
            age = now.get(Calendar.YEAR) - Integer.parseInt(year);
        else
            age = now.get(Calendar.YEAR) - Integer.parseInt(year) - 1;
        return age;
    }

    public String getIdCardImageFrontBase64() {
        return idCardImageFrontBase64;
    }

    public void setIdCardImageFrontBase64(String idCardImageFrontBase64) {
        this.idCardImageFrontBase64 = idCardImageFrontBase64;
    }

    public String getIdCardImageBackBase64() {
        return idCardImageBackBase64;
    }

    public void setIdCardImageBackBase64(String idCardImageBackBase64) {
        this.idCardImageBackBase64 = idCardImageBackBase64;
    }

    public String getIdCardImageBase64() {
        return idCardImageBase64;
    }

    public void setIdCardImageBase64(String idCardImageBase64) {
        this.idCardImageBase64 = idCardImageBase64;
    }
}
