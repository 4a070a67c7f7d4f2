/*
 * Lets the user edit the school text on the locally stored user record and save it to the server.
 * init loads the first stored UserInfo into the edit field. The confirm button posts the edited
 * text through the shared FinalHttp. The handler copies that text back into the local record only
 * when the server answers "success", then closes the screen.
 */
package com.dalvatra.meiliwenhua.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.util.HashMap;

public class XuexiaoxinxiActivity extends SubActivity implements View.OnClickListener {
	private ImageView exit;
	private ImageView ok;
	private EditText etXuexiaoInfo;
	private FinalDb finalDb;
	private FinalHttp finalHttp;
	private UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xuexiaoxinxi_activity);
		init();
	}

	void init() {
		exit = (ImageView) findViewById(R.id.imageButton1);
		exit.setOnClickListener(this);
		ok = (ImageView) findViewById(R.id.imageView1);
		ok.setOnClickListener(this);
		etXuexiaoInfo = (EditText) findViewById(R.id.etxuexiaoinfo);
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		// Only the first stored UserInfo row is used. With none stored, userInfo stays null, the
		// field stays empty, and onClick never sends a request.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
			setTextView();
		}
	}

	private void setTextView() {
		etXuexiaoInfo.setText(userInfo.getSchool());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButton1:
			finish();
			break;
		case R.id.imageView1:
			// With no network or no loaded user, the tap does nothing and shows no message.
			if (userInfo != null && NetworkUtil.isNetworkConnected(this)) {
				LoadingDialog.newInstance().show(this, "");
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("user_id", userInfo.getUserId());
				fields.put("type", "2");
				// The edited text goes out under the "seniormiddle" key, while locally it is
				// stored through setSchool in the handler.
				fields.put("seniormiddle", etXuexiaoInfo.getText().toString());
				finalHttp.postMap("http://www.app-server.example/profile/api/edit_ecs_userall.php", fields, handler);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Runs for messages with what == 0. A null obj is reported as a connection timeout, and any
	 * result other than "success" as a failed change.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("rawtypes")
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if (msg.obj != null) {
					if ("success".equals(((HashMap) msg.obj).get("result"))) {
						// The local record is written only after the server reports success, so a
						// failed or timed-out request leaves the stored school unchanged.
						userInfo.setSchool(etXuexiaoInfo.getText().toString());
						finalDb.update(userInfo);
						Toast.makeText(XuexiaoxinxiActivity.this, "修改成功", 1000).show();
						finish();
					} else {
						Toast.makeText(XuexiaoxinxiActivity.this, "修改失败", 1000).show();
					}
				} else {
					Toast.makeText(XuexiaoxinxiActivity.this, "连接超时", 1000).show();
				}
			}
		};
	};
}
