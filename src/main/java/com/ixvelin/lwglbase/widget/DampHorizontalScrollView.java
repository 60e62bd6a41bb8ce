/*
 * A HorizontalScrollView that halves most horizontal scroll steps and allows an overscroll of up
 * to 100 pixels past either horizontal end.
 */
package com.ixvelin.lwglbase.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class DampHorizontalScrollView extends HorizontalScrollView {
    private static final float SCROLL_RATIO = 0.5f;// 阻尼系数
    private static final int MAX_SCROLL = 100;// 水平滚动最大值

    public DampHorizontalScrollView(Context context) {
        super(context);
    }

    public DampHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DampHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
                                   int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // A step passes through unchanged only when it lands exactly on 0 or exactly on
        // scrollRangeX. Otherwise it is halved and truncated, so a delta of 15 becomes 7. The
        // horizontal overscroll limit is replaced by MAX_SCROLL, while the vertical limit passes
        // through as given.
        return super.overScrollBy(
                scrollX + (deltaX) == 0 || scrollX - scrollRangeX + deltaX == 0 ? deltaX : (int) (SCROLL_RATIO * deltaX), // 达到边界时，阻尼系数归1
                deltaY,
                scrollX,
                scrollY,
                scrollRangeX,
                scrollRangeY,
                MAX_SCROLL,
                maxOverScrollY,
                isTouchEvent);
    }
}
