/*
 * Shows one book's detail header above a paged list of its reader comments, and starts reading,
 * paying for, subscribing to, rating and sharing that book. On creation getMainData posts the
 * product request; getMainDataHandler copies the fields into this activity, and setData inflates
 * the header and attaches the adapter. Comment pages come through RefreshData or GetMoreData, then
 * getData, then getDataHandler. The flag read by getThread_flag lets only one paging or like
 * request run at a time. Reading goes through allzhangjieData and allzhangjiehandler, which either
 * shows a payment dialog (then getfufeidata and fufeihandler), downloads an epub for FBReader, or
 * opens ComicsImgListActivity through openBook.
 */
package com.dalvatra.meiliwenhua.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.GridShareActivity;
import com.dalvatra.meiliwenhua.common.MyGlobal;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.BookInfo;
import com.dalvatra.meiliwenhua.data.ChapterInfo;
import com.dalvatra.meiliwenhua.data.ReplyInfo;
import com.dalvatra.meiliwenhua.shangcheng.shangChengInfo;
import com.dalvatra.meiliwenhua.wode.WodeDongtaiActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.geometerplus.android.fbreader.FBReader;
import com.dalvatra.meiliwenhua.util.DownloadUtil;
import org.geometerplus.android.fbreader.meiliwenhua.libraryChapterListDTO;

/**
 * Acts as the click listener for both its own toolbar views and the header views inflated in
 * setData, so onClick dispatches purely on view id.
 */
public class BookReplyListActivity extends BaseActivity implements View.OnClickListener {
	PullToRefreshListView lvList;
	ListView actualListView;

	MyBroadcastReceiver myReceiver;
	/**
	 * One-based page number sent as curPage. GetMoreData raises it before requesting, and each
	 * failure path lowers it again, never below 1.
	 */
	int pageNum = 1;
	/**
	 * Becomes false once a page returns fewer than 10 comments, which stops onScroll from asking
	 * for further pages.
	 */
	boolean isMore = true;
	/**
	 * Created lazily by the first setAdapter call; until then only notifyDataSetChanged calls are
	 * skipped.
	 */
	ListAdapter adapter = null;
	/**
	 * Holds the top-level comments of every page loaded so far. RefreshData clears it, and each
	 * successful page appends to it.
	 */
	ArrayList<ReplyInfo> arrItems = new ArrayList<ReplyInfo>();
	/**
	 * Chapters from the product response, rebuilt on each response. openBook indexes into this
	 * list.
	 */
	ArrayList<ChapterInfo> arrChapter = new ArrayList<ChapterInfo>();
	/**
	 * Row position kept as a decimal string, with "" meaning none. It is written before a reply or
	 * like request and read back when the result arrives.
	 */
	String selPos = ""; // 当前点赞或回复的位置
	String id;
	/**
	 * Set to "0" in onCreate and sent unchanged with every comment-list request.
	 */
	String pid; // 父评论id
	/**
	 * Drives the header's latest-chapter row. When isLastChapter is set, its id is matched against
	 * zhangjieDtos to pick the starting chapter.
	 */
	ChapterInfo lastChapter; // 最新章节
	String contentEpubFile, sort;
	/**
	 * Set only by the latest-chapter row. It is reset by whichever path opens the book, and also
	 * by the unavailable-chapter toast and the dialog's cancel button.
	 */
	boolean isLastChapter = false; // 是否打开最新章节
	// 书籍详情
	String authorName, headImgUrl, name, price, prodTypeName, size, endState, avgMark, commentCount, userMark,
			collectStatus, catId, addTime, authorId, content, depict, wordNumRange, goodsId, goodsPrice;

	TextView tvCollect;
	LinearLayout llSell, llNoSell;
	/**
	 * Chapter list from the newLibraryChapterList response, replaced wholesale on each response
	 * and handed to FBReader with the chosen index.
	 */
	private List<libraryChapterListDTO> zhangjieDtos = new ArrayList<libraryChapterListDTO>();
	/**
	 * Id of the paid chapter shown in the payment dialog, remembered so getfufeidata can send it
	 * after the user confirms.
	 */
	String zhangjieid;
	/**
	 * Receives the product-info response. what 0 carries a result map; any other value is treated
	 * as a network failure.
	 */
	private Handler getMainDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Hidden on every outcome because getMainData showed the waiting view before posting.
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					// Prefixing "" turns a missing resultCode into the text "null", so the check
					// falls through to the error toast instead of throwing.
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						Gson gson = new Gson();
						// The data map is serialised with Gson and reparsed with fastjson, so the
						// nested objects become JSONObject and JSONArray instances with typed
						// getters.
						String js = gson.toJson(result.get("data"));
						JSONObject data = JSON.parseObject(js);

						JSONObject prodInfo = data.getJSONObject("prodInfo");
						// The comment array in this response is not used; comments are loaded
						// separately by getData.
						data.getJSONArray("comment");
						JSONArray chapterList = data.getJSONArray("chapterList");

						lastChapter = new ChapterInfo(data.getJSONObject("lastChapter"));

