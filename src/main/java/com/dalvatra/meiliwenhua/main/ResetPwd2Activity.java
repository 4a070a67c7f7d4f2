/*
 * Second step of a password reset. It receives the phone number from the previous screen, lets the
 * user request an SMS verification code and type it in, then passes both to ResetPwd3Activity. A
 * code request runs through getConfirm, getValidCode and postMap, and the reply arrives in
 * getValidCodeHandler; on success, that handler starts a once-per-second countdown in countTime.
 * The thread flag and leftTime together block repeat requests while one is pending or the
 * countdown is running. A local broadcast receiver closes this screen once step three reports a
 * completed reset.
 */
package com.dalvatra.meiliwenhua.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;

import java.util.HashMap;

/**
 * 修改密码（第2步：填入手机验证码）
 */
public class ResetPwd2Activity extends BaseActivity {

	String strPhone,strConfirm;
	EditText etConfirm;
	TextView tvGetConfirm,tvSendedConfirm;
	/**
	 * Countdown length in seconds, started after a code is sent.
	 */
	int timeLimit = 120;
	/**
	 * Seconds left before another code may be requested; 0 means a request is allowed.
	 */
	int leftTime = 0;
	MyBroadcastReceiver myReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd2);

		strPhone = getIntent().getStringExtra("PHONE_NUMBER");
		if(Utils.isEmpty(strPhone))
			finish();
		initView();

		// Uses the same action string that ResetPwd3Activity broadcasts on success, so this screen
		// leaves the back stack once the password is changed.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.resetpwdcomplete");
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}

	@Override
	protected void onDestroy() {
		if(myReceiver!=null && myReceiver!=null){
			// Unregisters from the same local manager used in onCreate, so the receiver does not
			// outlive the activity.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
		}
		super.onDestroy();
	}

	private void initView() {
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTopTitle)).setText("重置密码");

		etConfirm = (EditText) findViewById(R.id.etConfirm);
		findViewById(R.id.tvNext).setOnClickListener(this);

		tvGetConfirm = (TextView) findViewById(R.id.tvGetConfirm);
		tvGetConfirm.setOnClickListener(this);
		tvSendedConfirm = (TextView) findViewById(R.id.tvSendedConfirm);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			this.finish();
			break;
		case R.id.tvNext:
			next();
			break;
		case R.id.tvGetConfirm:
			getConfirm();
			break;
		default:
			break;
		}
	}

	public void next() {
		// Trimmed, so input of only spaces counts as empty. The code is not checked here; it is
		// forwarded to step three, which sends it with the new password.
		strConfirm = etConfirm.getText().toString().trim();
		if(Utils.isEmpty(strConfirm)){
			shortToast("请输入验证码！");
		}else{
			Intent it = new Intent(mContext,ResetPwd3Activity.class);
			it.putExtra("PHONE_NUMBER", strPhone);
			it.putExtra("PHONE_CONFIRM", strConfirm);
			this.startActivity(it);
		}
	}

	public void getConfirm() {
		// A request starts only when none is pending and the countdown has reached zero; the flag
		// is set before sending, so a second tap is ignored.
		if(!getThread_flag()&&leftTime<=0){
			setThread_flag(true);
			getValidCode();
		}
	}

	private Handler getValidCodeHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// The flag and waiting view are cleared for every reply, whatever its outcome, so the
			// user can retry.
			setThread_flag(false);
			hideWaitingView();
			switch (msg.what) {
				case 0:
					HashMap<String, Object> result = (HashMap<String, Object>)msg.obj;
					try {
						// Concatenating with an empty string turns a missing code into "null",
						// which falls to the error branch instead of throwing.
						String status = result.get("resultCode")+"";
						if("1".equals(status)){
							shortToast("验证码已发送");
							tvSendedConfirm.setText("我们将发送验证码短信到号码："+strPhone);
							tvSendedConfirm.setVisibility(View.VISIBLE);
							countTime(timeLimit);

						}else{
							if(mContext!=null){
								String message = result.get("resultMsg")+"";
								shortToast(message);
							}
						}
					} catch (Exception e) {
						shortToast("抱歉数据异常");
					}
					break;
				// Any what value other than 0 is treated as a network failure.
				default:
					if(mContext!=null){
						shortToast("网路不给力!");
					}
					break;
			}
		}
	};
	private void getValidCode(){
		if (ServerUrl.isNetworkConnected(this)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("userName", strPhone);
				fields.put("userNameType", "1");
				fields.put("type", "2");
				postMap("http://app.example:8080/mlwh-app/newRegister/getValiCode.do", fields, getValidCodeHandler);
				showWaitingView();
			} catch (Exception e) {
				e.printStackTrace();
				// Clears the flag when the post could not be started, since no handler reply would
				// then reset it.
				setThread_flag(false);
			}
		} else {
			if(mContext!=null){
				shortToast("网络连接不可用");
			}
			setThread_flag(false);
		}
	}

	/**
	 * Recursive one-second countdown: countTime(120) shows "120S" and sets leftTime to 119, then
	 * each delayed call shows one less. At time 1 leftTime becomes 0, which unblocks getConfirm,
	 * and the next call, countTime(0), restores the label.
	 */
	private void countTime(int time) {
		if(time<1){
			tvGetConfirm.setText("获取验证码");
		}else{
			tvGetConfirm.setText(time+"S");
			leftTime = time-1;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					countTime(leftTime);
				}
			}, 1000);
		}
	}

	/**
	 * Closes this step when the reset-complete broadcast arrives.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null && intent.getAction().equals("com.dalvatra.meiliwenhua.resetpwdcomplete")) {
				finish();
			}
		}
	}
}
