/*
 * Handles the first step of changing a password: verifying the phone number by a texted code. The
 * send button asks the server to send a code, and getHandler reports the outcome. The next button
 * submits the entered code for checking, and checkHandler opens ShezhimimaActivity with the phone
 * number once the server accepts it. Both requests run only when StringUtil.checkPhoneNumber
 * accepts the number and a network is connected.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.StringUtil;

import java.util.HashMap;

public class ChangePwdActivity extends SubActivity implements View.OnClickListener {

	private EditText phoneNum;
	private EditText yzm;
	private Button btnsendyzm;
	private Button btnnextstep;
	private TextView center;
	private RelativeLayout back;
	/**
	 * Set from the checkNumber field of a successful send reply.
	 */
	private String yanzhengma;//验证码
	private FinalHttp finalHttp;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.register1_activity);
		init();
	}

	void init() {
		finalHttp = AppApplication.instance.getFinalHttp();
		phoneNum = (EditText) findViewById(R.id.EphoneNum);
		yzm = (EditText) findViewById(R.id.Eyzm);
		btnsendyzm = (Button) findViewById(R.id.fsyzm);
		btnnextstep = (Button) findViewById(R.id.xiayibu);
		center = (TextView) findViewById(R.id.center);
		back = (RelativeLayout) findViewById(R.id.back);
		back.setOnClickListener(this);
		
		// Overwrites the layout's title text for this screen.
		center.setText("修改密码");
		
		btnsendyzm.setOnClickListener(this);
		btnnextstep.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Read once before the switch, so whichever request is sent uses the number as typed at
		// click time.
		String phoneNumber = phoneNum.getText().toString();
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		//发送验证码
		case R.id.fsyzm:
			if (StringUtil.checkPhoneNumber(phoneNumber)) {
				// With no connection nothing is sent and no message is shown.
				if (NetworkUtil.isNetworkConnected(ChangePwdActivity.this)) {
					LoadingDialog.newInstance().show(this, "");
					finalHttp
							.getMap(
									"http://shop.example/profile/api/get_verification_code.php?act=sendpyzm&loginName="
											+ phoneNumber, getHandler);
				}
			}else {
				Toast.makeText(ChangePwdActivity.this, "不是手机号码", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		//下一步，验证
		case R.id.xiayibu:
			if (StringUtil.checkPhoneNumber(phoneNumber)) {
				if (NetworkUtil.isNetworkConnected(this)) {
					LoadingDialog.newInstance().show(this, "");
					// Only the user-entered code is passed through Uri.encode, so characters like
					// & or spaces cannot break the query. The phone number has already passed
					// checkPhoneNumber.
					finalHttp.getMap(
							"http://shop.example/profile/api/get_verification_code.php?act=checkyzm&loginName="
									+ phoneNumber + "&checkNumber="
									+ Uri.encode(yzm.getText().toString()), checkHandler);
				}
			} else {
				Toast.makeText(ChangePwdActivity.this, "不是手机号码",
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Bound to the main thread's looper at construction, so the toasts and dialog dismissal below
	 * run on the UI thread.
	 */
	private Handler getHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (0 == msg.what) {
				LoadingDialog.newInstance().dismiss();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
				// Compares result as text. A missing key becomes "null" and counts as a failure.
				if ("success".equals("" + data.get("result")))
				{
					yanzhengma = ""+data.get("checkNumber");
					Toast.makeText(ChangePwdActivity.this, "已发送验证码，请注意查收", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(ChangePwdActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				LoadingDialog.newInstance().dismiss();
				Toast.makeText(ChangePwdActivity.this, "连接超时", Toast.LENGTH_SHORT)
						.show();
			}
		}
	};
	private Handler checkHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (0 == msg.what) {
				LoadingDialog.newInstance().dismiss();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
				System.out.println(data);
				if ("success".equals("" + data.get("result")))
				{
				Intent searchIntent = new Intent(
						ChangePwdActivity.this,
						ShezhimimaActivity.class);
				// The next screen receives the phone number under the key userName. finish closes
				// this screen, so Back does not return to it.
				searchIntent.putExtra("userName", phoneNum.getText()
						.toString());
				startActivity(searchIntent);
				finish();
				}
				else
				{
					Toast.makeText(ChangePwdActivity.this, "错误的验证码", Toast.LENGTH_SHORT).show();
				}
			} else {
				LoadingDialog.newInstance().dismiss();
				Toast.makeText(ChangePwdActivity.this, "连接超时", Toast.LENGTH_SHORT)
						.show();
			}
		}
	};
}
