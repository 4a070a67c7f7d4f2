/*
 * Lets a logged-in user tip an item, identified by the intent's "IDX" and "CAT_ID" extras, with a
 * typed coin amount. Submitting checks login, requires a positive integer amount, then posts the
 * item ids, user id and amount. The reply arrives on dashangHandler, which either finishes with
 * RESULT_OK or shows a message. The validated amount is stored in the coin field, so dashang
 * relies on sumit having set it.
 */
package com.dalvatra.meiliwenhua.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;

import java.util.HashMap;

public class OtherDashangActivity extends BaseActivity {


	EditText etCoin;

	String id;
	String catId;
	String coin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_dashang);
		id = getIntent().getStringExtra("IDX");
		catId = getIntent().getStringExtra("CAT_ID");
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("打赏");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		etCoin = (EditText) findViewById(R.id.etCoin);
		findViewById(R.id.tvSubmit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tvSubmit:
			sumit();
			break;
		default:
			break;
		}
	}

	private void sumit() {
		if (!isLogin()) {
			goLoginPage();
		} else {
			// Kept in a field because dashang reads it later when building the request.
			coin =  etCoin.getText().toString().trim();
			if (Utils.isEmpty(coin)) {
				shortToast("请输入打赏金额");
				return;
			}
			// Only a positive parsed value reaches the request; for example "0" or "-5" stops
			// here.
			int amount = Utils.getIntFromString(coin);
			if(amount<=0){
				shortToast("输入的金额不正确！");
				return;
			}	
			dashang();
		}
	}

	private void dashang() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				showWaitingView();
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("prodId", id);
				fields.put("prodCatId", catId);
				// Reached only after isLogin() passed in sumit.
				fields.put("userId", myglobal.user.id);
				fields.put("coin", coin);
				String url = "http://api.example:8080/mlwh-app/library/sendDashang.do";
				// The waiting view shown above is hidden again in dashangHandler.
				postMap(url, fields, dashangHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
		}

	}

	private Handler dashangHandler = new Handler() {
		public void handleMessage(Message msg) {
			hideWaitingView();
			// A what of 0 carries the reply map in msg.obj; any other value is reported as a
			// network failure.
			switch (msg.what) {
			case 0:// 成功
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					// Appending "" turns a missing key into the text "null" instead of throwing.
					String resultCode = result.get("resultCode") + "";
					if ("1".equals(resultCode)) {
						// A data value of "1" inside a success code means the balance is too low,
						// so the screen stays open.
						if ("1".equals(result.get("data") + "")) {
							shortToast("您的魅豆不足，请先充值");
							return;
						}
						shortToast("打赏成功！");
						Intent it = new Intent();
						// The caller gets RESULT_OK with an empty Intent.
						setResult(RESULT_OK, it);
						finish();
					} else {
						if (mContext != null) {
							String resultMsg = result.get("resultMsg") + "";
							shortToast(resultMsg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				if (mContext != null) {
					shortToast("网路不给力!");
				}
				break;
			}
		}
	};
	

}
