/*
 * Shows a user's header (avatar, name, fan and follow counts, follow button, message or chat) and
 * four tab pages for the id passed as "userId", the signed-in user or another. onCreate requires
 * login, builds the pager, draws the header from defaults, then getdata fetches profile and follow
 * flags into fields that drawHeader renders. Follow and unfollow go through setFriend; their
 * handlers adjust isFriend and fandom locally, redraw and send a local broadcast. The counts open
 * WodeHaoyouActivity, and message or chat access depends on the follow flags.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.taobao.openimui.sample.LoginSampleHelper;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.ui.PagerSlidingTabStrip;
import com.dalvatra.meiliwenhua.ui.RoundedImageView;

import java.util.HashMap;

/**
 * 用户动态：头像、昵称、粉丝/关注、关注按钮、留言/聊天，下面四个标签页（发帖、社区评论、阅读、作品评论）。
 * 用户为 "userId"，可以是自己也可以是别人。
 */
public class WodeDongtaiActivity extends BaseFragmentActivity {

	/**
	 * Order fixes tab positions; the switch in MyPagerAdapter.getItem must follow it.
	 */
	static final String[] TITLES = {"发帖", "社区评论", "阅读", "作品评论"};

	String user_id;
	/**
	 * True when viewing oneself; drawHeader then hides follow, message and chat.
	 */
	boolean isWode;

	RoundedImageView ivTouxiang;
	ImageView ivChat, ivLy;
	TextView tvName, tvFs, tvGz, tvGzMark, tvYiGzMark;
	LinearLayout vip;

	String strNickName = "";
	String strHeadImageUrl = "";
	int fandom;
	int guanzhu;
	/**
	 * isFriend 1 means the signed-in user follows this user; with isFriend2 also 1 the chat icon
	 * replaces the message icon.
	 */
	int isFriend;
	int isFriend2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Checked before any view or myglobal.user.id is used; without login the screen goes to
		// login and closes.
		if (!isLogin()) {
			goLoginPage();
			finish();
			return;
		}
		setContentView(R.layout.activity_wode_dongtai);

		user_id = getIntent().getStringExtra("userId");
		if (user_id == null) {
			// Null becomes empty so the equals call below can run.
			user_id = "";
		}
		isWode = user_id.equals(myglobal.user.id);

		((TextView) findViewById(R.id.tvTopTitle)).setText(isWode ? "我的动态" : "TA的动态");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		ivTouxiang = (RoundedImageView) findViewById(R.id.touxiang);
		ivChat = (ImageView) findViewById(R.id.ivChat);
		ivLy = (ImageView) findViewById(R.id.ivLy);
		tvName = (TextView) findViewById(R.id.tvName);
		vip = (LinearLayout) findViewById(R.id.vip);
		tvFs = (TextView) findViewById(R.id.tvFensi);
		tvGz = (TextView) findViewById(R.id.tvGuanzhu);
		tvGzMark = (TextView) findViewById(R.id.tv_btn_gz);
		tvYiGzMark = (TextView) findViewById(R.id.tv_btn_yi_gz);
		ivLy.setOnClickListener(this);
		ivChat.setOnClickListener(this);
		tvGzMark.setOnClickListener(this);
		tvYiGzMark.setOnClickListener(this);
		findViewById(R.id.llfensi).setOnClickListener(this);
		findViewById(R.id.rlguanzhu).setOnClickListener(this);
		findViewById(R.id.lldetail).setOnClickListener(this);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		// Keeps all four pages alive so switching tabs does not recreate them and refetch.
		pager.setOffscreenPageLimit(TITLES.length);
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		tabs.setViewPager(pager);
		tabs.setIndicatorTxtColor(getResources().getColor(R.color.text_color_pink));
		tabs.setSelectTextColor(0);

