/*
 * Second registration screen: it takes the phone and password from Reg1Activity, requests an SMS
 * verification code, and runs a countdown that blocks new requests. It then submits the code with
 * the credentials. Each request sets the base thread flag and shows a waiting view; the matching
 * handler clears both when the reply arrives. On success, zhucehandler stores the returned user
 * and the login details through Utils and broadcasts the login-complete action that closes
 * Reg1Activity. It then starts the chat kit and logs into it with the new user id.
 */
package com.dalvatra.meiliwenhua.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.mobileim.channel.event.IWxCallback;
import com.google.gson.Gson;
import com.taobao.openimui.sample.LoginSampleHelper;
import com.taobao.openimui.sample.NotificationInitSampleHelper;
import com.taobao.openimui.sample.UserProfileSampleHelper;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;

import java.util.HashMap;

/**
 * 注册2
 */
public class Reg2Activity extends BaseActivity{

    EditText etConfirm;
    TextView tvGetConfirm, tvSendedConfirm;
    String strPhone, strPwd, strConfirm;
    /**
     * timeLimit is the countdown length in seconds. leftTime stays above 0 while a countdown runs,
     * and getConfirm refuses new requests until it reaches 0.
     */
    int timeLimit = 120, leftTime = 0;

    private LoginSampleHelper loginHelper;
    /**
     * The countdown runnables are queued on this handler, so they can be removed together in
     * onDestroy.
     */
    private Handler countHandler = new Handler();

    @Override
    protected void onDestroy() {
        // Removing all pending callbacks stops countTime from updating the view after the activity
        // is gone.
        countHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg2);

        strPhone = getIntent().getStringExtra("PHONE_NUMBER");
        strPwd = getIntent().getStringExtra("REG_PWD");
        // Without both extras there is nothing to register, so the screen closes.
        if(Utils.isEmpty(strPhone) || Utils.isEmpty(strPwd)){
            finish();
        }

