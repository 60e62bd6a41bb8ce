package com.sjl.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.sjl.idcard.entity.IdentityCard;
import com.sjl.idcard.listener.CompoundListener;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Replacement for the ID-card compound library: draws the two sides of a resident ID card, off
 * the main thread. The front holds the name, sex, nation, birth date, address, card number and
 * head photo; the back the issuing authority and the validity.
 */
public class IdentityCardHandler {
    private static final int WIDTH = 856;
    private static final int HEIGHT = 540;
    private static IdentityCardHandler instance;
    private final Executor executor = Executors.newSingleThreadExecutor();

    public static synchronized IdentityCardHandler getInstance(Context context) {
        if (instance == null) {
            instance = new IdentityCardHandler();
        }
        return instance;
    }

    public void compound(IdentityCard card, CompoundListener listener) {
        executor.execute(() -> {
            listener.onStart();
            try {
                card.setFrontBitmap(drawFront(card));
                card.setBackBitmap(drawBack(card));
            } catch (RuntimeException e) {
                listener.onFailed(e);
                return;
            }
            listener.onSuccess(card);
        });
    }

    private static Bitmap drawFront(IdentityCard card) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(236, 242, 246));
        Paint label = paint(Color.rgb(40, 110, 170));
        Paint value = paint(Color.BLACK);
        String birth = card.getBirth();
        text(canvas, label, value, 80, "姓名", card.getName());
        text(canvas, label, value, 150, "性别", card.getSex() + "    民族  " + card.getNation());
        text(canvas, label, value, 220, "出生", birth.length() >= 8 ? birth.substring(0, 4) + " 年 "
                + Integer.parseInt(birth.substring(4, 6)) + " 月 " + Integer.parseInt(birth.substring(6, 8)) + " 日" : birth);
        String address = card.getAddress() == null ? "" : card.getAddress();
        for (int line = 0; line * 11 < Math.max(address.length(), 1); line++) {
            text(canvas, label, value, 290 + line * 44, line == 0 ? "住址" : "",
                    address.substring(line * 11, Math.min(address.length(), line * 11 + 11)));
        }
        text(canvas, label, value, 480, "公民身份号码", card.getIdCard());
        if (card.getHeadImg() != null) {
            canvas.drawBitmap(card.getHeadImg(), null, new Rect(590, 60, 794, 312), null);
        }
        return bitmap;
    }

    private static Bitmap drawBack(IdentityCard card) {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(236, 242, 246));
        Paint title = paint(Color.BLACK);
        title.setTextSize(48);
        canvas.drawText("中华人民共和国居民身份证", 150, 150, title);
        Paint label = paint(Color.rgb(40, 110, 170));
        Paint value = paint(Color.BLACK);
        text(canvas, label, value, 400, "签发机关", card.getIssued());
        String validate = card.getValidate() == null ? "" : card.getValidate();
        String end = validate.length() >= 16 ? date(validate.substring(8, 16)) : validate.substring(Math.min(8, validate.length()));
        text(canvas, label, value, 470, "有效期限", validate.length() >= 8 ? date(validate.substring(0, 8)) + "-" + end : validate);
        return bitmap;
    }

    private static String date(String yyyyMMdd) {
        return yyyyMMdd.substring(0, 4) + "." + yyyyMMdd.substring(4, 6) + "." + yyyyMMdd.substring(6, 8);
    }

    private static Paint paint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(32);
        return paint;
    }

    private static void text(Canvas canvas, Paint label, Paint value, int y, String name, String text) {
        canvas.drawText(name, 60, y, label);
        canvas.drawText(text == null ? "" : text, name.length() > 4 ? 280 : 180, y, value);
    }
}
