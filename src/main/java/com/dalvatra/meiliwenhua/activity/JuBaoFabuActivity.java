/*
 * Collects a written reason for reporting a photo and posts it with the photo's id and the stored
 * user. The photo comes from the "photoInfo" extra and the user from the first stored UserInfo. A
 * counter shows the current length against MAX_LENGTH as the user types. Submitting checks the
 * reason, the photo and the user, then posts the form. The handler finishes the screen only on a
 * "success" result.
 */
package com.dalvatra.meiliwenhua.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.PhotoInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.UrlServer;

import java.util.HashMap;

/**
 * 举报照片：填写原因后提交
 */
public class JuBaoFabuActivity extends BaseActivity {

	/**
	 * The limit shown in the counter, for example "12/200".
	 */
	private static final int MAX_LENGTH = 200;

	private ImageView back;
	private TextView wancheng;
	private TextView fontNum;
	private EditText info;

	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private UserInfo userInfo;
	private PhotoInfo photoInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jubao_fabu);
		findViews();
		initViews();
	}

	@Override
	protected void findViews() {
		back = (ImageView) findViewById(R.id.back);
		wancheng = (TextView) findViewById(R.id.wancheng);
		fontNum = (TextView) findViewById(R.id.fontNum);
		info = (EditText) findViewById(R.id.info);
	}

	@Override
	protected void initViews() {
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		photoInfo = (PhotoInfo) getIntent().getSerializableExtra("photoInfo");

		fontNum.setText(0 + "/" + MAX_LENGTH);
		back.setOnClickListener(this);
		wancheng.setOnClickListener(this);
		info.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Reads the full length of the field after each change, so pasting and deleting
				// update the counter as well.
				fontNum.setText(info.getText().length() + "/" + MAX_LENGTH);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.wancheng:
			submit();
			break;
		}
	}

	private void submit() {
		// The text is trimmed, so a reason made only of spaces counts as empty.
		String reason = info.getText().toString().trim();
		if (reason.length() == 0) {
			Toast.makeText(this, "请填写举报原因", Toast.LENGTH_SHORT).show();
			return;
		}
		if (photoInfo == null || userInfo == null) {
			Toast.makeText(this, "举报失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// When offline, no request is sent and no message is shown.
		if (NetworkUtil.isNetworkConnected(this)) {
			LoadingDialog.newInstance().show(this, "");
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("picid", photoInfo.getPicid());
			fields.put("user_id", userInfo.getUserId());
			fields.put("username", userInfo.getLoginName());
			fields.put("reason", reason);
			finalHttp.postMap(UrlServer.JUBAOPHOTO_URL, fields, handler);
		}
	}

	/**
	 * Any result other than "success", including a missing one, counts as failure. A non-zero what
	 * or an empty reply is shown as a timeout.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			LoadingDialog.newInstance().dismiss();
			if (msg.what == 0 && msg.obj != null) {
				if ("success".equals(((HashMap<String, Object>) msg.obj).get("result"))) {
					Toast.makeText(JuBaoFabuActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(JuBaoFabuActivity.this, "举报失败", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(JuBaoFabuActivity.this, "链接超时", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