		// Drawn first from defaults (empty name, zero counts, not followed) so the header is set
		// before the response arrives.
		drawHeader();
		getdata();
	}

	private class MyPagerAdapter extends FragmentPagerAdapter {

		MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0: {
				DongtaiZuixinFatieFragment f = DongtaiZuixinFatieFragment.newInstance(position);
				f.setUserId(user_id);
				return f;
			}
			case 1: {
				DongtaiZuixinShequPinglunFragment f = DongtaiZuixinShequPinglunFragment.newInstance(position);
				f.setUserId(user_id);
				return f;
			}
			case 2: {
				DongtaiZuixinYueduFragment f = DongtaiZuixinYueduFragment.newInstance(position);
				f.setUserId(user_id);
				return f;
			}
			default: {
				DongtaiZuixinZuopinPinglunFragment f = DongtaiZuixinZuopinPinglunFragment.newInstance(position);
				f.setUserId(user_id);
				return f;
			}
			}
		}
	}

	/**
	 * Three cases: own page hides all actions; not following shows follow and a grey message icon;
	 * following shows unfollow, a white message icon, and chat instead of message when isFriend2
	 * is 1.
	 */
	void drawHeader() {
		tvName.setText(strNickName);
		tvFs.setText(Integer.toString(fandom));
		tvGz.setText(Integer.toString(guanzhu));
		if (isWode) {
			tvGzMark.setVisibility(View.GONE);
			tvYiGzMark.setVisibility(View.GONE);
			ivChat.setVisibility(View.GONE);
			ivLy.setVisibility(View.GONE);
		} else if (isFriend != 1) {
			tvGzMark.setVisibility(View.VISIBLE);
			tvYiGzMark.setVisibility(View.GONE);
			ivChat.setVisibility(View.GONE);
			ivLy.setVisibility(View.VISIBLE);
			ivLy.setImageResource(R.drawable.write_gray);
		} else {
			tvGzMark.setVisibility(View.GONE);
			tvYiGzMark.setVisibility(View.VISIBLE);
			ivChat.setVisibility(isFriend2 == 1 ? View.VISIBLE : View.GONE);
			ivLy.setVisibility(isFriend2 == 1 ? View.GONE : View.VISIBLE);
			ivLy.setImageResource(R.drawable.write_white);
		}
		// The avatar is requested again on every redraw.
		showImageByLoader(strHeadImageUrl, ivTouxiang, optionsUser, 3);
	}

	private void getdata() {
		if (ServerUrl.isNetworkConnected(this)) {
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("userId", myglobal.user.id);
			fields.put("friendId", user_id);
			postMap("http://server.example:8080/mlwh-app/userInfo/getFriendData.do", fields, handler);
		} else {
			shortToast("网络连接不可用");
		}
	}

	/**
	 * type "1" follows and "0" unfollows; the type also picks which handler receives the response,
	 * and each handler hides the waiting view.
	 */
	private void setFriend(String type) {
		if (ServerUrl.isNetworkConnected(mContext)) {
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("userId", myglobal.user.id);
			fields.put("friendId", user_id);
			fields.put("type", type);
			postMap("http://server.example:8080/mlwh-app/userInfo/setUserFriend.do", fields, "1".equals(type) ? addFriendHandler : removeFriendHandler);
			showWaitingView();
		} else {
			shortToast("网络连接不可用");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.llfensi:
		case R.id.rlguanzhu: {
			Intent it = new Intent(this, WodeHaoyouActivity.class);
			// pageId 1 opens the fans list, 0 the following list; counts go along as strings.
			it.putExtra("pageId", v.getId() == R.id.llfensi ? 1 : 0);
			it.putExtra("userId", user_id);
			it.putExtra("guanzhu", Integer.toString(guanzhu));
			it.putExtra("fandom", Integer.toString(fandom));
			startActivity(it);
			break;
		}
		case R.id.tv_btn_gz:
			setFriend("1");
			break;
		case R.id.tv_btn_yi_gz:
			setFriend("0");
			break;
		case R.id.ivChat:
			// Opens the IM kit's chat screen for this user id.
			startActivity(LoginSampleHelper.getInstance().getIMKit().getChattingActivityIntent(user_id, LoginSampleHelper.APP_KEY));
			break;
		case R.id.ivLy:
			// The message icon also shows when not following, so the tap is refused here with a
			// hint.
			if (isFriend != 1) {
				shortToast("关注后方可留言");
			} else {
				Intent it = new Intent(this, WodeSendMsgActivity.class);
				it.putExtra("friendId", user_id);
				startActivity(it);
			}
			break;
		case R.id.lldetail: {
			Intent it = new Intent(this, FriendGeRenZiLiao.class);
			it.putExtra("user_id", user_id);
			it.putExtra("user_name", strNickName);
			it.putExtra("img_url", strHeadImageUrl);
			startActivity(it);
			break;
		}
		}
	}

	/**
	 * Shows no waiting view, so none is hidden; only this handler updates the VIP badge.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				try {
					String resultCode = "" + map.get("resultCode");
					if ("1".equals(resultCode)) {
						JSONObject object = JSON.parseObject(new Gson().toJson(map.get("data")));
						strNickName = object.getString("nickname");
						// A missing nickname is shown as a fixed placeholder.
						if (Utils.isEmpty(strNickName)) {
							strNickName = "呢称";
						}
						strHeadImageUrl = Utils.getStrFromObj(object.getString("headImgUrl"));
						// getIntValue gives 0 for missing counts and flags, which drawHeader
						// treats as not followed.
						fandom = object.getIntValue("fandom");
						guanzhu = object.getIntValue("guanzhu");
						isFriend = object.getIntValue("isFriend");
						isFriend2 = object.getIntValue("isFriend2");
						vip.setVisibility(object.getIntValue("vipType") == 1 ? View.VISIBLE : View.GONE);
						drawHeader();
					} else {
						shortToast("" + map.get("resultMsg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				shortToast("网路不给力!");
				break;
			}
		}
	};

	private Handler addFriendHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			hideWaitingView();
			if (msg.what != 0) {
				shortToast("网路不给力!");
				return;
			}
			HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
			if ("1".equals("" + map.get("resultCode"))) {
				isFriend = 1;
				// Adjusted locally instead of refetching; e.g. 5 fans become 6.
				fandom++;
				drawHeader();
				shortToast("关注成功!");
				// Lets other screens registered for this action update their lists for this
				// userId.
				Intent it = new Intent("com.dalvatra.meiliwenhua.wode.addfriendfromguanzhu");
				it.putExtra("userId", user_id);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);
			} else {
				shortToast("" + map.get("resultMsg"));
			}
		}
	};

	private Handler removeFriendHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			hideWaitingView();
			if (msg.what != 0) {
				shortToast("网路不给力!");
				return;
			}
			HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
			if ("1".equals("" + map.get("resultCode"))) {
				isFriend = 0;
				// Clamped at 0, so a count of 0 stays 0.
				fandom = Math.max(0, fandom - 1);
				drawHeader();
				shortToast("取关成功!");
				Intent it = new Intent("com.dalvatra.meiliwenhua.wode.removefriend");
				it.putExtra("userId", user_id);
				LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);
			} else {
				shortToast("" + map.get("resultMsg"));
			}
		}
	};
}
