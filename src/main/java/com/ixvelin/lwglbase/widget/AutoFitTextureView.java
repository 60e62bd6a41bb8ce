/*
 * A TextureView that, once given a width:height ratio, measures itself to the largest size of that
 * ratio that fits inside the space its parent offers. setAspectRatio stores the ratio and requests
 * a new layout, which leads to onMeasure applying it. Until a ratio is set, the view takes the
 * full offered size.
 */
package com.ixvelin.lwglbase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {

    /**
     * 基于长宽的比例
     */
    private int mRatioWidth = 0;
    /**
     * If either value is zero, onMeasure ignores the ratio.
     */
    private int mRatioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置长宽比.
     */
    public void setAspectRatio(int width, int height) {
        // Zero is accepted and turns fitting off; only negative values are rejected.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        mRatioWidth = width;
        mRatioHeight = height;
        // 应该刷新视图层次，且必须请求重新测量
        requestLayout();
    }

    /**
     * 测量时进行形状变化
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // A zero on either side disables fitting, which also keeps the divisions below from
        // dividing by zero.
        if (0 == mRatioWidth || 0 == mRatioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Example: with a 4:3 ratio and 1080x1920 offered, 1920*4/3 = 2560 exceeds 1080, so
            // the height becomes 1080*3/4 = 810, giving 1080x810. Integer division rounds down.
            if (width < height * mRatioWidth / mRatioHeight) {
                // 宽度不足时，按照宽度来设置高度
                setMeasuredDimension(width, width * mRatioHeight / mRatioWidth);
            } else {
                // 否则按照高度来设置宽度
                setMeasuredDimension(height * mRatioWidth / mRatioHeight, height);
            }
        }
    }

}
