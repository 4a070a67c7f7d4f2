/*
 * First registration step: the user enters a phone number, asks the server to text a verification
 * code to it, and then has the server check the typed code before moving on to Zc2Activity with
 * that number. Each button click starts an asynchronous request through the application's
 * finalHttp client and shows a loading dialog. The reply arrives as a Message on getHandler or
 * checkHandler, which dismiss the dialog and then either show a toast or navigate. A reply whose
 * what is 0 carries a HashMap in obj, and any other what is reported as a connection timeout.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.StringUtil;

import java.util.HashMap;

public class Zc1Activity extends SubActivity implements View.OnClickListener {

	private EditText phoneNum, yzm;
	private Button btnsendyzm, btnnextstep;
	private FinalHttp finalHttp;
	private String yanzhengma;
	private RelativeLayout back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register1_activity);
		// findViews must run before initViews, because initViews attaches listeners to the fields
		// that findViews fills in; swapping them would dereference null views.
		findViews();
		initViews();

	}

	@Override
	protected void initViews() {
		btnsendyzm.setOnClickListener(this);
		btnnextstep.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	protected void findViews() {
		finalHttp = AppApplication.instance.getFinalHttp();
		back = (RelativeLayout) findViewById(R.id.back);
		phoneNum = (EditText) findViewById(R.id.EphoneNum);
		yzm = (EditText) findViewById(R.id.Eyzm);
		btnsendyzm = (Button) findViewById(R.id.fsyzm);
		btnnextstep = (Button) findViewById(R.id.xiayibu);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.fsyzm:
			String phoneNumber = phoneNum.getText().toString();
			// Only the number format is checked locally. When the device is offline nothing
			// happens at all: no dialog, no request and no toast.
			if (StringUtil.checkPhoneNumber(phoneNumber)) {

				if (NetworkUtil.isNetworkConnected(this)) {
					LoadingDialog.newInstance().show(this, "");
					// The reply to this request goes to getHandler, which dismisses the dialog
					// shown just above.
					finalHttp
							.getMap("http://www.shop.example/profile/api/get_verification_code.php?act=sendpyzm&loginName="
									+ phoneNumber, getHandler);
				}
			} else {
				Toast.makeText(Zc1Activity.this, "不是手机号码", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.xiayibu:
			String phoneNumber1 = phoneNum.getText().toString();
			// Moving on needs both a valid number and a non-empty code field; the code itself is
			// judged by the server in the checkyzm request below.
			if (StringUtil.checkPhoneNumber(phoneNumber1)
					&& !yzm.getText().toString().equals("")) {

				if (NetworkUtil.isNetworkConnected(this)) {
					LoadingDialog.newInstance().show(this, "");
					finalHttp
							.getMap("http://www.shop.example/profile/api/get_verification_code.php?act=checkyzm&loginName="
									+ phoneNumber1
									+ "&checkNumber="
									+ yzm.getText().toString(), checkHandler);
				}
			} else {
				Toast.makeText(this, "请输入正确手机号码或者验证码",
						Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	private Handler getHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// what 0 means the request completed and obj holds the parsed reply map; both branches
			// dismiss the loading dialog.
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;

				// Appending "" turns a missing key into the text "null", so a reply with no result
				// entry falls to the failure toast instead of throwing.
				if ("success".equals(result.get("result") + "")) {
					yanzhengma = result.get("checkNumber") + "";
					Toast.makeText(Zc1Activity.this, "已发送验证码，请注意查收",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(Zc1Activity.this, "获取失败",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(Zc1Activity.this, "连接超时", Toast.LENGTH_SHORT)
						.show();
				LoadingDialog.newInstance().dismiss();
			}
		}
	};

	private Handler checkHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				System.out.println(result);
				if ("success".equals(result.get("result") + "")) {

					// Only a success reply opens Zc2Activity, passing the number currently in the
					// field as the userName extra. finish() then drops this step, so Back from
					// step two does not return here.
					Intent intent = new Intent(Zc1Activity.this,
							Zc2Activity.class);
					intent.putExtra("userName", phoneNum.getText().toString());
					startActivity(intent);
					finish();

				} else {
					Toast.makeText(Zc1Activity.this, "错误的验证码",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(Zc1Activity.this, "连接超时", Toast.LENGTH_SHORT)
						.show();
				LoadingDialog.newInstance().dismiss();
			}
		}
	};

}
