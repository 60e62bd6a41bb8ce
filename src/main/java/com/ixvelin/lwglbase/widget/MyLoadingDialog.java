/*
 * A loading popup that extends Dialog but displays an inner AlertDialog. show, dismiss, isShowing,
 * setCancelable and setOnCancelListener are each routed to that inner dialog. The layout holding
 * the loading indicator is inflated once in the constructor and placed into the inner dialog's
 * window each time show runs. setMessage fills and reveals the text in that same layout, so it
 * works before or after show.
 */
package com.ixvelin.lwglbase.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixvelin.lwgl.R;
import com.ixvelin.lwglbase.widget.loadingView.AVLoadingIndicatorView;

public class MyLoadingDialog extends Dialog {
    private AlertDialog dialog;
    private View dialogView;
    private AVLoadingIndicatorView loading;
    private TextView contentMsg;
    private LayoutInflater inflater;

    public MyLoadingDialog(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(R.layout.dialog_loading, null);
        loading = dialogView.findViewById(com.taobao.weex.R.id.loading);
        dialog = new AlertDialog.Builder(context, R.style.normal_dialog)
                .create();
        // Touches outside do not close it, while cancelling with the back key is controlled
        // separately through setCancelable.
        dialog.setCanceledOnTouchOutside(false);
    }

    public void setStyle(int type) {
        loading.setStyle(type);
    }

    @Override
    public void show() {
        dialog.show();
        // The window is reached only after show, and the shared layout is then set as its content
        // under a 0.3 dim.
        dialog.getWindow().setDimAmount(0.3f);
        dialog.getWindow().setContentView(dialogView);
    }

    @Override
    public void dismiss() {
        // Calling this when nothing is showing does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean isShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    public void setMessage(String message) {
        // The text view is looked up again on each call, and it stays hidden until a message is
        // set.
        contentMsg = dialogView.findViewById(R.id.loading_text);
        contentMsg.setText(message);
        contentMsg.setVisibility(View.VISIBLE);
    }

    public void setMessage(int resId) {
        contentMsg = dialogView.findViewById(R.id.loading_text);
        contentMsg.setText(resId);
        contentMsg.setVisibility(View.VISIBLE);
    }

    @Override
    public void setCancelable(boolean flag) {
        dialog.setCancelable(flag);
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
    }
}
