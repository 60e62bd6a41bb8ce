/*
 * Draws a spinner timed by the wall clock: onDraw turns the time into a phase from 0 to 1 within a
 * 1000 ms cycle and, while the view is shown, schedules its own next frame, so the animation needs
 * no timer and stops once hidden.
 */
package com.ixvelin.lwglbase.widget.loadingView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An animated loading indicator: a turning arc (STYLE_ARC) or three dots that pulse in turn
 * (STYLE_DOTS). It redraws itself while it is shown.
 */
public class AVLoadingIndicatorView extends View {
    public static final int STYLE_ARC = 0;
    public static final int STYLE_DOTS = 1;
    private static final long TURN_MS = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int style = STYLE_ARC;

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(6);
    }

    public void setStyle(int style) {
        this.style = style;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float phase = (System.currentTimeMillis() % TURN_MS) / (float) TURN_MS;
        float size = Math.min(getWidth(), getHeight());
        if (style == STYLE_DOTS) {
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < 3; i++) {
                // The double modulo wraps dot i's shifted position into 0..3, even when it is
                // negative; grow peaks at 1 at position 1, e.g. phase 0.5 for dot 1 gives 0.5 and
                // grow 0.75, and the 0.4 floor below keeps dots visible.
                float grow = 1 - Math.abs(((phase * 3 - i) % 3 + 3) % 3 - 1) / 2;
                canvas.drawCircle(size / 6 + i * size / 3, getHeight() / 2f, size / 8 * Math.max(grow, 0.4f), paint);
            }
        } else {
            paint.setStyle(Paint.Style.STROKE);
            oval.set(6, 6, size - 6, size - 6);
            canvas.drawArc(oval, phase * 360, 270, false, paint);
        }
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