        loginHelper = LoginSampleHelper.getInstance();
        initView();
    }

    private void initView(){
        findViewById(R.id.ivTopBack).setOnClickListener(this);
        ((TextView)findViewById(R.id.tvTopTitle)).setText("注册");
        etConfirm = (EditText)findViewById(R.id.etConfirm);
        findViewById(R.id.tvReg).setOnClickListener(this);
        tvGetConfirm = (TextView)findViewById(R.id.tvGetConfirm);
        tvGetConfirm.setOnClickListener(this);
        tvSendedConfirm = (TextView)findViewById(R.id.tvSendedConfirm);
    }

    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.ivTopBack:
                finish();
                break;
            case R.id.tvReg:
                reg();
                break;
            case R.id.tvGetConfirm:
                getConfirm();
                break;
        }
    }

    public void reg(){
        // The trimmed code is stored in strConfirm, because zhuce reads it from that field.
        strConfirm = etConfirm.getText().toString().trim();
        if(Utils.isEmpty(strConfirm)){
            shortToast("请输入验证码！");
        }else{
            zhuce();
        }
    }

    public void getConfirm(){
        // A new code is sent only when no request is pending and the previous countdown has run
        // out.
        if(!getThread_flag() && leftTime <= 0){
            setThread_flag(true);
            getValidCode();
        }
    }

    private void countTime(int time){
        // Each call shows the remaining seconds, stores time-1 in leftTime and schedules itself
        // one second later. For example, countTime(120) shows "120S" and leaves 119, and
        // countTime(1) shows "1S" and leaves 0. The next call, countTime(0), restores the label
        // and re-enables requests, about 120 seconds after the start.
        if(time < 1){
            tvGetConfirm.setText("获取验证码");
        }else{
            tvGetConfirm.setText(time + "S");
            leftTime = time -1;
            countHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    countTime(leftTime);
                }
            }, 1000);
        }
    }

    private Handler getValidCodeHandler = new Handler() {
        public void handleMessage(Message msg) {
            setThread_flag(false);
            hideWaitingView();
            switch (msg.what) {
                case 0:
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    try {
                        String status = "" + result.get("resultCode");
                        // On success the number is shown and the countdown starts. On any other
                        // code the server's resultMsg is shown, and no countdown runs, so the user
                        // can retry at once.
                        if ("1".equals(status)) {
                            shortToast("验证码已发送");
                            tvSendedConfirm.setText("我们将发送验证码短信到号码：" + strPhone);
                            tvSendedConfirm.setVisibility(View.VISIBLE);
                            countTime(timeLimit);
                        } else {
                            if (mContext != null) {
                                String message = "" + result.get("resultMsg");
                                shortToast(message);
                            }
                        }
                    } catch (Exception e) {
                        shortToast("抱歉数据异常");
                    }
                    break;
                default:
                    if (mContext != null)
                        shortToast("网路不给力!");
                    break;
            }
        }
    };

    private void getValidCode(){
        if(ServerUrl.isNetworkConnected(this)){
            try{
                HashMap<String,String> fields = new HashMap<>();
                fields.put("userName", strPhone);
                // userNameType and type are sent as the fixed value "1".
                fields.put("userNameType", "1");
                fields.put("type", "1");
                postMap("http://app.example:8080/mlwh-app/newRegister/getValiCode.do", fields, getValidCodeHandler);
                // The waiting view appears after the post is issued. getValidCodeHandler hides it
                // when the reply arrives.
                showWaitingView();
            }catch(Exception e){
                e.printStackTrace();
                setThread_flag(false);
            }
        }else{
            if(mContext != null)shortToast("网络连接不可用");
            setThread_flag(false);
        }
    }

    private Handler zhucehandler = new Handler() {
        public void handleMessage(Message msg) {
            setThread_flag(false);
            hideWaitingView();
            switch (msg.what) {
                case 0:
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    try {
                        String status = "" + result.get("resultCode");
                        // Order matters on success. The user data is saved and reloaded into
                        // myglobal.user before its id is read for the chat calls, and the
                        // broadcast closes Reg1Activity before this screen finishes.
                        if ("1".equals(status)) {
                            shortToast("注册成功");
                            Gson gson = new Gson();
                            // The data object is serialized back to JSON with Gson so Utils can
                            // store it as a string. getUserInfo then parses it into myglobal.user.
                            Utils.setUserInfo(mContext, gson.toJson(result.get("data")));
                            myglobal.user = Utils.getUserInfo(mContext);
                            Utils.setLoginType(mContext, 1);
                            Utils.setLoginMobile(mContext, strPhone);
                            Utils.setLoginPwd(mContext, strPwd);


                            Intent theIntent = new Intent("com.dalvatra.meiliwenhua.logincomplete");
                            // Reg1Activity listens for this action and finishes, so neither
                            // registration screen remains after success.
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
                            initChat(myglobal.user.id, LoginSampleHelper.APP_KEY);
                            chatLogin(myglobal.user.id, "CHAT_PASSWORD_PLACEHOLDER", LoginSampleHelper.APP_KEY);
                            finish();
                        } else {
                            if (mContext != null) {
                                String message = "" + result.get("resultMsg");
                                shortToast(message);
                            }
                        }
                    } catch (Exception e) {
                        shortToast("抱歉数据异常");
                    }
                    break;
                default:
                    if (mContext != null)
                        shortToast("网路不给力!");
                    break;
            }
        }
    };

    private void zhuce(){
        // This guard ignores repeated taps on the register button while a registration request is
        // pending.
        if(!getThread_flag()){
            setThread_flag(true);
            if(ServerUrl.isNetworkConnected(this)){
                try{
                    HashMap<String,String> fields = new HashMap<>();
                    fields.put("userName", strPhone);
                    fields.put("userNameType", "1");
                    fields.put("pwd", strPwd);
                    fields.put("valiCode", strConfirm);
                    // The push client id from Utils is sent along with the credentials and code.
                    fields.put("clientId", Utils.getGetuiClientId(mContext));
                    setThread_flag(true);
                    postMap("http://app.example:8080/mlwh-app/newRegister/userRegister.do", fields, zhucehandler);
                    showWaitingView();
                }catch(Exception e){
                    setThread_flag(false);
                    e.printStackTrace();
                }
            }else{
                if(mContext != null)shortToast("网络连接不可用");
                setThread_flag(false);
            }
        }
    }

    /**********
     * -------------聊天相关
     **********/
    private void initChat(String account, String appKey){
        // The chat kit is initialized for the new account first, then the profile callback and
        // notifications are set up, before chatLogin runs.
        LoginSampleHelper.getInstance().initIMKit(account, appKey);
        UserProfileSampleHelper.initProfileCallback();
        NotificationInitSampleHelper.init();
    }


    private void chatLogin(String userID, String userPwd, String appKey){
        // In the callback, success hides the waiting view and finishes, an error only hides the
        // waiting view, and progress is ignored.
        loginHelper.login_Sample(userID, userPwd, appKey, new IWxCallback(){
            @Override
            public void onSuccess(Object... arg0) {
                hideWaitingView();
                finish();
            }
            @Override
            public void onProgress(int arg0) {
            }
            @Override
            public void onError(int arg0, String info) {
                hideWaitingView();
            }
        });
    }

}
