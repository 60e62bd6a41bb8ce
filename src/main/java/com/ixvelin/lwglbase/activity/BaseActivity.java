/*
 * Gives subclasses a check over a set of permissions and folds the system's permission answer into
 * one all-granted flag for afterRequestPermission. It also posts toasts and a single, lazily made
 * loading dialog on the UI thread.
 */
package com.ixvelin.lwglbase.activity;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ixvelin.lwglbase.util.ToastUtils;
import com.ixvelin.lwglbase.widget.MyLoadingDialog;

/**
 * Permission checks, toasts and the loading dialog shared by the plug-in's screens. The toast and
 * loading calls may come from any thread.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private MyLoadingDialog loading;

    /**
     * True only when every listed permission is granted; an empty array gives true. The &= keeps
     * checking the remaining permissions after a refusal.
     */
    protected boolean checkPermissions(String[] neededPermissions) {
        boolean allGranted = true;
        for (String neededPermission : neededPermissions) {
            allGranted &= ContextCompat.checkSelfPermission(this, neededPermission) == PackageManager.PERMISSION_GRANTED;
        }
        return allGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array leaves this true, so the subclass is then told that all
        // permissions were granted.
        boolean isAllGranted = true;
        for (int grantResult : grantResults) {
            isAllGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        afterRequestPermission(requestCode, isAllGranted);
    }

    /**
     * 权限申请返回结果
     */
    abstract void afterRequestPermission(int requestCode, boolean isAllGranted);

    protected void showToast(String msg) {
        runOnUiThread(() -> ToastUtils.showToast(this, msg));
    }

    protected void showLoading() {
        // The dialog is made on first use and reused afterwards; the isShowing check keeps
        // repeated calls from showing it twice.
        runOnUiThread(() -> {
            if (loading == null) {
                loading = new MyLoadingDialog(this);
            }
            if (!loading.isShowing()) {
                loading.show();
            }
        });
    }

    protected void hideLoading() {
        runOnUiThread(() -> {
            if (loading != null) {
                loading.dismiss();
            }
        });
    }
}
