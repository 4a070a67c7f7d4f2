/*
 * Runs as a dialog-styled activity with three counters, gold, silver and power, each starting at 1
 * and stepped by plus and minus buttons. The ok button sends all three, with the stored user's id
 * and the Intent's "bookid" as article_id, to the give-tools endpoint. handler toasts the result
 * and closes the screen on every finished request. The user is the first UserInfo row, loaded in
 * initViews; nothing is sent offline, without that user or without a "bookid" extra.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.util.HashMap;

public class DaShangDialog extends BaseActivity {

	private TextView gold_num, silver_num, power_num;
	private RelativeLayout gold_jianhao, gold_jiahao, silver_jianhao,
			silver_jiahao, power_jianhao, power_jiahao;
	private Button ok,cancel;
	/**
	 * Each count starts at 1 and minus stops at 0, so 0 can be sent. Example: from 1, minus gives
	 * 0 and a second minus leaves 0.
	 */
	private int goldNum = 1, silverNum = 1, powerNum = 1;
	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private UserInfo userInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called before setContentView, as Android requires window features to be requested before
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dashang_dialog);
		findViews();
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.gold_jianhao:
			if (goldNum != 0) {
				goldNum--;
				gold_num.setText(goldNum + "");
			}
			break;

		case R.id.gold_jiahao:
			goldNum++;
			gold_num.setText(goldNum + "");
			break;

		case R.id.silver_jianhao:
			if (silverNum != 0) {
				silverNum--;
				silver_num.setText(silverNum + "");
			}
			break;

		case R.id.silver_jiahao:
			silverNum++;
			silver_num.setText(silverNum + "");
			break;

		case R.id.power_jianhao:
			if (powerNum != 0) {
				powerNum--;
				power_num.setText(powerNum + "");
			}
			break;

		case R.id.power_jiahao:
			powerNum++;
			power_num.setText(powerNum + "");
			break;

		case R.id.ok:
			// When offline, with no stored user or with no "bookid" extra, ok does nothing and the
			// dialog stays open.
			if (NetworkUtil.isNetworkConnected(this)) {
				if (userInfo != null) {
					Intent intent = getIntent();
					System.out.println(userInfo);
					if (intent.getStringExtra("bookid") != null) {
						String bookid = intent.getStringExtra("bookid");
						System.out.println(bookid);
						LoadingDialog.newInstance().show(this, "");
						System.out
								.println("http://www.shop.example/profile/api/add_ecs_givetools.php?user_id="
										+ userInfo.getUserId()
										+ "&article_id="
										+ bookid
										+ "&tool1="
										+ goldNum
										+ "&tool2="
										+ silverNum
										+ "&tool3=" + powerNum);
						// The counts go as tool1, tool2 and tool3 in gold, silver, power order;
						// the reply arrives in handler.
						finalHttp
								.getMap(
										"http://www.shop.example/profile/api/add_ecs_givetools.php?user_id="
												+ userInfo.getUserId()
												+ "&article_id=" + bookid
												+ "&tool1=" + goldNum
												+ "&tool2=" + silverNum
												+ "&tool3=" + powerNum, handler);
					}
				}
			}
			break;
		case R.id.cancel:
			 finish();
			 break;
		default:
			break;
		}
	}


	@Override
	protected void findViews() {
		gold_num = (TextView) findViewById(R.id.gold_num);
		silver_num = (TextView) findViewById(R.id.silver_num);
		power_num = (TextView) findViewById(R.id.power_num);
		gold_jianhao = (RelativeLayout) findViewById(R.id.gold_jianhao);
		gold_jiahao = (RelativeLayout) findViewById(R.id.gold_jiahao);
		silver_jianhao = (RelativeLayout) findViewById(R.id.silver_jianhao);
		silver_jiahao = (RelativeLayout) findViewById(R.id.silver_jiahao);
		power_jianhao = (RelativeLayout) findViewById(R.id.power_jianhao);
		power_jiahao = (RelativeLayout) findViewById(R.id.power_jiahao);
		ok = (Button) findViewById(R.id.ok);
		cancel= (Button) findViewById(R.id.cancel);
	}

	@Override
	protected void initViews() {
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		// The first stored UserInfo row is taken as the user; with none, ok never sends.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}

		gold_jianhao.setOnClickListener(this);
		gold_jiahao.setOnClickListener(this);
		silver_jianhao.setOnClickListener(this);
		silver_jiahao.setOnClickListener(this);
		power_jianhao.setOnClickListener(this);
		power_jiahao.setOnClickListener(this);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// what 0 counts as a finished request: result "success" shows a success toast, any
			// other result shows the server's "message", and a null reply shows a failure toast,
			// each then closing the screen. Any other what dismisses the loading dialog and shows
			// a timeout toast but keeps the dialog open for another try.
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if (msg.obj != null) {
					HashMap<String, Object> dataMap = (HashMap<String, Object>) msg.obj;
					System.out.println(dataMap);
					if ("success".equals(dataMap.get("result") + "")) {

						Toast.makeText(DaShangDialog.this, "打賞成功", 1000)
								.show();
						finish();
					} else {
						Toast.makeText(DaShangDialog.this,
								dataMap.get("message") + "", 1000).show();
						finish();
					}
			} else {
				Toast.makeText(DaShangDialog.this, "请求失败", 1000)
						.show();
				finish();
			}
		}else {
				LoadingDialog.newInstance().dismiss();
				Toast.makeText(DaShangDialog.this, "链接超时", 1000).show();
			}
	}
	};
}
