package com.dalvatra.meiliwenhua.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.home.BookReplyListActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用户动态：头像、昵称、粉丝/关注数、关注按钮，下面四个标签（帖子、社区评论、阅读、作品评论）分页列出该用户的动态。
 * 书籍的阅读和作品评论可打开书籍详情。
 */
public class WodeDongtaiActivity extends BaseFragmentActivity {

	static final String[] TAB_TITLES = {"帖子", "社区评论", "阅读", "作品评论"};
	static final int[] TAB_IDS = {R.id.tvTab1, R.id.tvTab2, R.id.tvTab3, R.id.tvTab4};

	String userId;
	int isFriend = 0;
	int fandom = 0;

	ImageView ivTouxiang;
	TextView tvName, tvVip, tvFensi, tvGuanzhu, tvFollow;
	PullToRefreshListView lvList;
	ListAdapter adapter;

	int tab = 0;
	int feedSeq = 0;	// 每次刷新加一，旧的回复不再使用
	int pageNum = 1;
	boolean isMore = true;
	ArrayList<JSONObject> arrItems = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_dongtai);

		userId = getIntent().getStringExtra("userId");
		if (userId == null) {
			userId = "";
		}

		((TextView) findViewById(R.id.tvTopTitle)).setText(isSelf() ? "我的动态" : "TA的动态");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		ivTouxiang = (ImageView) findViewById(R.id.touxiang);
		tvName = (TextView) findViewById(R.id.tvName);
		tvVip = (TextView) findViewById(R.id.tvVip);
		tvFensi = (TextView) findViewById(R.id.tvFensi);
		tvGuanzhu = (TextView) findViewById(R.id.tvGuanzhu);
		tvFollow = (TextView) findViewById(R.id.tvFollow);
		tvFollow.setOnClickListener(this);
		tvFollow.setVisibility(isSelf() ? View.GONE : View.VISIBLE);
		for (int i = 0; i < TAB_IDS.length; i++) {
			TextView tv = (TextView) findViewById(TAB_IDS[i]);
			tv.setText(TAB_TITLES[i]);
			tv.setOnClickListener(this);
		}

		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		adapter = new ListAdapter();
		lvList.setAdapter(adapter);
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (getThread_flag()) {
					Utils.postRefreshComplete(lvList);
				} else {
					refreshData();
				}
			}
		});
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount + 3 > totalItemCount && isMore
						&& !getThread_flag()) {
					pageNum++;
					getData();
				}
			}
		});
		lvList.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long l) {
				int i = pos - lvList.getRefreshableView().getHeaderViewsCount();
				if (i >= 0 && i < arrItems.size()) {
					openItem(arrItems.get(i));
				}
			}
		});

		getFriendData();
		setTab(0);
	}

	boolean isSelf() {
		return isLogin() && userId.equals(myglobal.user.id);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tvFollow:
			setFriend();
			break;
		default:
			for (int i = 0; i < TAB_IDS.length; i++) {
				if (v.getId() == TAB_IDS[i] && tab != i) {
					setTab(i);
				}
			}
			break;
		}
	}

	private void setTab(int idx) {
		tab = idx;
		for (int i = 0; i < TAB_IDS.length; i++) {
			findViewById(TAB_IDS[i]).setSelected(i == idx);
		}
		setThread_flag(false);
		refreshData();
	}

	private void refreshData() {
		feedSeq++;
		pageNum = 1;
		isMore = true;
		arrItems.clear();
		adapter.notifyDataSetChanged();
		getData();
	}

	// ---------------------------------------------------------------- header

	private void getFriendData() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("userId", isLogin() ? myglobal.user.id : "0");
			fields.put("friendId", userId);
			postMap("http://server.example:8080/mlwh-app/userInfo/getFriendData.do", fields, friendHandler);
		} else {
			shortToast("网络连接不可用");
		}
	}

	private Handler friendHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						JSONObject data = JSON.parseObject(new Gson().toJson(result.get("data")));
						String nickname = data.getString("nickname");
						tvName.setText(Utils.isEmpty(nickname) ? "呢称" : nickname);
						showImageByLoader(data.getString("headImgUrl"), ivTouxiang, optionsUser, 3);
						tvVip.setVisibility(data.getIntValue("vipType") > 0 ? View.VISIBLE : View.GONE);
						fandom = data.getIntValue("fandom");
						tvGuanzhu.setText("关注 " + data.getIntValue("guanzhu"));
						isFriend = data.getIntValue("isFriend");
						drawFollow();
					} else {
						shortToast("" + result.get("resultMsg"));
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

	private void drawFollow() {
		tvFensi.setText("粉丝 " + fandom);
		tvFollow.setText(isFriend == 1 ? "已关注" : "+ 关注");
		tvFollow.setSelected(isFriend == 1);
	}

	private void setFriend() {
		if (!isLogin()) {
			goLoginPage();
			return;
		}
		if (ServerUrl.isNetworkConnected(mContext)) {
			showWaitingView();
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("userId", myglobal.user.id);
			fields.put("friendId", userId);
			fields.put("type", isFriend == 1 ? "0" : "1");
			postMap("http://server.example:8080/mlwh-app/userInfo/setUserFriend.do", fields, setFriendHandler);
		} else {
			shortToast("网络连接不可用");
		}
	}

	private Handler setFriendHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String status = "" + result.get("resultCode");
				if ("1".equals(status)) {
					Intent it;
					if (isFriend == 1) {
						isFriend = 0;
						fandom = Math.max(0, fandom - 1);
						shortToast("取关成功!");
						it = new Intent("com.dalvatra.meiliwenhua.wode.removefriend");
					} else {
						isFriend = 1;
						fandom++;
						shortToast("关注成功!");
						it = new Intent("com.dalvatra.meiliwenhua.wode.addfriendfromguanzhu");
					}
					drawFollow();
					it.putExtra("userId", userId);
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(it);
				} else {
					shortToast("" + result.get("resultMsg"));
				}
				break;
			default:
				shortToast("网路不给力!");
				break;
			}
		}
	};

	// ---------------------------------------------------------------- feeds

	private String feedUrl() {
		String base = "http://server.example:8080/mlwh-app/userInfo/";
		switch (tab) {
		case 1:
			return base + (isSelf() ? "getMyBbsReplyList.do" : "getUserBbsReplyList.do");
		case 2:
			return base + (isSelf() ? "getMyReadingList.do" : "getUserReadingList.do");
		case 3:
			return base + (isSelf() ? "myCommentListForProd.do" : "userCommentListForProd.do");
		default:
			return base + "getUserBbsTopicList.do";
		}
	}

	private void getData() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			setThread_flag(true);
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("userId", userId);
			fields.put("curPage", Integer.toString(pageNum));
			postMap(feedUrl(), fields, new FeedHandler(feedSeq));
		} else {
			Utils.postRefreshComplete(lvList);
			shortToast("网络连接不可用");
		}
	}

	private class FeedHandler extends Handler {
		private final int seq;

		FeedHandler(int seq) {
			this.seq = seq;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (seq != feedSeq) {
				return;
			}
			setThread_flag(false);
			Utils.postRefreshComplete(lvList);
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						JSONObject data = JSON.parseObject(new Gson().toJson(result.get("data")));
						JSONArray list = data.getJSONArray("list");
						int size = list == null ? 0 : list.size();
						for (int i = 0; i < size; i++) {
							arrItems.add(list.getJSONObject(i));
						}
						isMore = size >= 10;
						adapter.notifyDataSetChanged();
					} else {
						isMore = false;
						shortToast("" + result.get("resultMsg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					isMore = false;
					shortToast("抱歉数据异常");
				}
				break;
			default:
				isMore = false;
				shortToast("网路不给力!");
				break;
			}
		}
	}

	/** 一行的标题、内容、时间，按标签取字段 */
	private String[] rowText(JSONObject item) {
		switch (tab) {
		case 1:
			return new String[]{"评论了：" + Utils.getStrFromObj(item.getString("topicTitle")),
					item.getString("content"), item.getString("pubTime")};
		case 2:
			return new String[]{"阅读了：" + Utils.getStrFromObj(item.getString("name")),
					item.getString("depict"), item.getString("viewAddTime")};
		case 3:
			return new String[]{"评论了：" + Utils.getStrFromObj(item.getString("bookName")),
					item.getString("content"), item.getString("addTime")};
		default:
			return new String[]{item.getString("title"), item.getString("homeContent"), item.getString("pubTime")};
		}
	}

	private void openItem(JSONObject item) {
		String bookId = null;
		if (tab == 2 && !"5".equals(item.getString("prodCatId")) && !"6".equals(item.getString("prodCatId"))) {
			bookId = item.getString("id");
		} else if (tab == 3 && !"5".equals(item.getString("catId"))) {
			bookId = item.getString("prodId");
		}
		if (Utils.isValid(bookId)) {
			Intent it = new Intent(mContext, BookReplyListActivity.class);
			it.putExtra("IDX", bookId);
			startActivity(it);
		}
	}

	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			return arrItems.size();
		}

		@Override
		public Object getItem(int position) {
			return arrItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_wode_dongtai, null);
			}
			String[] text = rowText(arrItems.get(position));
			((TextView) convertView.findViewById(R.id.tvTitle)).setText(Utils.getStrFromObj(text[0]));
			((TextView) convertView.findViewById(R.id.tvContent)).setText(Utils.getStrFromObj(text[1]));
			((TextView) convertView.findViewById(R.id.tvTime)).setText(Utils.getChatDateTime2(text[2]));
			return convertView;
		}
	}
}