						addTime = prodInfo.getString("addTime");
						authorId = prodInfo.getString("authorId");
						authorName = prodInfo.getString("authorName");
						content = prodInfo.getString("content");
						depict = prodInfo.getString("depict");
						endState = prodInfo.getString("endState");
						headImgUrl = prodInfo.getString("headImgUrl");
						name = prodInfo.getString("name");
						price = prodInfo.getString("price");
						prodTypeName = prodInfo.getString("prodTypeName");
						wordNumRange = prodInfo.getString("wordNumRange");
						size = prodInfo.getString("size");
						commentCount = prodInfo.getString("commentCount");
						collectStatus = prodInfo.getString("collectStatus");
						avgMark = prodInfo.getString("avgMark");
						catId = prodInfo.getString("catId");

						goodsId = prodInfo.getString("goodsId");
						goodsPrice = prodInfo.getString("goodsPrice");
						userMark = prodInfo.getString("userMark");
						// Cleared before refilling, so a repeated response replaces the chapter
						// list instead of appending duplicates.
						arrChapter.clear();
						for (int i = 0; i < chapterList.size(); i++) {
							arrChapter.add(new ChapterInfo((JSONObject) chapterList.get(i)));
						}
						// Must run after every field above is assigned, because setData reads them
						// all to fill the header.
						setData();

					} else {
						if (mContext != null) {
							String message = "" + result.get("resultMsg");
							shortToast(message);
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
			}
		};
	};
	/**
	 * Request codes passed to ReplyActivity. onActivityResult uses them to tell a new top-level
	 * comment (sent with pid "0") from a reply to the comment at selPos.
	 */
	public static final int GET_PINGLUN_CONT = 421; // 评论
	public static final int GET_REPLY_CONT = 422; // 回复

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_reply_list);
		// Product id from the launching intent. It is sent as id or prodId in every request and
		// used in the share link.
		id = getIntent().getStringExtra("IDX");
		pid = "0";
		// initView also fires the product request, so the header is built once per creation of
		// this activity.
		initView();
		initListViewListener();

		// Listens for reply, login and rating completion on the local broadcast manager; onDestroy
		// unregisters the same receiver.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.replycomplete");
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.logincomplete");
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.pingfencomplete");
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}

	@Override
	protected void onDestroy() {
		// Unregistering before super.onDestroy stops broadcasts from reaching a finished activity.
		if (myReceiver != null) {
			if (myReceiver != null) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
			}
		}
		super.onDestroy();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("书籍详情");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.ivReply).setOnClickListener(this);
		llSell = (LinearLayout) findViewById(R.id.llSell);
		llNoSell = (LinearLayout) findViewById(R.id.llNoSell);
		findViewById(R.id.tvRead).setOnClickListener(this);
		findViewById(R.id.tvRead1).setOnClickListener(this);

		findViewById(R.id.tvBuy).setOnClickListener(this);

		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		// Lets the list keep scrolling during a pull refresh, so onScroll can still fire while a
		// request is in flight; its flag check prevents a second request.
		lvList.setScrollingWhileRefreshingEnabled(true);
		getMainData();
	}

	/**
	 * Inflates a fresh header and adds it with addHeaderView, so each call adds one more header
	 * view to the list.
	 */
	private void setData() {
		View v = getLayoutInflater().inflate(R.layout.layout_book_detail, null);
		// When endState is "1", llOnline is shown and the title gets a 90dp right margin converted
		// to pixels. Any other value hides llOnline and sets the margin to 0.
		if ("1".equals(endState)) {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.findViewById(R.id.tvTitle).getLayoutParams();
			params.rightMargin = Utils.convertDipToPixels(mContext, 90);
			v.findViewById(R.id.tvTitle).setLayoutParams(params);
			v.findViewById(R.id.llOnline).setVisibility(View.VISIBLE);
		} else {
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.findViewById(R.id.tvTitle).getLayoutParams();
			params.rightMargin = 0;
			v.findViewById(R.id.tvTitle).setLayoutParams(params);
			v.findViewById(R.id.llOnline).setVisibility(View.GONE);
		}
		showImageByLoader(headImgUrl, (ImageView) v.findViewById(R.id.ivPhoto), optionsBook, 4);
		((TextView) v.findViewById(R.id.tvTitle)).setText(name);
		((ImageView) v.findViewById(R.id.ivScore)).setImageResource(BookInfo.sores[Math.round(Utils
				.getFloatFromString(avgMark))]);
		((TextView) v.findViewById(R.id.tvScore)).setText(avgMark);
		((TextView) v.findViewById(R.id.tvScoreCount)).setText("(" + commentCount + "人评分)");
		// Kind label is prodTypeName alone, or "type|author" when authorName passes Utils.isValid.
		String tmp = prodTypeName;
		if (Utils.isValid(authorName)) {
			tmp += "|" + authorName;
		}
		((TextView) v.findViewById(R.id.tvKind)).setText(tmp);
		// Codes "0" to "4" map to fixed word-count labels. Any other value leaves tvCharCount with
		// whatever text the layout gives it.
		if ("0".equals(wordNumRange)) {
			((TextView) v.findViewById(R.id.tvCharCount)).setText("30万以下");
		} else if ("1".equals(wordNumRange)) {
			((TextView) v.findViewById(R.id.tvCharCount)).setText("30-50万");
		} else if ("2".equals(wordNumRange)) {
			((TextView) v.findViewById(R.id.tvCharCount)).setText("50-100万");
		} else if ("3".equals(wordNumRange)) {
			((TextView) v.findViewById(R.id.tvCharCount)).setText("100-200万");
		} else if ("4".equals(wordNumRange)) {
			((TextView) v.findViewById(R.id.tvCharCount)).setText("200万以上");
		}
		((TextView) v.findViewById(R.id.tvPrice)).setText(price + "魅豆/千字");
		// Runs after the general price line, so for catId "3" it replaces the
		// per-thousand-characters price with a flat one and hides the word count.
		if ("3".equals(catId)) {
			((TextView) v.findViewById(R.id.tvPrice)).setText(price + "魅豆");
			((TextView) v.findViewById(R.id.tvCharCount)).setVisibility(View.GONE);
		}
		((TextView) v.findViewById(R.id.tvCont)).setText(depict);
		// Kept as a field so schandler can relabel it through setDingye after the subscription
		// status changes.
		tvCollect = (TextView) v.findViewById(R.id.tvCollect);
		setDingye();

		if ("4".equals(catId)) {
			v.findViewById(R.id.tvPrice).setVisibility(View.GONE);
		} else {
			v.findViewById(R.id.tvPrice).setVisibility(View.VISIBLE);
		}

		// The latest-chapter row is shown only when lastChapter has a valid id. Its click listener
		// is attached in both cases, but a hidden row cannot be tapped.
		if (Utils.isValid(lastChapter.id)) {
			((TextView) v.findViewById(R.id.tvLastChapter)).setText(lastChapter.name);
			((TextView) v.findViewById(R.id.tvLastChaptertime)).setText(Utils
					.getUpdateDateTime(lastChapter.updateTime) + "更新");
		} else {
			v.findViewById(R.id.llLastChapter).setVisibility(View.GONE);
		}
		v.findViewById(R.id.llLastChapter).setOnClickListener(this);

		// llSell and llNoSell belong to the activity layout, not the header. Which one shows
		// depends only on whether goodsId is valid, the same check tvBuy repeats.
		if (!Utils.isValid(goodsId)) {
			llNoSell.setVisibility(View.VISIBLE);
			llSell.setVisibility(View.GONE);
		} else {
			llNoSell.setVisibility(View.GONE);
			llSell.setVisibility(View.VISIBLE);
		}

		v.findViewById(R.id.rlShoucang).setOnClickListener(this);
		v.findViewById(R.id.rlPingfen).setOnClickListener(this);
		v.findViewById(R.id.rlChapterList).setOnClickListener(this);
		v.findViewById(R.id.rlDashang).setOnClickListener(this);
		v.findViewById(R.id.rlFenxiang).setOnClickListener(this);

		// Adds the header and then creates or refreshes the adapter. setAdapter also ends any
		// pull-to-refresh animation.
		actualListView.addHeaderView(v);
		setAdapter();
	}

	/**
	 * collectStatus "1" shows the subscribed label in gray; any other value shows the subscribe
	 * label in pink.
	 */
	private void setDingye() {
		if ("1".equals(collectStatus)) {
			tvCollect.setText("已订阅");
			tvCollect.setTextColor(getResources().getColor(R.color.aliwx_text_color_gray));
		} else {
			tvCollect.setText("订阅");
			tvCollect.setTextColor(getResources().getColor(R.color.text_color_pink));
		}
	}

	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull while a request is running only ends the refresh animation, so the pull
				// never queues a second request.
				if (getThread_flag()) {
					Utils.postRefreshComplete(lvList);
				} else {
					RefreshData();
				}
			}
		});
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0) {
					// Prefetches when the last visible row is within 3 of the end. For example,
					// first 5, visible 8 and total 15 gives 5+8+3 = 16 > 15, which triggers a
					// load, unless isMore is false or a request is in flight.
					if (firstVisibleItem + visibleItemCount + 3 > totalItemCount && isMore && !getThread_flag()) {
						GetMoreData();
					}
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads page 1 only when no comments are held, so returning from a child screen keeps the
		// pages already loaded. The first resume after onCreate does the initial load.
		if (arrItems == null || arrItems.size() < 1) {
			arrItems = new ArrayList<ReplyInfo>();
			RefreshData();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlShoucang:
			shouCangData();
			break;
		case R.id.rlChapterList:
			// 需要登录
			if (!isLogin()) {
				goLoginPage();
				return;
			}

			// Checks the chapters from the product response before opening the chapter list
			// screen.
			if (arrChapter.size() < 1) {
				shortToast("抱歉该书暂无目录");
				return;
			}

			Intent it = new Intent(mContext, ChapterListActivity.class);
			it.putExtra("IDX", id);
			it.putExtra("NAME", name);
			startActivity(it);
			break;
		case R.id.rlDashang:
			it = new Intent(mContext, DashangActivity.class);
			it.putExtra("IDX", id);
			it.putExtra("CAT_ID", catId);
			startActivity(it);
			break;
		case R.id.rlPingfen:
			it = new Intent(mContext, SetPingfenActivity.class);
			it.putExtra("authorName", authorName);
			it.putExtra("headImgUrl", headImgUrl);
			it.putExtra("name", name);
			it.putExtra("price", price);
			it.putExtra("prodTypeName", prodTypeName);
			it.putExtra("size", size);
			it.putExtra("endState", endState);
			it.putExtra("avgMark", avgMark);
			it.putExtra("id", id);

			it.putExtra("wordNumRange", wordNumRange);
			it.putExtra("commentCount", commentCount);
			it.putExtra("userMark", userMark);
			startActivity(it);
			break;
		case R.id.rlFenxiang:
			it = new Intent(mContext, GridShareActivity.class);
			it.putExtra("title", getString(R.string.app_name));
			it.putExtra("content", name);
			it.putExtra("content1", depict);
			it.putExtra("imageURL", headImgUrl);
			it.putExtra("imageURL1", headImgUrl);
			// The share link carries only the product id as a query parameter.
			it.putExtra("linkURL", "http://books.example:8080/mlwh-app/share/fenxiang.do?func=book&" + "id=" + id);
			it.putExtra("call_type", GridShareActivity.SHARE_NORMAL);
			startActivity(it);
			break;
		case R.id.llLastChapter:
			// 需要登录
			if (!isLogin()) {
				goLoginPage();
				return;
			}
			// Passes MyGlobal.cache_path to Utils.DeleteRecursive before requesting the chapter
			// list for the latest chapter.
			Utils.DeleteRecursive(new File(MyGlobal.cache_path), true);
			// Tells allzhangjiehandler, handler or openBook to start at lastChapter instead of the
			// first or saved chapter.
			isLastChapter = true;
			allzhangjieData(id, myglobal.user.id);
			break;
		case R.id.tvRead:
		case R.id.tvRead1:
			// 需要登录
			if (!isLogin()) {
				goLoginPage();
				return;
			}
			allzhangjieData(id, myglobal.user.id);
			break;
		case R.id.tvBuy:
			// tvBuy is only visible in llSell, but the goodsId check is repeated here before the
			// product page is opened.
			if (!Utils.isValid(goodsId)) {
				shortToast("无效的产品");
				return;
			}
			it = new Intent(mContext, shangChengInfo.class);
			it.putExtra("id", goodsId);
			startActivity(it);
			break;
		case R.id.ivReply:
			reply();
			break;
		case R.id.ivTopBack:
			finish();
			break;
		}
	}

	// 评论
	private void reply() {
		// A new top-level comment needs login. The text returns through onActivityResult under
		// GET_PINGLUN_CONT.
		if (!isLogin()) {
			goLoginPage();
		} else {
			Intent it = new Intent(mContext, ReplyActivity.class);
			startActivityForResult(it, GET_PINGLUN_CONT);
		}
	}

	private void getMainData() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				showWaitingView();
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("id", id);
				// Anonymous users are sent as userId "0", so the product info can still load
				// before login.
				fields.put("userId", isLogin() ? myglobal.user.id : "0");
				postMap("http://books.example:8080/mlwh-app/library/productInfo.do", fields, getMainDataHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
		}
	}

	private void RefreshData() {
		// Skips when a request is running. Otherwise it resets to page 1 and clears the list, and
		// notifies the adapter so old rows disappear before the response arrives.
		if (!getThread_flag()) {
			setThread_flag(true);
			pageNum = 1;
			arrItems.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			getData();
		}
	}

	private void GetMoreData() {
		// The page number is raised before the request; getData or getDataHandler lowers it again
		// if the page fails.
		if (!getThread_flag()) {
			setThread_flag(true);
			pageNum++;
			getData();
		}
	}

	private void setAdapter() {
		// Ends the pull-to-refresh animation on every call, including redraws caused by like
		// toggles and expand/collapse clicks.
		if (adapter == null) {
			adapter = new ListAdapter();
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		Utils.postRefreshComplete(lvList);
	}

	private void getData() {
		// With no network no handler will run, so this branch rolls back the page number and
		// clears the in-flight flag itself.
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("id", id);
				fields.put("userId", isLogin() ? myglobal.user.id : "0");
				fields.put("curPage", "" + pageNum);
				fields.put("pid", pid);
				postMap("http://books.example:8080/mlwh-app/library/commentList.do", fields, getDataHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
			if (pageNum > 1) {
				pageNum--;
			}
			setThread_flag(false);
		}
	}

	private Handler getDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Cleared first, so every outcome, including exceptions caught below, frees the flag
			// for the next request.
			setThread_flag(false);
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						Gson gson = new Gson();
						String js = gson.toJson(result.get("data"));
						JSONObject data = JSON.parseObject(js);
						JSONArray commentList = data.getJSONArray("comment");
						// Appends in server order. Because RefreshData already cleared the list,
						// page 1 starts empty.
						for (int i = 0; i < commentList.size(); i++) {
							ReplyInfo tmp = new ReplyInfo((JSONObject) commentList.get(i));
							arrItems.add(tmp);
						}

						// A full page of 10 keeps paging on. If the last page is exactly 10 long,
						// one more request returns 0 comments and only then sets isMore to false.
						if (commentList.size() < 10) {
							isMore = false;
						} else {
							isMore = true;
						}
						setAdapter();
					} else {
						// Rolls back the failed page so the next scroll asks for the same page
						// again.
						if (pageNum > 1) {
							pageNum--;
						}
						if (mContext != null) {
							String message = "" + result.get("resultMsg");
							shortToast(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (pageNum > 1) {
						pageNum--;
					}
					shortToast("抱歉数据异常");
				}
				break;
			default:
				if (pageNum > 1) {
					pageNum--;
				}
				if (mContext != null) {
					shortToast("网路不给力!");
				}
			}
		};
	};

	/**
	 * Caches the child views of one recycled comment row, stored as the row's tag.
	 */
	class ViewHolder {
		ImageView ivPhoto;
		TextView tvName;
		TextView tvTime;
		TextView tvContent;
		LinearLayout llPinglun;
		LinearLayout llZan;
		TextView tvZan;
		ImageView ivZan;
		LinearLayout llReply;
		TextView tvReply;

		LinearLayout llReplyList;
		TextView tvIsReply;
	}

	/**
	 * Renders arrItems only. The header added in setData is managed by the ListView itself.
	 */
	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public ListAdapter() {
			mInflater = (LayoutInflater) BookReplyListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arrItems.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when there is no recycled view; otherwise the holder comes back
			// from the row's tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_reply_item, null);
				holder = new ViewHolder();
				holder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				holder.llPinglun = (LinearLayout) convertView.findViewById(R.id.llPinglun);
				holder.llZan = (LinearLayout) convertView.findViewById(R.id.llZan);
				holder.tvZan = (TextView) convertView.findViewById(R.id.tvZan);
				holder.ivZan = (ImageView) convertView.findViewById(R.id.ivZan);
				holder.llReply = (LinearLayout) convertView.findViewById(R.id.llReply);
				holder.tvReply = (TextView) convertView.findViewById(R.id.tvReply);
				holder.llReplyList = (LinearLayout) convertView.findViewById(R.id.llReplyList);
				holder.tvIsReply = (TextView) convertView.findViewById(R.id.tvIsReply);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ReplyInfo info = arrItems.get(position);
			showImageByLoader(info.headImgUrl, holder.ivPhoto, optionsUser, 3);
			holder.tvName.setText(info.userName);
			holder.tvTime.setText(Utils.getChatDateTime(info.addTime));
			holder.tvContent.setText(info.content);
			holder.tvZan.setText(info.goodNum);
			holder.tvReply.setText(info.replayCount);

			// The clicked view carries the author's userId as its tag, so the listener reads it
			// from the view instead of from a captured position.
			holder.ivPhoto.setTag(arrItems.get(position).userId);
			holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 需要登录
					if (!isLogin()) {
						goLoginPage();
					} else {
						Intent it = new Intent(mContext, WodeDongtaiActivity.class);
						it.putExtra("userId", v.getTag().toString());
						startActivity(it);
					}
				}
			});

			// genduo "1" marks an expanded row, which shows the nested replies and a collapse
			// label. Any other value hides them and shows the "more" label.
			if ("1".equals(info.genduo)) {
				holder.llReplyList.setVisibility(View.VISIBLE);
				holder.tvIsReply.setText("收起评论");
			} else {
				holder.llReplyList.setVisibility(View.GONE);
				holder.tvIsReply.setText("更多评论");
			}

			// Positions are stored as strings in tags and parsed back with Utils.getIntFromString
			// in each listener.
			holder.llPinglun.setTag("" + position);
			// The expand toggle appears only when the comment has nested replies.
			if (info.rereplyList.size() < 1) {
				holder.llPinglun.setVisibility(View.GONE);
			} else {
				holder.llPinglun.setVisibility(View.VISIBLE);
			}
			holder.llPinglun.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selPos = v.getTag().toString();
					// Flips genduo on the item itself, so the expanded state survives redraws and
					// recycling until the list is refreshed.
					if ("1".equals(arrItems.get(Utils.getIntFromString(selPos)).genduo)) {
						arrItems.get(Utils.getIntFromString(selPos)).genduo = "0";
					} else {
						arrItems.get(Utils.getIntFromString(selPos)).genduo = "1";
					}
					setAdapter();
				}
			});

			holder.llZan.setTag("" + position);
			// The heart icon's selected state mirrors isZan, which setReplyZanHandler flips after
			// a successful toggle.
			holder.ivZan.setSelected("1".equals(info.isZan));
			holder.llZan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setReplyZan(v.getTag().toString());
				}
			});
			holder.llReply.setTag("" + position);
			holder.llReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 需要登录
					if (!isLogin()) {
						goLoginPage();
					} else {
						// Recorded before launching ReplyActivity so onActivityResult knows which
						// comment the reply belongs to.
						selPos = v.getTag().toString();
						Intent it = new Intent(mContext, ReplyActivity.class);
						startActivityForResult(it, GET_REPLY_CONT);
					}
				}
			});

			// A recycled row still holds the previous item's nested reply views, so they are
			// removed before this item's replies are added.
			holder.llReplyList.removeAllViews();
			for (int i = 0; i < info.rereplyList.size(); i++) {
				// Nested reply views are inflated anew on every getView call; they are not
				// recycled.
				View v = mInflater.inflate(R.layout.layout_rereply_item, null);
				ReplyInfo reInfo = info.rereplyList.get(i);
				showImageByLoader(reInfo.headImgUrl, (ImageView) v.findViewById(R.id.ivPhoto), optionsUser, 3);
				((TextView) v.findViewById(R.id.tvName)).setText(reInfo.userName);
				((TextView) v.findViewById(R.id.tvTime)).setText(Utils.getChatDateTime(reInfo.addTime));
				((TextView) v.findViewById(R.id.tvContent)).setText(reInfo.content);
				v.findViewById(R.id.ivPhoto).setTag(info.rereplyList.get(i).userId);
				v.findViewById(R.id.ivPhoto).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 需要登录
						if (!isLogin()) {
							goLoginPage();
						} else {
							Intent it = new Intent(mContext, WodeDongtaiActivity.class);
							it.putExtra("userId", v.getTag().toString());
							startActivity(it);
						}
					}
				});
				holder.llReplyList.addView(v);
			}

			return convertView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled, and super.onActivityResult is called only in that
		// branch.
		if (resultCode == RESULT_OK) {
			if (requestCode == GET_PINGLUN_CONT) {
				String replyCont = data.getStringExtra("RESULT_TEXT");
				// A top-level comment is posted with pid "0".
				setReply(id, replyCont, "0");
			} else if (requestCode == GET_REPLY_CONT) {
				// A reply is posted only when selPos is set. Its parent is the comment id at that
				// position, and selPos is cleared afterwards so a later result cannot reuse it.
				if (Utils.isValid(selPos)) {
					String replyCont = data.getStringExtra("RESULT_TEXT");
					setReply(id, replyCont, arrItems.get(Utils.getIntFromString(selPos)).id);
					selPos = "";
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// userId (integer): 用户标识 ,
	// prodId (integer): 产品标识 ,
	// content (string): 内容 ,
	// pid (integer): 父评论标识
	private void setReply(String proId, String strCont, String pid) {
		// Uses the logged-in user's id; every caller reaches this only after an isLogin check.
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				showWaitingView();
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("prodId", proId);
				fields.put("userId", myglobal.user.id);
				fields.put("pid", pid);
				fields.put("content", strCont);
				postMap("http://books.example:8080/mlwh-app/library/prodComment.do", fields, setReplyHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
		}
	}

	/**
	 * On success reloads page 1 and broadcasts replycomplete. This activity's own receiver gets
	 * that intent too, but without PARENT_INFO it returns early.
	 */
	private Handler setReplyHandler = new Handler() {
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						RefreshData();
						Intent theIntent = new Intent("com.dalvatra.meiliwenhua.replycomplete");
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
					} else {
						if (mContext != null) {
							String message = "" + result.get("resultMsg");
							shortToast(message);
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
			}
		};
	};

	// userId (integer): 用户Id ,
	// commentId (integer): 评论Id ,
	// mark (string): 赞标记 0-取消、1-赞 ,
	private void setReplyZan(String pos) {
		// Shares the in-flight flag with paging, so a like tap is ignored while a page loads, and
		// paging waits while a like is pending.
		if (!isLogin()) {
			goLoginPage();
			return;
		}

		if (getThread_flag()) {
			return;
		}
		setThread_flag(true);
		selPos = pos;
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				showWaitingView();
				HashMap<String, String> fields = new HashMap<String, String>();
				// The comment id is resolved from the position at request time; the handler later
				// resolves the same selPos again.
				fields.put("commentId", arrItems.get(Utils.getIntFromString(pos)).id);
				fields.put("userId", myglobal.user.id);
				// Sends the opposite of the current state: "0" to remove a like that is set, "1"
				// to add one otherwise.
				fields.put("mark", "1".equals(arrItems.get(Utils.getIntFromString(pos)).isZan) ? "0" : "1");
				postMap("http://books.example:8080/mlwh-app/library/praiseToComment.do", fields, setReplyZanHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
			// With no network no handler runs, so selPos and the flag are reset here.
			selPos = "";
			setThread_flag(false);
		}
	}

	private Handler setReplyZanHandler = new Handler() {
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						Gson gson = new Gson();
						String js = gson.toJson(result.get("data"));
						JSONObject data = JSON.parseObject(js);
						// 更新点赞
						arrItems.get(Utils.getIntFromString(selPos)).isZan = "1".equals(arrItems.get(Utils
								.getIntFromString(selPos)).isZan) ? "0" : "1";
						// isZan is flipped locally, while the count is taken from praiseCount in
						// the response rather than computed.
						arrItems.get(Utils.getIntFromString(selPos)).goodNum = data.getString("praiseCount");
						setAdapter();
						shortToast("操作成功！");
					} else {
						if (mContext != null) {
							String message = "" + result.get("resultMsg");
							shortToast(message);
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
			}
			// Runs after every outcome, so the flag and selPos never stay set after a response.
			selPos = "";
			setThread_flag(false);
		};
	};

	// userId (integer): 用户Id ,
	// prodId (integer): 产品Id ,
	private void shouCangData() {
		// 需要登录
		if (!isLogin()) {
			goLoginPage();
			return;
		}
		// When collectStatus is "1" the request goes to the delete endpoint, otherwise to the
		// collect endpoint; both answer to schandler.
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				showWaitingView();
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("prodId", id);
				fields.put("userId", myglobal.user.id);
				if ("1".equals(collectStatus)) {
					postMap("http://books.example:8080/mlwh-app/library/deleteCollectProd.do", fields, schandler);
				} else {
					postMap("http://books.example:8080/mlwh-app/library/collectProd.do", fields, schandler);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
		}
	}

	private Handler schandler = new Handler() {
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						// Status flips only on success, based on the value it had when the
						// response arrived, and setDingye then redraws the label.
						if ("1".equals(collectStatus)) {
							shortToast("订阅取消成功");
							collectStatus = "0";
						} else {
							shortToast("订阅成功");
							collectStatus = "1";
						}
						setDingye();
					} else {
						if (mContext != null) {
							String message = "" + result.get("resultMsg");
							shortToast(message);
						}
					}
				} catch (Exception e) {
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

	/**
	 * Logincomplete reloads comments from page 1. Replycomplete replaces the first comment whose
	 * id matches PARENT_INFO. Pingfencomplete stores the new userMark, which the next rating
	 * screen launch receives.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 更新列表中某条记录
			if (intent != null) {
				if (intent.getAction() != null) {
					if (intent.getAction().equals("com.dalvatra.meiliwenhua.logincomplete")) {
						RefreshData();
					} else if (intent.getAction().equals("com.dalvatra.meiliwenhua.replycomplete")) {
						ReplyInfo tmp = (ReplyInfo) intent.getSerializableExtra("PARENT_INFO");
						// Intents without PARENT_INFO, such as the one setReplyHandler sends, end
						// here without changes.
						if (tmp == null) return;
						for (int i = 0; i < arrItems.size(); i++) {
							if (arrItems.get(i).id.equals(tmp.id)) {
								arrItems.set(i, tmp);
								setAdapter();
								return;
							}
						}
					} else if (intent.getAction().equals("com.dalvatra.meiliwenhua.pingfencomplete")) {
						userMark = intent.getStringExtra("userMark");
					}
				}
			}
		}
	}

	// 所有章节
	private Handler allzhangjiehandler = new Handler() {
		// Picks a starting chapter and opens it. When the book's directory does not exist it
		// checks availability and fee first; when it does exist it resumes from the position saved
		// in sort.txt.
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						Gson gson = new Gson();
						String js = gson.toJson(result.get("data"));

						zhangjieDtos = gson.fromJson(js, new TypeToken<List<libraryChapterListDTO>>() {
						}.getType());
						if (zhangjieDtos.size() > 0) {
							int posstion = 0;
							// Whether this directory, named after the book under external storage,
							// exists decides between the first-open path and the resume path
							// below.
							String dirName2 = Environment.getExternalStorageDirectory() + "/meiliwenhua/" + name;
							File f2 = new File(dirName2);
							if (!f2.exists()) {
								// Starts at index 0 unless isLastChapter is set and a DTO id
								// equals lastChapter.id; with no match the index stays 0.
								if (isLastChapter) {
									for (int i = 0; i < zhangjieDtos.size(); i++) {
										if (lastChapter.id.equals(zhangjieDtos.get(i).getId())) {
											posstion = i;
											break;
										}
									}
								}
								// A chapter with state "1" is not opened; the toast is shown and
								// isLastChapter is reset so a later tap starts normally.
								if ("1".equals(zhangjieDtos.get(posstion).getState())) {
									isLastChapter = false;
									shortToast("抱歉书籍暂未上传,请等待");
								} else if ("1".equals(zhangjieDtos.get(posstion).getFeeState())) {
									// 弹出付费弹出框
									zhangjieid = zhangjieDtos.get(posstion).getId();
									contentEpubFile = zhangjieDtos.get(posstion).getContentEpubFile();
									sort = zhangjieDtos.get(posstion).getSort();

									final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
									dlg.show();
									Window window = dlg.getWindow();
									window.setContentView(R.layout.alertdialoginfo);
									WindowManager.LayoutParams p = window.getAttributes();
									// The dialog is sized from screen fractions: on a 1080x1920
									// screen it is 864 pixels wide and 576 tall.
									p.height = (int) (myglobal.SCR_HEIGHT * 0.3);
									p.width = (int) (myglobal.SCR_WIDTH * 0.8);
									window.setAttributes(p);
									TextView info = (TextView) window.findViewById(R.id.info);
									info.setText("当前章节需要扣费" + zhangjieDtos.get(posstion).getNeedScore() + "魅豆");
									TextView ok = (TextView) window.findViewById(R.id.ok);
									ok.setText("确认");
									ok.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {

											// Confirming sends the payment request, which opens or
											// downloads the chapter through fufeihandler on
											// success.
											getfufeidata();
											dlg.cancel();
										}
									});
									TextView cancel = (TextView) window.findViewById(R.id.cancel);
									cancel.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											isLastChapter = false;
											dlg.cancel();
										}
									});

								} else {
									// For a free chapter, catId "3" goes to the image reader
									// through openBook. Otherwise the epub is downloaded and
									// handler receives what 10 with the saved path.
									if ("3".equals(catId)) {
										openBook(posstion);
									} else {
										DownloadUtil.sava(zhangjieDtos.get(posstion).getContentEpubFile(), name,
												zhangjieDtos.get(posstion).getSort(), handler);
									}
								}
							} else {
								// Resume path: reads the whole of sort.txt and parses it as an
								// integer. Any read failure, or text that Integer.valueOf rejects,
								// leaves the index at 0.
								FileInputStream in = null;
								try {
									File file = new File(dirName2, "sort.txt");
									in = new FileInputStream(file);
									// 获取文件长度
									int lenght = in.available();
									byte[] bs = new byte[lenght];
									// 将文件中的数据读到字节数组中
									in.read(bs);
									String pos = EncodingUtils.getString(bs, "UTF-8");
									if (pos != null) {
										posstion = Integer.valueOf(pos);
									}
									in.close();
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									if (in != null) {
										try {
											in.close();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
								// Lowers the stored value by one to get the index, so a saved "5"
								// opens index 4 and a saved "0" stays at 0.
								if (posstion != 0) {
									posstion--;
								}
								// A latest-chapter request overrides the saved position when
								// lastChapter.id is found.
								if (isLastChapter) {
									for (int i = 0; i < zhangjieDtos.size(); i++) {
										if (lastChapter.id.equals(zhangjieDtos.get(i).getId())) {
											posstion = i;
											break;
										}
									}
								}
								isLastChapter = false;
								hideWaitingView();
								// This path opens the local file dir/sort.epub of the chosen
								// chapter directly, with no state or fee check and no download.
								if ("3".equals(catId)) {
									openBook(posstion);
								} else {
									FBReader.openBook(mContext,
											Environment.getExternalStorageDirectory() + "/meiliwenhua/" + name + "/"
													+ zhangjieDtos.get(posstion).getSort() + ".epub", -2, id,
											name, myglobal.user.id, zhangjieDtos, posstion);
								}

							}
						} else {

							shortToast("抱歉暂无可读章节");
						}

					} else {
						if (mContext != null) {
							String message = "" + result.get("resultMsg");
							shortToast(message);
						}
					}
				} catch (Exception e) {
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

	private void allzhangjieData(String id, String userId) {
		// Shows the waiting view; allzhangjiehandler hides it on every outcome.
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				showWaitingView();
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("id", id);
				fields.put("userId", userId);
				postMap("http://books.example:8080/mlwh-app/library/newLibraryChapterList.do", fields, allzhangjiehandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
		}
	}

	private Handler handler = new Handler() {
		// Message what 10 signals a finished download, with the local file path in obj. The start
		// index is 0, or the lastChapter match when isLastChapter is set.
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 10: // 下载完成
				String paths = (String) msg.obj;
				int posstion = 0;
				if (isLastChapter) {
					for (int i = 0; i < zhangjieDtos.size(); i++) {
						if (lastChapter.id.equals(zhangjieDtos.get(i).getId())) {
							posstion = i;
							break;
						}
					}
				}
				isLastChapter = false;
				FBReader.openBook(mContext, paths, -2, id, name, myglobal.user.id,
						zhangjieDtos, posstion);
				break;
			default:
				if (mContext != null) {
					shortToast("网路不给力!");
				}
			}
		};
	};

	private Handler fufeihandler = new Handler() {
		// Payment response. On success catId "3" opens the image reader at index 0, otherwise it
		// downloads the chapter saved when the dialog was shown and reports to handler.
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						shortToast("付费成功");
						// Sets needScore to "0" on the first DTO of the list after the payment
						// succeeds.
						zhangjieDtos.get(0).setNeedScore("0");
						if ("3".equals(catId)) {
							openBook(0);
						} else {
							DownloadUtil.sava(contentEpubFile, name, sort, handler);
						}

					} else {
						if (mContext != null) {
							String message = "" + result.get("resultMsg");
							shortToast(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			case 10: // 下载完成
				String paths = (String) msg.obj;
				int posstion = 0;
				if (isLastChapter) {
					for (int i = 0; i < zhangjieDtos.size(); i++) {
						if (lastChapter.id.equals(zhangjieDtos.get(i).getId())) {
							posstion = i;
							break;
						}
					}
				}
				isLastChapter = false;
				FBReader.openBook(mContext, paths, -2, id, name, myglobal.user.id,
						zhangjieDtos, posstion);

				break;
			default:
				if (mContext != null) {
					shortToast("网路不给力!");
				}
			}
		};
	};

	// 缴费
	private void getfufeidata() {
		// Sends zhangjieid, which was saved when the payment dialog was built.
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				showWaitingView();
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("id", zhangjieid);
				fields.put("userId", myglobal.user.id);
				postMap("http://books.example:8080/mlwh-app/library/newPayRead.do", fields, fufeihandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
		}
	}

	private void openBook(int pos) {
		// An index outside arrChapter is ignored without feedback; an empty arrChapter rejects
		// every index.
		if (pos < 0 || pos > arrChapter.size() - 1) {
			return;
		}

		// A latest-chapter request always opens the last entry of arrChapter, whatever index was
		// passed, and clears the flag.
		if (isLastChapter) {
			pos = arrChapter.size() - 1;
			isLastChapter = false;
		}

		Intent it = new Intent(mContext, ComicsImgListActivity.class);
		it.putExtra("CIDX", arrChapter.get(pos).id); // 章节ID
		it.putExtra("CPOS", pos); // 当前默认选中位置
		it.putExtra("IDX", id); // BOOK_ID
		it.putExtra("TITLE", name); // 小说标题
		// The chapter's contentImage is passed as the image list for ComicsImgListActivity to
		// show.
		it.putExtra("IMAGE_ARR", arrChapter.get(pos).contentImage); // 图片列表
		startActivity(it);
	}
}
