/*
 * Shows another user's profile read-only: the name and avatar come from the launching intent and
 * the other fields from the server. onCreate reads the extras, initView binds the views, disables
 * the contact fields and calls getData. The reply arrives in handler, which builds a UserInfo and
 * passes it to setView. Blank fields show a placeholder, and on a non-success result setView
 * renders the empty UserInfo made in initView.
 */
package com.dalvatra.meiliwenhua.wode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.data.UserInfo;
import com.dalvatra.meiliwenhua.ui.RoundedImageView;

import java.util.HashMap;

public class FriendGeRenZiLiao extends BaseActivity {
	private LinearLayout vip;
	private RoundedImageView tx;
	private RelativeLayout  xxdz,xblayout,srlayout;
	private TextView  hydj,jf,name,nicheng,xingbie,md,shengri,nc,address;
	private LinearLayout title_left_button;
	private int showYear;

	private String user_id = "";
	private String user_name = "";
	private String user_img = "";
	int nYear = 0;
	int nMonth = 0;
	int nDay = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_gerenziliao);
		// user_id is sent as userId, while user_name and img_url are shown directly in setView.
		user_id = getIntent().getStringExtra("user_id");
		user_name = getIntent().getStringExtra("user_name");
		user_img = getIntent().getStringExtra("img_url");
		initView();
	}
	
	private EditText dianhua,qq,youxiang;
	private void initView(){
		name = (TextView) findViewById(R.id.name);
		tx = (RoundedImageView) findViewById(R.id.touxiang);
		nicheng = (TextView) findViewById(R.id.nicheng);
		vip = (LinearLayout) findViewById(R.id.vip);
		xingbie = (TextView) findViewById(R.id.xingbie);
		shengri = (TextView) findViewById(R.id.shengri);
		md = (TextView) findViewById(R.id.md);
		dianhua = (EditText) findViewById(R.id.dianhua);
		// Disabled so the contact fields only display values and cannot be edited.
		dianhua.setEnabled(false);
		youxiang = (EditText) findViewById(R.id.youxiang);
		youxiang.setEnabled(false);
		nc = (TextView) findViewById(R.id.nc);
		address = (TextView) findViewById(R.id.address);
		qq = (EditText) findViewById(R.id.qq);
		qq.setEnabled(false);

		xxdz =  (RelativeLayout) findViewById(R.id.xxdz);
		xblayout = (RelativeLayout) findViewById(R.id.xblayout);
		srlayout = (RelativeLayout) findViewById(R.id.srlayout);

		hydj=(TextView) findViewById(R.id.hydj);
		jf=(TextView) findViewById(R.id.jf);
		
		title_left_button=(LinearLayout) findViewById(R.id.title_left_button);
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.title_left_button).setOnClickListener(this);
		
		// An empty UserInfo so the failure branch of handler has an object to render.
		userInfo=new UserInfo();
		getData();
	}

	public UserInfo userInfo;
	@SuppressWarnings("deprecation")
	private void setView(UserInfo userInfo){
		// The name and avatar come from the intent extras, not from the server response.
		name.setText(user_name);
		showImageByLoader(user_img, tx,
				optionsUser, 3);
		//会员
		if(userInfo.vipType.equals("1")){
			vip.setVisibility(View.VISIBLE);
		}else{
			vip.setVisibility(View.GONE);
		}
		//昵称
		if(userInfo.nickname ==null||"".equals(userInfo.nickname)){
			nicheng.setText("未设置");
		}else{
			nicheng.setText(userInfo.nickname);
		}
		//性别
		if("-1".equals(userInfo.sex)){
			// A sex of "-1", a missing value or an unknown code all show the placeholder; only "1"
			// and "2" are shown as a sex.
			xingbie.setText("未设置");
		}else if("1".equals(userInfo.sex)){
			xingbie.setText("男");
		}else if("2".equals(userInfo.sex)){
			xingbie.setText("女");
		}else{
			xingbie.setText("未设置");
		}
		//生日
		if(userInfo.birthday==null||"".equals(userInfo.birthday)){
			shengri.setText("未设置");
		}else{
			shengri.setText(userInfo.birthday);
		}
		//电话
		if(userInfo.mobileNo==null||"".equals(userInfo.mobileNo)){
			dianhua.setText("未设置");
		}else{
			dianhua.setText(userInfo.mobileNo);
		}
		//邮箱
		if(userInfo.email==null||"".equals(userInfo.email)){
			youxiang.setText("未设置");
		}else{
			youxiang.setText(userInfo.email);
		}
		//qq
		if(userInfo.qqNo==null||"".equals(userInfo.qqNo)){
			qq.setText("未设置");
		}else{
			qq.setText(userInfo.qqNo);
		}
		//住址
		if(userInfo.provinceName!=null&&!"".equals(userInfo.provinceName)){
			if(userInfo.areaName==null||"".equals(userInfo.areaName)){
				// The area is left out when it is blank. If the province is blank, the address
				// view is not written at all.
				address.setText(userInfo.provinceName+userInfo.cityName+userInfo.address);
			}else{
				address.setText(userInfo.provinceName+userInfo.cityName+userInfo.areaName+userInfo.address);
			}
		}
		if(userInfo.meiCoin==null||"".equals(userInfo.meiCoin)){
			md.setText("无");
		}else{
			md.setText(userInfo.meiCoin);
		}
		// Codes other than -1, 1 and 2 leave the level text unchanged.
		if("-1".equals(userInfo.vipType)){
			hydj.setText("会员等级:普通用户 ");
		}else if("1".equals(userInfo.vipType)){
			hydj.setText("会员等级:vip ");
		}else if("2".equals(userInfo.vipType)){
			hydj.setText("会员等级:超级vip ");
		}
		jf.setText(userInfo.rankScore);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_left_button:
			case R.id.ivTopBack:
				// finish runs only when ButCommonUtils.isFastDoubleClick returns false.
				if(!ButCommonUtils.isFastDoubleClick()){
					finish();
				}
				break;
			default:
				break;
		}
	}
	private static final int REQ_PERMISSION = 2001;
	private boolean m_bPermissionGrant = false;
	private void getData(){
		// Offline, only a message is shown and no request is sent.
		if(ServerUrl.isNetworkConnected(FriendGeRenZiLiao.this)){
			try {
				showWaitingView();	
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("userId", user_id);
				postMap("http://app-server.example:8080/mlwh-app/userBaseInfo/otherUserInfo.do", map, handler);
				showWaitingView();	
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else{
			if(FriendGeRenZiLiao.this != null)
				shortToast("网络连接不可用");
		}
	}
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The waiting view is hidden before any branch, so it closes on success, on failure
			// and on a parse error.
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> map = (HashMap<String, Object>)msg.obj;
				try {
					// A missing resultCode becomes the text "null" and falls into the failure
					// branch.
					String resultCode = map.get("resultCode")+"";
					if("1".equals(resultCode)){
						Gson gson = new Gson();
						// The data is serialized with Gson and parsed again with fastjson before
						// UserInfo reads it.
						JSONObject jsonObjectLogin = JSON.parseObject(gson.toJson(map.get("data")));
						userInfo=new UserInfo(jsonObjectLogin);
						setView(userInfo);
					} else {
						if(FriendGeRenZiLiao.this != null){
							String resultMsg = map.get("resultMsg")+"";
							shortToast(resultMsg);
							// The name and avatar from the intent still appear, while the other
							// fields render from the previous UserInfo.
							setView(userInfo);
						}
					}
				} catch (Exception e) {
					// On an exception only a message is shown; the fields are left as the layout
					// set them.
					shortToast("抱歉数据异常");
				}
				break;
			default:
				if(FriendGeRenZiLiao.this != null)
					shortToast("网路不给力!");
				break;
			}
		}
	};
}
