package com.ixvelin.lwglbase.model;

import android.graphics.Rect;

/**
 * A face box to draw, with the text shown beside it and its colour (util.face.RecognizeColor).
 */
public class DrawInfo {
    private Rect rect;
    private final String name;
    private final int color;

    public DrawInfo(Rect rect, String name, int color) {
        this.rect = rect;
        this.name = name;
        this.color = color;
    }

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }
}
