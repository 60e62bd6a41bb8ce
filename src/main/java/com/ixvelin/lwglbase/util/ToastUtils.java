package com.ixvelin.lwglbase.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts that may be asked for from any thread; they show on the main thread.
 */
public class ToastUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void showToast(Context context, String msg) {
        Context app = context.getApplicationContext();
        MAIN.post(() -> Toast.makeText(app, msg, Toast.LENGTH_SHORT).show());
    }

    /**
     * A toast with an icon beside the text, the text in the given colour ("#RRGGBB").
     */
    public static void showIconMessage(Context context, String msg, int iconRes, String color) {
        Context app = context.getApplicationContext();
        MAIN.post(() -> {
            LinearLayout layout = new LinearLayout(app);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setBackgroundColor(Color.WHITE);
            ImageView icon = new ImageView(app);
            icon.setImageResource(iconRes);
            layout.addView(icon);
            TextView text = new TextView(app);
            text.setText(msg);
            text.setTextColor(Color.parseColor(color));
            text.setPadding(16, 0, 0, 0);
            layout.addView(text);
            Toast toast = new Toast(app);
            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        });
    }
}
