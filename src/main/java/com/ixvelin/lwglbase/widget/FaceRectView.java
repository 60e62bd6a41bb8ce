/*
 * Keeps a list of boxes to draw: addFaceInfo appends to it and clearFaceInfo empties it, each
 * asking for a redraw through postInvalidate, and onDraw strokes every box in its colour and
 * writes its name, when it has one, just above it.
 */
package com.ixvelin.lwglbase.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixvelin.lwglbase.model.DrawInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the face boxes over the camera preview, each in its colour with its text above it.
 */
public class FaceRectView extends View {
    private final List<DrawInfo> drawInfoList = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FaceRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(4);
        paint.setTextSize(36);
    }

    /**
     * Appends rather than replaces, so boxes from earlier calls stay until clearFaceInfo;
     * postInvalidate lets this run off the UI thread.
     */
    public void addFaceInfo(List<DrawInfo> faceInfoList) {
        drawInfoList.addAll(faceInfoList);
        postInvalidate();
    }

    public void clearFaceInfo() {
        drawInfoList.clear();
        postInvalidate();
    }

    /**
     * Returns the live list, not a copy, so changes made through it show at the next redraw.
     */
    public List<DrawInfo> getFaceInfoList() {
        return drawInfoList;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (DrawInfo drawInfo : drawInfoList) {
            paint.setColor(drawInfo.getColor());
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(drawInfo.getRect(), paint);
            if (drawInfo.getName() != null) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(drawInfo.getName(), drawInfo.getRect().left, drawInfo.getRect().top - 8, paint);
            }
        }
    }
}
