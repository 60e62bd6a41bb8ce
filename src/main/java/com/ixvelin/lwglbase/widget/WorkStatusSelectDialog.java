/*
 * A two-choice popup that extends Dialog but shows an inner AlertDialog holding two options. A tap
 * on the first option is reported to the OnSelectListener as 1 and a tap on the second as 2, and
 * the popup then closes. The click handlers are attached inside show, so the options respond only
 * after show has run. The popup also closes on a touch outside it.
 */
package com.ixvelin.lwglbase.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvelin.lwgl.R;

public class WorkStatusSelectDialog extends Dialog {
    private AlertDialog dialog;
    private View dialogView;

    private LayoutInflater inflater;

    private LinearLayout ll_work_1;
    private LinearLayout ll_work_2;
    private OnSelectListener listener;

    public WorkStatusSelectDialog(Context context, OnSelectListener listener) {
        super(context);
        this.listener = listener;
        inflater = LayoutInflater.from(context);
        dialogView = inflater.inflate(R.layout.dialog_workstatus_select, null);

        ll_work_1 = dialogView.findViewById(R.id.ll_work_1);
        ll_work_2 = dialogView.findViewById(R.id.ll_work_2);

        dialog = new AlertDialog.Builder(context, R.style.normal_dialog)
                .create();
        dialog.setCanceledOnTouchOutside(true);
    }


    @Override
    public void show() {
        dialog.show();
        dialog.getWindow().setDimAmount(0.3f);
        dialog.getWindow().setContentView(dialogView);

        // Setting the listeners on every show replaces the earlier ones, so repeated show calls do
        // not stack handlers.
        ll_work_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener, a tap neither reports nor closes the popup.
                if (listener != null) {
                    listener.onSelect(1);
                    // This resolves to the outer class's dismiss, which closes the inner
                    // AlertDialog.
                    dismiss();
                }
            }
        });

        ll_work_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSelect(2);
                    dismiss();
                }
            }
        });
    }

    @Override
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Receives the chosen option number, 1 or 2.
     */
    public interface OnSelectListener{
        void onSelect(int type);
    }

}
