/*
 * Logs a user in with phone number and password, then starts the chat kit for that user. login
 * validates input in order and posts userName, pwd and clientId; on resultCode "1" the handler
 * saves the returned user data as JSON, reloads it into myglobal.user and stores login type, phone
 * and password. After 500ms it sends the logincomplete local broadcast, which this activity's own
 * receiver also gets and uses to finish. It then initializes chat and logs into chat, whose
 * success callback also finishes the activity.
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

public class LoginActivity extends BaseActivity {
	boolean isPwdShow = false;
	ImageView ivPwdVisible;

	ImageView ivConfirmCode;
	EditText etPhone;
	EditText etPwd;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only listens while this activity
	 * exists.
	 */
	MyBroadcastReceiver myReceiver;

	String strPhone;
	String strPwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();

		// 注册广播
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.logincomplete");

		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
		
		// chatLogin calls through this field, so it must be assigned here before any login reply
		// can arrive.
		loginHelper = LoginSampleHelper.getInstance();
	}

	@Override
	protected void onDestroy() {
		// Unregistering lets the local broadcast manager drop its reference to this activity's
		// receiver.
		if (myReceiver != null)
			if (myReceiver != null)
				LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
		super.onDestroy();
	}

	private void initView() {
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTopTitle)).setText("登录");
		((TextView) findViewById(R.id.tvTopRight)).setText("注册");
		findViewById(R.id.tvTopRight).setVisibility(View.VISIBLE);
		findViewById(R.id.tvTopRight).setOnClickListener(this);

		((TextView) findViewById(R.id.tvResetPwd)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		((TextView) findViewById(R.id.tvWxLogin)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		findViewById(R.id.tvResetPwd).setOnClickListener(this);
		findViewById(R.id.tvWxLogin).setOnClickListener(this);
		findViewById(R.id.tvLogin).setOnClickListener(this);
		findViewById(R.id.ivPhoneClear).setOnClickListener(this);

		ivConfirmCode = (ImageView) findViewById(R.id.ivConfirmCode);
		ivConfirmCode.setOnClickListener(this);

		etPhone = (EditText) findViewById(R.id.etPhone);
		etPwd = (EditText) findViewById(R.id.etPwd);

		ivPwdVisible = (ImageView) findViewById(R.id.ivSetConfirm);
		ivPwdVisible.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivSetConfirm:
			setPwdVisiblity();
			break;
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.ivPhoneClear:
			etPhone.setText("");
			break;
		case R.id.tvLogin:
			login();
			break;
		case R.id.tvResetPwd: {
			Intent it = new Intent(mContext, ResetPwd1Activity.class);
			startActivity(it);
			break;
		}
		case R.id.tvWxLogin:
			shortToast("使用第三方微信账号登录");
			break;
		case R.id.tvTopRight: {
			Intent it = new Intent(mContext, Reg1Activity.class);
			startActivity(it);
			break;
		}
		default:
			break;
		}
	}

	private void setPwdVisiblity() {
		// Each tap flips the flag; showing uses plain text input, and hiding restores the password
		// variation.
		isPwdShow = !isPwdShow;
		if (isPwdShow) {
			ivPwdVisible.setImageResource(R.drawable.eye_open);
			etPwd.setInputType(InputType.TYPE_CLASS_TEXT);
		} else {
			etPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			// Setting a password input type switches the field to a monospace typeface, so the
			// default typeface is set back.
			etPwd.setTypeface(Typeface.DEFAULT);
			ivPwdVisible.setImageResource(R.drawable.eye_closed);
		}
	}

	public void login() {
		// Trimmed values are kept in fields because the handler saves strPhone and strPwd once the
		// server accepts them.
		strPhone = etPhone.getText().toString().trim();
		strPwd = etPwd.getText().toString().trim();

		// Checks run in order and only the first failure is shown: empty phone, invalid phone,
		// then empty password.
		if (Utils.isEmpty(strPhone)) {
			shortToast("请输入手机号！");
		} else if (!Utils.checkMobileNO(strPhone)) {
			shortToast("输入的手机号不正确！");
		} else if (Utils.isEmpty(strPwd)) {
			shortToast("请输入密码！");
		} else {
			if (ServerUrl.isNetworkConnected(mContext)) {
				try {
					showWaitingView();
					HashMap<String, String> fields = new HashMap<String, String>();
					fields.put("userName", strPhone);
					fields.put("pwd", strPwd);
					fields.put("clientId",Utils.getGetuiClientId(mContext));
					postMap("http://server.example:8080/app/login/newlogin.do", fields, handler);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if (mContext != null)
					shortToast("网络连接不可用");
			}
		}
	}

	/**
	 * Handles the login reply: what 0 carries the response map, and any other what is shown as a
	 * network failure.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {// 登陆成功了!
						shortToast("登录成功！");
						Gson gson = new Gson();
						// The data object is serialized with Gson and stored, then read back
						// through getUserInfo, so myglobal.user is built from the stored copy.
						Utils.setUserInfo(mContext, gson.toJson(result.get("data")));
						myglobal.user = Utils.getUserInfo(mContext);
						Utils.setLoginType(mContext, 1);
						Utils.setLoginMobile(mContext, strPhone);
						Utils.setLoginPwd(mContext, strPwd);
						// 发送登录完成的消息
						new Handler().postDelayed(new Runnable() {
							public void run() {
								Intent theIntent = new Intent("com.dalvatra.meiliwenhua.logincomplete");
								LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
							}
						}, 500);
						
						// Chat is initialized for the user id before the chat login below uses the
						// same id and app key.
						initChat(myglobal.user.id,LoginSampleHelper.APP_KEY);
						
						chatLogin(myglobal.user.id,"CHAT_PASSWORD_PLACEHOLDER",LoginSampleHelper.APP_KEY);
					} else {
						if (mContext != null) {
							String message = "" + result.get("resultMsg");
							shortToast(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				if (mContext != null)
					shortToast("网路不给力!");
			}
		}
	};

	/**
	 * Closes this screen on the logincomplete action, including the broadcast this activity sends
	 * itself after a successful login.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals("com.dalvatra.meiliwenhua.logincomplete")) {
					finish();
				}
			}
		}
	}
	
	private LoginSampleHelper loginHelper;
	
	//初始化阿里百川
	private void initChat(String userid, String APP_KEY) {
    	// Sets up the chat kit for the user id first, then registers the profile display callback
    	// and the message notification setup.
    	LoginSampleHelper.getInstance().initIMKit(userid, APP_KEY);
        //设置头像和昵称显示接口
        UserProfileSampleHelper.initProfileCallback();
        //初始化消息提醒
        NotificationInitSampleHelper.init();	
    }
	
    /**
     * On chat success the waiting view is hidden and the activity finishes; on error it only hides
     * the waiting view, leaving finishing to the delayed broadcast.
     */
    private void chatLogin(String userid,String password,String APP_KEY) {
    	loginHelper.login_Sample(userid, password, APP_KEY, new IWxCallback() {
			@Override
			public void onSuccess(Object... arg0) {
				hideWaitingView();
				finish();
			}
			@Override
			public void onProgress(int arg0) {
			}
			@Override
			public void onError(int errCode, String description) {
				hideWaitingView();
			}
		});
    }
}
