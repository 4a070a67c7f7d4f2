/*
 * First password-reset screen: it checks the entered phone number and opens ResetPwd2Activity with
 * it as the PHONE_NUMBER extra. A local broadcast receiver for the reset-complete action is
 * registered in onCreate and unregistered in onDestroy. When that action arrives, this screen
 * finishes, so it is not left behind once the reset flow ends.
 */
package com.dalvatra.meiliwenhua.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.Utils;

/**
 * 重置密码1
 */

public class ResetPwd1Activity extends BaseActivity{

    MyBroadcastReceiver myReceiver;
    EditText etPhone;
    String strPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd1);

        initView();
        IntentFilter myIntentFilter = new IntentFilter();
        // Only a broadcast with this exact action closes the screen. Whichever step completes the
        // reset must send the same string.
        myIntentFilter.addAction("com.dalvatra.meiliwenhua.resetpwdcomplete");
        myReceiver = new MyBroadcastReceiver();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                myReceiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed here because it was registered with LocalBroadcastManager in
        // onCreate.
        if(myReceiver != null){
            if(myReceiver != null){
                LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
            }
        }
        super.onDestroy();
    }

    private void initView(){
        findViewById(R.id.ivTopBack).setOnClickListener(this);
        ((TextView)findViewById(R.id.tvTopTitle)).setText("重置密码");
        etPhone = (EditText)findViewById(R.id.etPhone);
        findViewById(R.id.tvNext).setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.ivTopBack:
                finish();
                break;
            case R.id.tvNext:
                next();
                break;
        }
    }

    public void next(){
        strPhone = etPhone.getText().toString().trim();
        // The phone number is trimmed, then checked for emptiness and then for format. Either
        // failure shows a toast and stays on this screen.
        if(Utils.isEmpty(strPhone)){
            shortToast("请输入手机号！");
        }else if(!Utils.checkMobileNO(strPhone)){
            shortToast("输入的手机号不正确！");
        }else {
            Intent it = new Intent(mContext, ResetPwd2Activity.class);
            it.putExtra("PHONE_NUMBER", strPhone);
            startActivity(it);
        }
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared explicitly, so only the reset-complete broadcast finishes the
            // screen.
            if(intent != null && intent.getAction() != null && intent.getAction().equals("com.dalvatra.meiliwenhua.resetpwdcomplete")){
                finish();
            }
        }
    }
}
