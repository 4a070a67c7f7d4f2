/*
 * Final step of a password reset. It takes the phone number and SMS code passed from
 * ResetPwd2Activity, validates a new password and posts all three to the server. login checks the
 * input, resetPassword sends it, and resetPwdHandler handles the reply. On success it broadcasts
 * the reset-complete action, which closes the earlier step, then opens LoginActivity and finishes
 * itself. A visibility toggle shows the password in plain text and, while it is shown, hides and
 * skips the confirmation field.
 */
package com.dalvatra.meiliwenhua.main;

import android.content.Intent;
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

import java.util.HashMap;

/**
 * 修改密码（第3步：重置）
 */
public class ResetPwd3Activity extends BaseActivity {

	String strPhone,strConfirm,strPwd,strPwdConfirm;
	EditText etPwd,etPwdConfirm;
	ImageView ivPwdVisiblity;

	/**
	 * True while the password is shown in plain text; login reads it to decide whether the
	 * confirmation field must match.
	 */
	boolean isPwdVisible = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_pwd3);

		strPhone = getIntent().getStringExtra("PHONE_NUMBER");
		strConfirm = getIntent().getStringExtra("PHONE_CONFIRM");
		if(Utils.isEmpty(strPhone)||Utils.isEmpty(strConfirm))
			finish();
		initView();
	}

	private void initView() {
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTopTitle)).setText("重置密码");
		etPwd = (EditText) findViewById(R.id.etPwd);
		etPwdConfirm = (EditText) findViewById(R.id.etPwdConfirm);
		findViewById(R.id.tvLogin).setOnClickListener(this);
		ivPwdVisiblity = (ImageView) findViewById(R.id.ivSetConfirm);
		ivPwdVisiblity.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivSetConfirm:
			setPwdVisiblity();
			break;
		case R.id.ivTopBack:
			this.finish();
			break;
		case R.id.tvLogin:
			login();
			break;
		default:
			break;
		}
	}
	private void setPwdVisiblity() {
		// Each tap flips the state; starting from false, the first tap shows the password.
		isPwdVisible = !isPwdVisible;
		if(isPwdVisible){
			ivPwdVisiblity.setImageResource(R.drawable.eye_open);
			//显示密码
			etPwd.setInputType(InputType.TYPE_CLASS_TEXT);
			// INVISIBLE keeps the field's space in the layout; login ignores its text while it is
			// hidden.
			etPwdConfirm.setVisibility(View.INVISIBLE);
		}else{
			//隐藏密码
			etPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
			etPwd.setTypeface(Typeface.DEFAULT);//防止edittext密码字体差异
			etPwdConfirm.setVisibility(View.VISIBLE);
			ivPwdVisiblity.setImageResource(R.drawable.eye_closed);
		}
	}

	public void login() {
		strPwd = etPwd.getText().toString().trim();
		strPwdConfirm = etPwdConfirm.getText().toString().trim();
		if(Utils.isEmpty(strPwd)){
			shortToast("请输入新密码！");
		}else if(strPwd.length()<6 || strPwd.length()>12){
			shortToast("请设置6-12位密码，字母或数字！");
		}else {
			// With the password visible, the confirmation field is hidden, so only the main field
			// is checked and sent.
			if(!isPwdVisible){
				if(Utils.isEmpty(strPwdConfirm)){
					shortToast("请再次输入密码！");
				}else if(strPwd.equals(strPwdConfirm)==false){
					shortToast("次输入的密码错了！");
				}else{
					resetPassword();
				}
			}else{
				resetPassword();
			}
		}
	}
	private void resetPassword(){
		// While a request is in flight, further taps do nothing.
		if(!getThread_flag()){
			if (ServerUrl.isNetworkConnected(this)) {
				try {
					HashMap<String, String> fields = new HashMap<String, String>();
					fields.put("userName", strPhone);
					fields.put("valiCode", strConfirm);
					fields.put("pwd", strPwd);
					// The flag is set just before posting and cleared either in resetPwdHandler or
					// in the catch, so a failed post does not leave the button locked.
					setThread_flag(true);
					postMap("http://app.example:8080/mlwh-app/register/resetPwd.do", fields, resetPwdHandler);
					showWaitingView();
				} catch (Exception e) {
					setThread_flag(false);
					e.printStackTrace();
				}
			} else {
				if(mContext!=null){
					shortToast("网络连接不可用");
				}
			}
		}
	}
	private Handler resetPwdHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			setThread_flag(false);
			hideWaitingView();
			switch (msg.what) {
				case 0:
					HashMap<String, Object> result = (HashMap<String, Object>)msg.obj;
					try {
						String status = result.get("resultCode")+"";
						if("1".equals(status)){
							shortToast("密码更改成功,马上试试吧");

							// The action string must match the one ResetPwd2Activity registers
							// for, so that step also closes and Back does not return to it.
							Intent theIntent = new Intent("com.dalvatra.meiliwenhua.resetpwdcomplete");
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
							Intent intent = new Intent(mContext, LoginActivity.class);
							startActivity(intent);
							// Finishing here leaves LoginActivity as the visible screen.
							finish();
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
				// Any what value other than 0 is reported as a network failure.
				default:
					if(mContext!=null){
						shortToast("网路不给力!");
					}
					break;
			}
		}
	};
}
