/*
 * Sets a new password for the phone number passed in the launching Intent as "userName". When the
 * two fields match and the network is up, pressing done shows a loading dialog and sends a GET
 * with the phone and the URL-encoded new password. handler dismisses the dialog, shows the result
 * and closes the screen only on success.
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

public class ShezhimimaActivity extends SubActivity implements View.OnClickListener{
	/**
	 * 输入新密码
	 */
	private EditText etpass1;
	/**
	 * 再次输入新密码
	 */
	private EditText etpass2;

	/**
	 * 完成
	 */
	private Button btnwancheng;
	private RelativeLayout back;
	private String userName;
	
	private FinalHttp finalHttp;
	private FinalDb finalDb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhmima2_activity);
		init();

	}
	
	/**
	 * A what of 0 means a reply arrived. A null obj there is reported as a timeout, and a non-zero
	 * what as a failure. Every branch dismisses the loading dialog except the null-obj case.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// 判等于这0时就是成功，等于其他时就是失败
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> obj = (HashMap<String, Object>) msg.obj;
					if ("success".equals(obj.get("result"))) {
						Toast.makeText(ShezhimimaActivity.this, "修改成功",
								1000).show();
						// Finishing only on success keeps the screen open for another try after a
						// failure.
						finish();
					} else {
						Toast.makeText(ShezhimimaActivity.this, "修改失败",
								1000).show();
					}
				} else {
					Toast.makeText(ShezhimimaActivity.this, "连接超时", 1000).show();
				}
			} else {
				LoadingDialog.newInstance().dismiss();
				Toast.makeText(ShezhimimaActivity.this, "修改失败", 1000).show();
			}
		};
	};
	
	void init(){
		etpass1 = (EditText)findViewById(R.id.Epass);
		etpass2 = (EditText)findViewById(R.id.Enewpass);
		
		btnwancheng = (Button)findViewById(R.id.resBtn);    
		back = (RelativeLayout)findViewById(R.id.back);
		back.setOnClickListener(this);
		btnwancheng.setOnClickListener(this);
		finalHttp = AppApplication.instance.getFinalHttp();
		finalDb = AppApplication.instance.getFinalDb();
		// The phone number sent in the request comes from this extra.
		userName = getIntent().getStringExtra("userName");
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			case R.id.resBtn:
				// An exact string comparison, so two empty fields also count as matching.
				if(etpass1.getText().toString().equals(etpass2.getText().toString())){
					if (NetworkUtil
							.isNetworkConnected(ShezhimimaActivity.this)) {
						LoadingDialog.newInstance().show(ShezhimimaActivity.this, "");
						// Uri.encode percent-encodes the password, so characters such as & or
						// spaces don't split the query. The phone is appended as it stands.
						finalHttp.getMap("http://www.culture-app.example/profile/api/edit_ecs_userspassword.php"+"?phone="+userName+"&new_password="+Uri.encode(etpass2.getText().toString()), handler);
						// This toast appears as soon as the request is sent, before handler
						// reports the outcome.
						Toast.makeText(this, "完成", Toast.LENGTH_SHORT).show();	
					}
					
				}else{
						Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();	
				}
		}
	}
	
	
}
