/*
 * Offers two choices of work state, each opening FaceRecognizeActivity with its own code string in
 * the "workState" extra; the back area just finishes. This screen stays open under the recognition
 * screen, so pressing back there returns here.
 */
package com.ixvelin.lwglbase.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixvelin.lwgl.R;
import com.ixvelin.lwglbase.util.StatusBarUtil;

public class SelectWorkStatusActivity extends BaseActivity{

    private LinearLayout ll_work_on;
    private LinearLayout ll_work_off;
    private RelativeLayout rl_left;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workstatus_select);
        StatusBarUtil.setColor(this,getResources().getColor(R.color.base));
        initViews();
    }

    private void initViews(){
        ll_work_on = findViewById(R.id.ll_work_on);
        ll_work_off = findViewById(R.id.ll_work_off);
        rl_left = findViewById(R.id.rl_left);
        rl_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ll_work_on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is passed on as is; the other option at 411 sends a different one.
                jumpToRecognizeActivity("702601");
            }
        });

        ll_work_off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToRecognizeActivity("702602");
            }
        });
    }

    private void jumpToRecognizeActivity(String workState){
        Intent intent = new Intent(SelectWorkStatusActivity.this,FaceRecognizeActivity.class);
        intent.putExtra("workState", workState);
        startActivity(intent);
    }

    @Override
    void afterRequestPermission(int requestCode, boolean isAllGranted) {

    }
}
