/*
 * An AlertDialog built in the constructor with a horizontal progress bar and a text line below it.
 * Callers may set a maximum with setMaxProgress and then push values through refreshProgress. That
 * method updates the bar and the text and, when autoCancel is set, dismisses the dialog once a
 * value equals the maximum.
 */
package com.ixvelin.lwglbase.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvelin.lwgl.R;

public class ProgressDialog extends AlertDialog{

    private TextView tvProgress;
    private ProgressBar progressBar;
    private int maxProgress = 100;
    private boolean autoCancel = true;

    public ProgressDialog(Context context, CharSequence title, boolean cancelable, boolean autoCancel) {
        super(context);
        this.autoCancel = autoCancel;

        progressBar = (ProgressBar)LayoutInflater.from(context).inflate(R.layout.dialog_horizontal_progress_bar, null);
        progressBar.setMax(maxProgress);

        tvProgress = new TextView(context);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(progressBar);
        linearLayout.addView(tvProgress);

        // The four 50s are the spacing left, top, right and bottom around the bar and text.
        setView(linearLayout, 50, 50, 50, 50);

        setCanceledOnTouchOutside(cancelable);
        setCancelable(cancelable);
        setTitle(title);
    }

    public ProgressDialog(Context context){
        // The defaults are a registration-wait title, no cancelling by touch or back key, and
        // automatic dismissal at the maximum.
        this(context, context.getText(R.string.progress_dialog_registering_please_wait), false, true);
    }

    public void setMaxProgress(int max){
        // A zero or negative maximum is ignored, and the previous value is kept (100 by default).
        if (max > 0){
            this.maxProgress = max;
            if (progressBar != null){
                progressBar.setMax(max);
            }
        }
    }

    public void refreshProgress(int progress){
        if (progressBar != null){
            progressBar.setProgress(progress);
        }

        if (tvProgress != null){
            tvProgress.setText(getContext().getString(R.string.progress_dialog_batch_register, progress));
        }

        // Only an exact match closes the dialog: with a maximum of 100, reporting 101 leaves it
        // open.
        if (progress == maxProgress && autoCancel){
            this.dismiss();
        }
    }

}
