package com.sjl.idcard.entity;

import android.graphics.Bitmap;

/**
 * Replacement for the ID-card compound library: the holder's fields, as printed on the card,
 * and the two sides once drawn. birth is yyyyMMdd; validate is the start and end dates as
 * yyyyMMdd, or the start date and "长期".
 */
public class IdentityCard {
    private final String name;
    private final String sex;
    private final String nation;
    private final String birth;
    private final String address;
    private final String idCard;
    private final String issued;
    private final String validate;
    private final Bitmap headImg;
    private Bitmap frontBitmap;
    private Bitmap backBitmap;

    public IdentityCard(String name, String sex, String nation, String birth, String address,
                        String idCard, String issued, String validate, Bitmap headImg) {
        this.name = name;
        this.sex = sex;
        this.nation = nation;
        this.birth = birth;
        this.address = address;
        this.idCard = idCard;
        this.issued = issued;
        this.validate = validate;
        this.headImg = headImg;
    }

    public String getName() {
        return name;
    }

    public String getSex() {
        return sex;
    }

    public String getNation() {
        return nation;
    }

    public String getBirth() {
        return birth;
    }

    public String getAddress() {
        return address;
    }

    public String getIdCard() {
        return idCard;
    }

    public String getIssued() {
        return issued;
    }

    public String getValidate() {
        return validate;
    }

    public Bitmap getHeadImg() {
        return headImg;
    }

    public Bitmap getFrontBitmap() {
        return frontBitmap;
    }

    public void setFrontBitmap(Bitmap frontBitmap) {
        this.frontBitmap = frontBitmap;
    }

    public Bitmap getBackBitmap() {
        return backBitmap;
    }

    public void setBackBitmap(Bitmap backBitmap) {
        this.backBitmap = backBitmap;
    }
}
