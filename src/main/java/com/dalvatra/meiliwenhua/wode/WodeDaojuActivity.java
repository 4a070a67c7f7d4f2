/*
 * Shows how many of three ticket kinds the user owns and opens a detail screen for each. Each time
 * the screen resumes, getdata posts the user id to the ticket-loading endpoint. The handler
 * converts the reply's "data" into a jypDto and writes the three counts into the TextViews. Each
 * button opens WodeJifenLipinInfoActivity with that kind's id.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.data.UserInfo;
import com.dalvatra.meiliwenhua.data.jypDto;

import java.util.HashMap;

// 我的道具
public class WodeDaojuActivity extends BaseFragmentActivity {

	private Button butjin;
	private UserInfo userInfo;
	private Button butyin;
	private Button butpu;
	private TextView jin;
	private TextView yin;
	private TextView pu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_daoju);
		initView();
	}

	private void initView() {
		// 设置标题
		((TextView) findViewById(R.id.tvTopTitle)).setText("我的道具");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		butjin = (Button) findViewById(R.id.butjin);
		butyin=(Button) findViewById(R.id.butyin);
		butpu=(Button) findViewById(R.id.butpu);
		jin=(TextView) findViewById(R.id.jinshu);
		yin = (TextView) findViewById(R.id.yinshu);
		pu = (TextView) findViewById(R.id.pushu);
		
		

		butjin.setOnClickListener(this);
		butyin.setOnClickListener(this);
		butpu.setOnClickListener(this);
	}

	/**
	 * Each button passes its own "id" ("1", "2" or "3", matching the jin, yin and pu counts),
	 * while "pos" is always 2.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.butjin:
			if(!ButCommonUtils.isFastDoubleClick()){
			Intent intent=new Intent(WodeDaojuActivity.this,WodeJifenLipinInfoActivity.class);
			intent.putExtra("id", "1");
			intent.putExtra("pos", 2);
			startActivity(intent);
			}
			break;
		case R.id.butyin:
			if(!ButCommonUtils.isFastDoubleClick()){
			Intent intent1=new Intent(WodeDaojuActivity.this,WodeJifenLipinInfoActivity.class);
			intent1.putExtra("id", "2");
			intent1.putExtra("pos", 2);
			startActivity(intent1);
			}
			break;
		case R.id.butpu:
			if(!ButCommonUtils.isFastDoubleClick()){
			Intent intent2=new Intent(WodeDaojuActivity.this,WodeJifenLipinInfoActivity.class);
			intent2.putExtra("id", "3");
			intent2.putExtra("pos", 2);
			startActivity(intent2);
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	    // Reloading on every resume refreshes the counts after returning from a detail screen, not
	    // just on first launch.
	    getdata();
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
				try {
					String resultCode = "" + hashMap.get("resultCode");
					if ("1".equals(resultCode)) {
						// 获取数据转为JSON串
						Gson gson = new Gson();
						// The "data" value arrives as a generic object; writing it back to JSON
						// and parsing that into jypDto gives typed getters for the counts.
						String json = gson.toJson(hashMap.get("data"));
						jypDto jypdt = gson.fromJson(json, jypDto.class);
						// If data is absent, Gson gives null, and the previous counts stay on
						// screen.
						if(jypdt!=null){
							jin.setText("拥有数量："+jypdt.getGoldTicketCount());
							yin.setText("拥有数量："+jypdt.getSilverTicketCount());
							pu.setText("拥有数量："+jypdt.getNormalTicketCount());
						}
					} else if (mContext != null) {
						String resultMsg = "" + hashMap.get("resultMsg");// 获取异常信息
						WodeDaojuActivity.this.shortToast(resultMsg);
					}
				} catch (Exception e) {
					// Any failure while converting or reading the reply is logged and reported
					// with a generic error toast.
					e.printStackTrace();
					WodeDaojuActivity.this.shortToast("抱歉数据异常");
				}
				break;
			default:
				if (mContext != null) {
					WodeDaojuActivity.this.shortToast("网路不给力!");
				}
				break;
			}
		};
	};

	/**
	 * @Title: getdata
	 * @Description: 加载道具
	 */
	private void getdata() {
					// 判断网络是否连接
					if (ServerUrl.isNetworkConnected(this)) {
						try {
							HashMap<String, String> params = new HashMap<String, String>();
							// 获取用户的id
							userInfo=myglobal.user;
							

							// 发送任务返回数据
							params.put("userId", userInfo.id);
							// The reply comes back through handler, which hides the waiting view
							// shown on the next line.
							postMap("http://shop.example:8080/mlwh-app/userBaseInfo/loadTicket.do", params, handler);
							showWaitingView();
						} catch (Exception e) {
							// If building or posting the request throws, the error is only logged;
							// no toast appears, and the waiting view is not shown.
							e.printStackTrace();

						}
					} else {
						if (this != null)
							shortToast("网络连接不可用");
					}
		
	}
}
