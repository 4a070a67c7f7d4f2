/*
 * Second registration step: after checking that the two password fields match, it runs three
 * requests, each started from the previous one's handler. First comes a GET to del_ecs_userall,
 * then a GET for registration form parameters, and then a POST that submits those parameters
 * together with the passwords and the userName passed in by Zc1Activity. The loading dialog shown
 * at the click stays open across the requests and is dismissed only where they stop, whether on
 * failure or on the final reply. As on the other screens, a what of 0 carries a HashMap in obj.
 */
package com.dalvatra.meiliwenhua.activity;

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

public class Zc2Activity extends SubActivity implements View.OnClickListener {

	private EditText etpass1, etpass2;
	private Button btnwancheng;
	private String userName;
	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private RelativeLayout back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register2_activity);
		findViews();
		initViews();
	}

	@Override
	protected void findViews() {
		back = (RelativeLayout) findViewById(R.id.back);
		etpass1 = (EditText) findViewById(R.id.Epass);
		etpass2 = (EditText) findViewById(R.id.Enewpass);
		btnwancheng = (Button) findViewById(R.id.resBtn);
	}

	@Override
	protected void initViews() {
		// Unlike in Zc1Activity, the client, the database handle and the extra are read here
		// rather than in findViews; the listeners below still need the views that findViews found
		// first.
		finalHttp = AppApplication.instance.getFinalHttp();
		finalDb = AppApplication.instance.getFinalDb();
		// This is the phone number that Zc1Activity put in the extra; it is null if the intent
		// lacks that extra.
		userName = getIntent().getStringExtra("userName");
		back.setOnClickListener(this);
		btnwancheng.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.resBtn:
			// The only local check is that the two fields are equal, so two empty fields also
			// pass. As in step one, nothing happens when the device is offline.
			if (etpass1.getText().toString()
					.equals(etpass2.getText().toString())) {
				if (NetworkUtil.isNetworkConnected(Zc2Activity.this)) {
					LoadingDialog.newInstance().show(this, "");
					// This is the first request of the chain; its reply goes to exitHandler.
					finalHttp
							.getMap(
									"http://www.shop.example/profile/api/del_ecs_userall.php",
									exitHandler);
				}

			} else {

				Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		default:
			break;
		}
	}

	private Handler exitHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				System.out.println(msg);
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;

				// Only a success result moves the chain on. The dialog is not dismissed in this
				// branch because the parameter request is still running after it.
				if ("success".equals(result.get("result") + "")) {
					finalHttp
							.getMap(
									"http://www.shop.example/profile/api/get_ecs_users_parameters.php?type=1",
									getPamamsHandler);

				} else {
					LoadingDialog.newInstance().dismiss();
					Toast.makeText(Zc2Activity.this, "注销失败", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				LoadingDialog.newInstance().dismiss();
				Toast.makeText(Zc2Activity.this, "连接超时", Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	private Handler getPamamsHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// This handler also requires a non-null obj; otherwise the chain ends silently and
			// only the dialog is dismissed.
			if (msg.what == 0 && msg.obj != null) {
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				System.out.println(result);
				// Eight form fields are copied from the parameter reply and sent back as text. A
				// key missing from the reply becomes "null"; for example, a reply with no email
				// entry sends email=null.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("regsubmit", result.get("regsubmit") + "");
				// password2 comes from the second field and password from the first; the click
				// handler checked that they were equal before the chain started.
				params.put("password2", etpass2.getText().toString());
				params.put("password", etpass1.getText().toString());
				params.put("username", userName);
				params.put("formhash", result.get("formhash") + "");
				params.put("referer", result.get("referer") + "");
				params.put("email", result.get("email") + "");
				params.put("activationauth", result.get("activationauth") + "");
				params.put("hash", result.get("hash") + "");
				params.put("handlekey", result.get("handlekey") + "");
				params.put("formard", result.get("formard") + "");
				params.put("user_id", "");
				finalHttp
						.postMap(
								"http://www.shop.example/profile/api/add_ecs_usersregister.php",
								params, regHandler);
			} else {
				LoadingDialog.newInstance().dismiss();
			}
		}
	};

	private Handler regHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				System.out.println(result);
				// On success the screen is passed to addActivity before removeActivity is called;
				// no toast is shown and no finish() is called here.
				if ("success".equals(result.get("result") + "")) {

					AppApplication.instance.addActivity(Zc2Activity.this);
					AppApplication.instance.removeActivity();
				} else {
					// On failure the server's message entry is shown as it is, or the text "null"
					// if the reply has none.
					Toast.makeText(Zc2Activity.this,
							result.get("message") + "", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(Zc2Activity.this, "连接超时", Toast.LENGTH_SHORT)
						.show();
				LoadingDialog.newInstance().dismiss();
			}
		}
	};

	private Handler firstHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == 0 && msg.obj != null) {
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				System.out.println(msg);
				switch (Integer.parseInt(result.get("status") + "")) {
				case 1:
					Integer l = 1000;
					Toast.makeText(Zc2Activity.this, "恭喜你，首次登陆加300积分", l)
							.show();
					break;

				default:
					break;
				}
			}
		}
	};

}
