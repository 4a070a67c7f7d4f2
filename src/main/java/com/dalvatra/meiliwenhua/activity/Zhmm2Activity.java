/*
 * Password-recovery second step: once the two password fields match, it sends the phone number
 * from the userName extra and the new password to the server in a single GET request. On a success
 * reply it shows toasts and closes the screen. The one handler dismisses the loading dialog
 * whenever what is 0, then checks obj for null before reading the result.
 */
package com.dalvatra.meiliwenhua.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.util.HashMap;

public class Zhmm2Activity extends SubActivity implements View.OnClickListener {

	private EditText etpass1, etpass2;
	private Button btnwancheng;
	private String userName;
	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private RelativeLayout back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhmima2_activity);
		init();
	}

	void init() {
		back = (RelativeLayout) findViewById(R.id.back);
		back.setOnClickListener(this);
		etpass1 = (EditText) findViewById(R.id.Epass);
		etpass2 = (EditText) findViewById(R.id.Enewpass);
		btnwancheng = (Button) findViewById(R.id.resBtn);
		btnwancheng.setOnClickListener(this);
		finalHttp = AppApplication.instance.getFinalHttp();
		finalDb = AppApplication.instance.getFinalDb();

		// Null if the starting intent carries no userName extra.
		userName = getIntent().getStringExtra("userName");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.resBtn:
			if (etpass1.getText().toString()
					.equals(etpass2.getText().toString())) {
				if (NetworkUtil.isNetworkConnected(this)) {
					LoadingDialog.newInstance().show(this, "");
					// the new password is encoded so characters like '&' survive the query string
					finalHttp
							.getMap(
									"http://www.shop.example/profile/api/edit_ecs_userspassword.php?phone="
											+ userName
											+ "&new_password="
											+ Uri.encode(etpass2.getText().toString()), handler);
				}
			} else {
				Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					// The value is compared directly, without appending "". Only a value that is
					// the String success matches; a missing key or a value of another type takes
					// the failure branch.
					if ("success".equals(result.get("result"))) {

						Integer duration = 1000;
						Toast.makeText(Zhmm2Activity.this, "修改成功", duration)
								.show();
						Toast.makeText(Zhmm2Activity.this, "完成", Toast.LENGTH_SHORT).show();
						// finish() returns to whatever screen started this one; both toasts are
						// shown before it.
						finish();
					} else {
						Integer duration = 1000;
						Toast.makeText(Zhmm2Activity.this, "修改失败", duration)
								.show();
					}
				} else {
					// A what of 0 with a null obj is reported as a connection timeout.
					Integer duration = 1000;
					Toast.makeText(Zhmm2Activity.this, "连接超时", duration)
							.show();
				}
			}
		}
	};
}
