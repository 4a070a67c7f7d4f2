/*
 * First registration screen: it collects a phone number and password, checks them, and passes them
 * to Reg2Activity as the PHONE_NUMBER and REG_PWD extras. A tap on the terms link asks the server
 * for the registration clause, and infoHandler opens the reply text in WebFromStringActivity. A
 * local broadcast receiver is registered in onCreate and removed in onDestroy. When Reg2Activity
 * broadcasts the login-complete action after a successful registration, this screen finishes, so
 * the user does not come back to it.
 */
package com.dalvatra.meiliwenhua.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.wode.WebFromStringActivity;

import java.util.HashMap;

/**
 * 注册1
 */
public class Reg1Activity extends BaseActivity{

    ImageView ivSetConfirm, ivPwdVisible;
    EditText etPhone, etPwd;
    String strPhone, strPwd;

    MyBroadcastReceiver myReceiver;

    /**
     * isConfirm mirrors the agreement checkbox and gates next(). isPwdShow tracks whether the
     * password field shows plain text.
     */
    boolean isConfirm = false, isPwdShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg1);

        initView();
        IntentFilter myIntentFilter = new IntentFilter();
        // This action string must match the one Reg2Activity sends on successful registration, or
        // this screen stays open after registration.
        myIntentFilter.addAction("com.dalvatra.meiliwenhua.logincomplete");
        myReceiver = new MyBroadcastReceiver();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
                myReceiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        // The receiver was registered with LocalBroadcastManager in onCreate, so it is
        // unregistered here before the activity goes away.
        if(myReceiver != null){
            if(myReceiver != null){
                LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
            }
        }
        super.onDestroy();
    }

    private void initView(){
        findViewById(R.id.ivTopBack).setOnClickListener(this);
        ((TextView)findViewById(R.id.tvTopTitle)).setText("注册");
        ((TextView)findViewById(R.id.tvSetConfirm)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        ((TextView)findViewById(R.id.tvConfirmView)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        findViewById(R.id.tvSetConfirm).setOnClickListener(this);
        ivSetConfirm = (ImageView)findViewById(R.id.ivSetConfirm);
        ivSetConfirm.setOnClickListener(this);
        // The agreement box starts checked, so next() passes the agreement check until the user
        // unticks it.
        isConfirm = true;
        ivSetConfirm.setSelected(isConfirm);
        findViewById(R.id.tvConfirmView).setOnClickListener(this);
        findViewById(R.id.tvNext).setOnClickListener(this);

        etPhone = (EditText)findViewById(R.id.etPhone);
        etPwd = (EditText)findViewById(R.id.etPwd);

        ivPwdVisible = (ImageView) findViewById(R.id.iv_pwd_visible);
        ivPwdVisible.setOnClickListener(this);
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.ivTopBack:
                finish();
                break;
            case R.id.ivSetConfirm:
            // The icon and its underlined label share one handler, so tapping either toggles the
            // agreement.
            case R.id.tvSetConfirm:
                setConfirm();
                break;
            case R.id.iv_pwd_visible:
                setPwdVisiblity();
                break;
            case R.id.tvNext:
                next();
                break;
            case R.id.tvConfirmView:
                showRegisterClause();
                break;
        }
    }

    /** 明文/密文切换  */
    private void setPwdVisiblity(){
        // Each tap flips the state: the first tap shows plain text with the open-eye icon, and the
        // next tap masks the text again with the closed-eye icon.
        isPwdShow = !isPwdShow;
        if (isPwdShow) {
            ivPwdVisible.setImageResource(R.drawable.eye_open);
            etPwd.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Switching the input type to the password variation can change the field's font, so
            // the default typeface is applied again to keep the look consistent.
            etPwd.setTypeface(Typeface.DEFAULT);
            ivPwdVisible.setImageResource(R.drawable.eye_closed);
        }
    }

    private void showRegisterClause(){
        // The thread flag blocks a second clause request while one is pending. infoHandler clears
        // it, and so do the failure paths in getSystemDatas.
        if(!getThread_flag()){
            setThread_flag(true);
            getSystemDatas();
        }
    }

    public void next(){
        // Checks run in this order: agreement, empty phone, phone format, empty password, password
        // length. The first failure shows a toast and nothing is sent.
        if(!isConfirm){
            shortToast("请您先阅读并勾选同意《试用条款和隐私政策》。");
        }else {
            strPhone = etPhone.getText().toString().trim();
            strPwd = etPwd.getText().toString().trim();
            if(Utils.isEmpty(strPhone)){
                shortToast("请输入手机号！");
            }else if(!Utils.checkMobileNO(strPhone)){
                shortToast("输入的手机号不正确！");
            }else if(Utils.isEmpty(strPwd)){
                shortToast("请输入密码！");
            }else if(strPwd.length() < 6 || strPwd.length() > 12){
                shortToast("请设置6-12位密码，字母或数字！");
            }else {
                Intent it = new Intent(mContext, Reg2Activity.class);
                it.putExtra("PHONE_NUMBER", strPhone);
                it.putExtra("REG_PWD", strPwd);
                startActivity(it);
            }
        }
    }

    private void setConfirm(){
        isConfirm = !isConfirm;
        ivSetConfirm.setSelected(isConfirm);
    }

    private Handler infoHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The flag is cleared before any branch, so the clause can be requested again whatever
            // the outcome.
            setThread_flag(false);
            switch (msg.what) {
                case 0:
                    HashMap<String,Object> result = (HashMap<String,Object>)msg.obj;
                    try{
                        // Concatenating with "" turns a missing resultCode into "null", which
                        // never equals "1". Only an explicit success opens the clause screen; any
                        // other code shows nothing.
                        String status = "" + result.get("resultCode");
                        String resultMsg = "" + result.get("resultMsg");
                        if ("1".equals(status)) {
                            String data = "" + result.get("data");
                            Intent it = new Intent(mContext, WebFromStringActivity.class);
                            it.putExtra("title", "使用条款和隐私政策");
                            it.putExtra("content", data);
                            startActivity(it);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        shortToast("抱歉数据异常");
                    }
                    break;
                // Any what value other than 0 is treated as a network failure.
                default:
                    if (mContext != null)
                        shortToast("网路不给力!");
                    break;
            }
        }
    };

    public void getSystemDatas() {
        if(ServerUrl.isNetworkConnected(mContext)){
            try{
                HashMap<String,String> fields = new HashMap<>();
                // The key "registerClause" selects which system text the server returns. The reply
                // arrives in infoHandler.
                fields.put("key", "registerClause");
                postMap("http://app.example:8080/mlwh-app/library/getSystemDatas.do", fields, infoHandler);
            }catch(Exception e){
                e.printStackTrace();
                // Without this reset, the flag set in showRegisterClause would stay true and block
                // every later clause request.
                setThread_flag(false);
            }
        }else{
            if(mContext != null)shortToast("网络连接不可用");
            setThread_flag(false);
        }
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked explicitly, so only the login-complete broadcast closes the
            // screen.
            if(intent != null && intent.getAction() != null && intent.getAction().equals("com.dalvatra.meiliwenhua.logincomplete")){
                finish();
            }
        }
    }

}
