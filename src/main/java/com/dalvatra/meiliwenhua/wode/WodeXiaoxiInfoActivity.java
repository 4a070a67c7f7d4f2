/*
 * Shows one message in full. It reads the "id" extra, posts it together with the user id, and the
 * handler parses the returned data into an infoDto whose title, content, sender and time fill four
 * text views. After a successful load it sends a local broadcast so that any registered receiver
 * can lower its unread message count. Each creation of the screen loads and broadcasts at most
 * once.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.data.UserInfo;
import com.dalvatra.meiliwenhua.data.infoDto;

import java.util.HashMap;

public class WodeXiaoxiInfoActivity extends BaseFragmentActivity {
	
	private UserInfo userInfo;
	private TextView text1;
	private TextView text2;
	private TextView text3;
	private TextView text4;
	private String id;
	private infoDto infodto;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_xiaoxi_info);

		initView();
	}

	protected void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("消息");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		text1 = (TextView) findViewById(R.id.text1);
		text2 = (TextView) findViewById(R.id.text2);
		text3 = (TextView) findViewById(R.id.text3);
		text4 = (TextView) findViewById(R.id.text4);
		// Set by the list screen when a row is tapped; without the extra it is null and is sent
		// that way.
		id = getIntent().getStringExtra("id");
		
		getdata();
	}
	
	private void getdata(){
		if(ServerUrl.isNetworkConnected(this)){
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				userInfo = myglobal.user;
				params.put("id", id);
				params.put("userId", userInfo.id);
				
				// The handler runs on this activity's thread and hides the waiting view shown just
				// below.
				postMap("http://api.example:8080/mlwh-app/userBaseInfo/userSysLetterInfo.do", params, handler);
				showWaitingView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			if (this != null) {
				shortToast("网络连接不可用");
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
HashMap<String, Object> res = (HashMap<String, Object>) msg.obj;
				
				try {
					String resultCode = "" + res.get("resultCode");
					if ("1".equals(resultCode)) {
						Gson gson = new Gson();
						// A single object is expected here, so the plain class is enough for Gson
						// without a TypeToken.
						infodto = gson.fromJson(gson.toJson(res.get("data")),
								infoDto.class);
						setView(infodto);
						//减少消息数
						Intent it = new Intent("com.dalvatra.meiliwenhua.wode.DECREASE_XIAOXI_COUNT");
						// The count is reduced only on a successful load, and the local broadcast
						// stays inside this app's process.
						LocalBroadcastManager.getInstance(WodeXiaoxiInfoActivity.this.mContext).sendBroadcast(it);
					} else {
						if (this != null) {
							String resultMsg = "" + res.get("resultMsg");
							shortToast(resultMsg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			// Any message code other than 0 is treated as a network failure, and no broadcast is
			// sent.
			default:
				if (this != null) {
					shortToast("网路不给力!");
				}
				break;
			}
		}
	};
	
	/**
	 * The fields map in order to title, content, sender name and message time.
	 */
	private void setView(infoDto dto){
		text1.setText(dto.getTitle());
		text2.setText(dto.getContent());
		text3.setText(dto.getUserName());
		text4.setText(dto.getMsgTime());
	}
	
}
