/*
 * Loads one content item by its id from the server and renders it: title, kind, time, HTML body in
 * a WebView, the zan count and state, the dingyue (subscription) state and a list of comments with
 * nested replies. Each user action posts a form through postMap, and each has its own Handler. On
 * a success code, the handler updates the activity's fields and then re-renders through setData,
 * setZan or setDingyeView. The index of the comment row being acted on is kept in selPos between
 * the click and the asynchronous result. A LocalBroadcastManager receiver reloads the page when
 * login or reply completion is announced.
 */
package com.dalvatra.meiliwenhua.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.GridShareActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.ReplyInfo;
import com.dalvatra.meiliwenhua.ui.ScrollViewExt;
import com.dalvatra.meiliwenhua.wode.WodeDongtaiActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Every view on the page is filled from fields set by getDataHandler, so any refresh goes through
 * getData and then setData.
 */
public class NewsDetailActivity extends BaseActivity {
	WebView wvContent;
	MyBroadcastReceiver myReceiver;

	ScrollViewExt svMain;

	String id;
	String kind;
	TextView tvTitle, tvKind, tvTime;
	TextView tvDingyue;

	String content;
	String addTime;
	String name;
	String headImgUrl;
	String prodTypeId;
	String collectStatus;
	boolean isZan = false;
	/**
	 * These starting numbers are overwritten by the detail response before setData first runs.
	 */
	int zanCount = 99, replyCount = 320;

	LinearLayout llReplyList;
	TextView tvReplyCount;
	ImageView ivZan;
	TextView tvZan;
	TextView tvMore;

	/**
	 * Holds the top-level comments in server order; a row's position here, as a string, is the tag
	 * on that row's views and the value stored in selPos.
	 */
	ArrayList<ReplyInfo> arrReply = new ArrayList<ReplyInfo>();

	/**
	 * The request code tells onActivityResult whether the composed text is a top-level comment
	 * (GET_PINGLUN_CONT) or a reply to the row in selPos (GET_REPLY_CONT).
	 */
	public static final int GET_PINGLUN_CONT = 421;
	public static final int GET_REPLY_CONT = 422;
	/**
	 * Empty means no row is selected; otherwise it holds a decimal row index such as "2".
	 */
	String selPos = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);

		// IDX is the item id sent to every endpoint; KIND is shown until the response supplies
		// prodTypeName.
		id = getIntent().getStringExtra("IDX");
		kind = getIntent().getStringExtra("KIND");
		if (!Utils.isValid(id)) {
			finish();
		}
		initView();

		// After a login the user-specific flags (isZan, collectStatus, per-comment isZan) change,
		// and after a reply the comment list changes, so both actions trigger a full reload.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.logincomplete");
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.replycomplete");
		myReceiver = new MyBroadcastReceiver();
		// 注册广播
		LocalBroadcastManager.getInstance(mContext).registerReceiver(
				myReceiver, myIntentFilter);
	}

	@Override
	protected void onDestroy() {
		// Unregisters from the same LocalBroadcastManager that onCreate registered with, so the
		// receiver does not outlive the activity.
		if (myReceiver != null) {
			if (myReceiver != null) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(
						myReceiver);
			}
		}
		super.onDestroy();
	}

	private void initView() {
		findViewById(R.id.tvTopTitle).setVisibility(View.GONE);

		((ImageView) findViewById(R.id.ivTopRight))
				.setImageResource(R.drawable.share_mark);
		findViewById(R.id.ivTopRight).setOnClickListener(this);
		findViewById(R.id.ivTopRight).setVisibility(View.VISIBLE);
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		svMain = (ScrollViewExt) findViewById(R.id.svMain);
		// Kept invisible until setData has filled the views, so an empty layout is never shown.
		svMain.setVisibility(View.INVISIBLE);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvKind = (TextView) findViewById(R.id.tvKind);
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvDingyue = (TextView) findViewById(R.id.tvDingyue);
		tvDingyue.setOnClickListener(this);

		wvContent = (WebView) findViewById(R.id.wvContent);

		findViewById(R.id.llZan).setOnClickListener(this);
		ivZan = (ImageView) findViewById(R.id.ivZan);
		tvZan = (TextView) findViewById(R.id.tvZan);

		llReplyList = (LinearLayout) findViewById(R.id.llReplyList);
		tvMore = (TextView) findViewById(R.id.tvMore);
		tvMore.setOnClickListener(this);
		tvReplyCount = (TextView) findViewById(R.id.tvReplyCount);

		findViewById(R.id.llReply).setOnClickListener(this);
		findViewById(R.id.tvReply).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// content is assigned only by a successful load, so each resume retries until one load
		// succeeds and does not refetch afterwards; later refreshes come from the reply handler or
		// the broadcasts.
		if (Utils.isEmpty(content)) {
			getData();
		}
	}

	private void getData() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("id", id);
				// A logged-out user is sent as userId "0".
				fields.put("userId", isLogin() ? myglobal.user.id : "0");
				postMap("http://app.example:8080/mlwh-app/library/quwenInfo.do", fields, getDataHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (mContext != null)
			shortToast("网络连接不可用");
	}

	/**
	 * Rebuilds every comment row and its listeners from arrReply on each call, so row state must
	 * live in the ReplyInfo objects rather than in the views.
	 */
	private void setData() {
		tvTitle.setText(name);
		tvKind.setText(kind);
		tvTime.setText(addTime);
		// An empty base URL and history URL are passed, so the HTML body is rendered with no base
		// address.
		wvContent.loadDataWithBaseURL("", content, "text/html", "utf8", "");

		setZan();
		setDingyeView();

		// Old rows are removed first so that repeated calls replace the list rather than append to
		// it.
		llReplyList.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < arrReply.size(); i++) {
			ReplyInfo info = arrReply.get(i);
			View vi = inflater.inflate(R.layout.layout_reply_item, null);
			// 头像
			showImageByLoader(info.headImgUrl,
					(ImageView) vi.findViewById(R.id.ivPhoto), optionsUser, 3);
			((TextView) vi.findViewById(R.id.tvName)).setText(info.userName);
			((TextView) vi.findViewById(R.id.tvTime))
					.setText(Utils.getChatDateTime(info.addTime));
			((TextView) vi.findViewById(R.id.tvContent)).setText(info.content);
			((TextView) vi.findViewById(R.id.tvZan)).setText(info.goodNum);
			((TextView) vi.findViewById(R.id.tvReply))
					.setText(info.replayCount);

			// The author id is stored on the photo view and read back when it is clicked, because
			// the listener is shared in shape for every row.
			vi.findViewById(R.id.ivPhoto).setTag(arrReply.get(i).userId);
			vi.findViewById(R.id.ivPhoto).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!isLogin()) {
								goLoginPage();
							} else {
								Intent it = new Intent(mContext,
										WodeDongtaiActivity.class);
								it.putExtra("userId", v.getTag().toString());
								startActivity(it);
							}
						}
					});

			// genduo "1" means this row's nested replies are expanded; the flag is stored on the
			// ReplyInfo so it survives the rebuild triggered by the toggle.
			if ("1".equals(info.genduo)) {
				((LinearLayout) vi.findViewById(R.id.llReplyList))
						.setVisibility(View.VISIBLE);
				((TextView) vi.findViewById(R.id.tvIsReply))
						.setText("收起评论");
			} else {
				((LinearLayout) vi.findViewById(R.id.llReplyList))
						.setVisibility(View.GONE);
				((TextView) vi.findViewById(R.id.tvIsReply))
						.setText("更多评论");
			}

			vi.findViewById(R.id.llPinglun).setTag(i + "");
			// The expand/collapse control is hidden when a comment has no nested replies.
			if (info.rereplyList.size() < 1) {
				vi.findViewById(R.id.llPinglun).setVisibility(View.GONE);
			}
			vi.findViewById(R.id.llPinglun).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Flips the row's genduo and redraws; for example, tag "2" with
							// arrReply[2].genduo "1" becomes "0", and that row's nested list is
							// hidden.
							selPos = v.getTag().toString();
							if ("1".equals(arrReply.get(
									Utils.getIntFromString(selPos)).genduo)) {
								arrReply.get(Utils.getIntFromString(selPos)).genduo = "0";
							} else {
								arrReply.get(Utils.getIntFromString(selPos)).genduo = "1";
							}
							setData();
						}
					});

			vi.findViewById(R.id.llZan).setTag(i + "");
			// The row's zan icon is selected when that comment's isZan is "1".
			vi.findViewById(R.id.ivZan).setSelected("1".equals(info.isZan));
			vi.findViewById(R.id.llZan).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							setReplyZan(v.getTag().toString());
						}
					});

			vi.findViewById(R.id.llReply).setTag(i + "");
			vi.findViewById(R.id.llReply).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!isLogin()) {
								goLoginPage();
							} else {
								// selPos must be set before the composer opens, because
								// onActivityResult uses it to find the parent comment's id.
								selPos = v.getTag().toString();
								Intent it = new Intent(mContext,
										ReplyActivity.class);
								startActivityForResult(it, GET_REPLY_CONT);
							}
						}
					});

			((LinearLayout) vi.findViewById(R.id.llReplyList)).removeAllViews();
			// Nested replies go into the llReplyList found under this row's view, not into the
			// page-level llReplyList.
			for (int j = 0; j < info.rereplyList.size(); j++) {
				View v = inflater.inflate(R.layout.layout_rereply_item, null);
				ReplyInfo reInfo = info.rereplyList.get(j);
				showImageByLoader(reInfo.headImgUrl,
						(ImageView) v.findViewById(R.id.ivPhoto), optionsUser,
						3);

				((TextView) v.findViewById(R.id.tvName))
						.setText(reInfo.userName);
				((TextView) v.findViewById(R.id.tvTime))
						.setText(Utils.getChatDateTime(reInfo.addTime));
				((TextView) v.findViewById(R.id.tvContent))
						.setText(reInfo.content);
				v.findViewById(R.id.ivPhoto).setTag(
						info.rereplyList.get(j).userId);
				v.findViewById(R.id.ivPhoto).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!isLogin()) {
									goLoginPage();
								} else {
									Intent it = new Intent(mContext,
											WodeDongtaiActivity.class);
									it.putExtra("userId", v.getTag().toString());
									startActivity(it);
								}
							}
						});
				((LinearLayout) vi.findViewById(R.id.llReplyList)).addView(v);
			}
			llReplyList.addView(vi);
		}
		if (arrReply.size() > 0) {
			tvMore.setVisibility(View.GONE);
		} else {
			tvMore.setVisibility(View.GONE);
		}
		// Shows the server's commentCount, which can differ from the number of rows in arrReply.
		tvReplyCount.setText(replyCount + "");

		svMain.setVisibility(View.VISIBLE);
	}

	/**
	 * Receives the detail response: what 0 carries a result map whose resultCode "1" means
	 * success, and any other what is reported as a network failure.
	 */
	private Handler getDataHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						Gson gson = new Gson();
						// The data value is serialised with Gson and re-parsed with fastjson,
						// turning the map into a JSONObject with typed getters.
						JSONObject data = JSON.parseObject(gson.toJson(result
								.get("data")));
						JSONObject prodInfo = data.getJSONObject("prodInfo");
						JSONArray commentList = data.getJSONArray("comment");

						content = prodInfo.getString("content");
						addTime = prodInfo.getString("addTime");
						name = prodInfo.getString("name");
						// zanCount and commentCount arrive as strings and are converted with
						// Utils.getIntFromString.
						zanCount = Utils.getIntFromString(prodInfo
								.getString("zanCount"));
						isZan = "1".equals(prodInfo.getString("isZan"));
						replyCount = Utils.getIntFromString(prodInfo
								.getString("commentCount"));
						kind = prodInfo.getString("prodTypeName");
						collectStatus = prodInfo.getString("collectStatus");
						prodTypeId = prodInfo.getString("prodTypeId");
						headImgUrl=prodInfo.getString("headImgUrl");
						
						// Clearing first makes a reload replace the comment list instead of
						// appending duplicates.
						arrReply.clear();
						for (int i = 0; i < commentList.size(); i++) {
							ReplyInfo tmp = new ReplyInfo(
									(JSONObject) (commentList.get(i)));
							arrReply.add(tmp);
						}

						// setData runs only after every field has been assigned from prodInfo.
						setData();
					} else {
						if (mContext != null) {
							String message = "" + result.get("resultMsg");
							shortToast(message);
						}
					}

				} catch (Exception e) {
					// A malformed response, such as a missing prodInfo object, ends up here and
					// leaves the previous fields and views unchanged.
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
			}
				break;

			default:
				if (mContext != null)
					shortToast("网路不给力!");
				break;
			}
		}
	};

	/**
	 * For example, with isZan true and zanCount 12, the icon is selected and the label shows 12
	 * followed by the suffix.
	 */
	private void setZan() {
		ivZan.setSelected(isZan);
		tvZan.setText(zanCount + "人点赞");
	}

	private void setZanInfo() {
		if (!isLogin()) {
			goLoginPage();
		} else {
			if (ServerUrl.isNetworkConnected(mContext)) {
				try {
					showWaitingView();

					HashMap<String, String> fields = new HashMap<String, String>();
					fields.put("prodId", id);
					fields.put("userId", myglobal.user.id);
					// mark asks the server for the opposite of the current state: "0" when isZan
					// is already true, "1" otherwise.
					fields.put("mark", isZan ? "0" : "1");
					postMap("http://app.example:8080/mlwh-app/library/praiseToProduction.do", fields, setZanInfoHandler);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (mContext != null)
				shortToast("网络连接不可用");
		}
	}

	private Handler setZanInfoHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// The waiting view is hidden first so that it closes for every outcome, including
			// failures.
			hideWaitingView();
			switch (msg.what) {
			case 0: {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						Gson gson = new Gson();
						JSONObject data = JSON.parseObject(gson.toJson(result
								.get("data")));

						// The count is taken from the server's praiseCount rather than adjusted
						// locally; isZan is flipped only after a success code.
						zanCount = Utils.getIntFromString(data
								.getString("praiseCount"));
						shortToast("操作成功");
						isZan = !isZan;
						setZan();
					} else {
						if (mContext != null) {
							String message = "" + result.get("resultMsg");
							shortToast(message);
						}
					}

				} catch (Exception e) {
					shortToast("抱歉数据异常");
				}
			}
				break;

			default:
				if (mContext != null)
					shortToast("网路不给力!");
				break;
			}
		}
	};

	private void setDingyeView() {
		// The subscribe view is selected when collectStatus is "1".
		tvDingyue.setSelected("1".equals(collectStatus));
	}

	private void setDingyue() {
		if (!isLogin()) {
			goLoginPage();
		} else {
			if (ServerUrl.isNetworkConnected(mContext)) {
				try {
					showWaitingView();

					HashMap<String, String> fields = new HashMap<String, String>();
					// The subscription is keyed by prodTypeId, not by the item id; the endpoint is
					// chosen by the current collectStatus, removing when it is "1" and adding
					// otherwise.
					fields.put("prodTypeId", prodTypeId);
					fields.put("userId", myglobal.user.id);
					if ("1".equals(collectStatus)) {
						postMap("http://app.example:8080/mlwh-app/userInfo/deleteCollectProd5.do", fields, schandler);
					} else {
						postMap("http://app.example:8080/mlwh-app/userInfo/collectProd5.do", fields, schandler);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (mContext != null)
				shortToast("网络连接不可用");
		}
	}

	private Handler schandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0: {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						// The response carries no new status, so collectStatus is flipped locally
						// from its value at response time.
						if ("1".equals(collectStatus)) {
							shortToast("您已取消订阅");
							collectStatus = "0";
						} else {
							shortToast("您已成功订阅！");
							collectStatus = "1";
						}
						setDingyeView();
					} else {
						if (mContext != null) {
							String message = "" + result.get("resultMsg");
							shortToast(message);
						}
					}

				} catch (Exception e) {
					shortToast("抱歉数据异常");
				}
			}
				break;

			default:
				if (mContext != null)
					shortToast("网路不给力!");
				break;
			}
		}
	};

	/**
	 * Handles the header and page-level views registered in initView; comment rows use their own
	 * anonymous listeners.
	 */
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;

		case R.id.tvDingyue:
			setDingyue();
			break;

		case R.id.llZan:
			setZanInfo();
			break;

		case R.id.tvMore:
		// Both views open the full comment list for this item, with PARENT_IDX "0" selecting the
		// top level.
		case R.id.llReply:
			it = new Intent(mContext, ReplyListActivity.class);
			it.putExtra("PAGE_TITLE", name);
			it.putExtra("BOOK_IDX", id);
			it.putExtra("PARENT_IDX", "0");
			startActivity(it);
			break;

		case R.id.tvReply:
			reply();
			break;

		case R.id.ivTopRight:
			it = new Intent(mContext, GridShareActivity.class);
			it.putExtra("title", getString(R.string.app_name));
			it.putExtra("content", name);
			it.putExtra("imageURL",
					"http://app.example:8080/mlwh-app/images/ic_launcher.png");
			// A headImgUrl longer than 10 characters replaces the default image; a shorter or null
			// value keeps the default.
			if (headImgUrl!=null && headImgUrl.length()>10) {
				it.putExtra("imageURL", headImgUrl);
			}
			it.putExtra(
					"linkURL",
					"http://app.example:8080/mlwh-app/share/fenxiang.do?func=quwen&id="
							+ id);
			it.putExtra("call_type", GridShareActivity.SHARE_NORMAL);
			startActivity(it);
			break;
		}
	}

	/**
	 * Login is required before the composer opens; its result comes back as GET_PINGLUN_CONT.
	 */
	private void reply() {
		if (!isLogin()) {
			goLoginPage();
		} else {
			Intent it = new Intent(mContext, ReplyActivity.class);
			startActivityForResult(it, GET_PINGLUN_CONT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, so cancelling the composer sends nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == GET_PINGLUN_CONT) {
				String replyCont = data.getStringExtra("RESULT_TEXT");
				setReply(id, replyCont, "0");
			} else if (requestCode == GET_REPLY_CONT && Utils.isValid(selPos)) {
				String replyCont = data.getStringExtra("RESULT_TEXT");
				setReply(id, replyCont,
						arrReply.get(Utils.getIntFromString(selPos)).id);
				selPos = "";
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * pid "0" posts a top-level comment; otherwise it is the id of the comment being replied to,
	 * and the result goes to setReplyHandler.
	 */
	private void setReply(String proId, String strCont, String pid) {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				showWaitingView();

				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("prodId", proId);
				fields.put("userId", myglobal.user.id);
				fields.put("pid", pid);
				fields.put("content", strCont);
				postMap("http://app.example:8080/mlwh-app/library/prodComment.do", fields, setReplyHandler);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (mContext != null)
			shortToast("网络连接不可用");
	}

	private Handler setReplyHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			hideWaitingView();

			switch (msg.what) {
			case 0: {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						// A success reloads the whole item, so the new comment, replyCount and the
						// list order all come from the server.
						getData();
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
			}
				break;
			default:
				if (mContext != null)
					shortToast("网路不给力!");
				break;
			}
		}
	};

	/**
	 * Allows only one comment-zan request at a time. setThread_flag(true) is held until
	 * setReplyZanHandler clears it, and while getThread_flag() reports true, further taps are
	 * ignored.
	 */
	private void setReplyZan(String pos) {
		if (!isLogin()) {
			goLoginPage();
		} else {
			if (!getThread_flag()) {
				setThread_flag(true);
				// The response does not identify the row, so its index is kept in selPos for the
				// handler.
				selPos = pos;

				if (ServerUrl.isNetworkConnected(mContext)) {
					try {
						HashMap<String, String> fields = new HashMap<String, String>();
						fields.put("commentId",
								arrReply.get(Utils.getIntFromString(pos)).id);
						fields.put("userId", myglobal.user.id);
						// As with the item, mark is the opposite of the row's current isZan: "1"
						// sends "0".
						fields.put(
								"mark",
								"1".equals(arrReply.get(
										Utils.getIntFromString(pos)).isZan) ? "0"
										: "1");
						postMap("http://app.example:8080/mlwh-app/library/praiseToComment.do", fields, setReplyZanHandler);
					} catch (Exception e) {
						e.printStackTrace();
						// no response will arrive, so release the lock here
						selPos = "";
						setThread_flag(false);
					}
				} else {
					// no request is sent, so release the lock here
					selPos = "";
					setThread_flag(false);
					if (mContext != null)
						shortToast("网络连接不可用");
				}
			}
		}
	}

	/**
	 * Unlike the other handlers, this one shows no waiting view, because setReplyZan never opens
	 * one.
	 */
	private Handler setReplyZanHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0: {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						Gson gson = new Gson();
						JSONObject data = JSON.parseObject(gson.toJson(result
								.get("data")));
						// Flips the row's isZan string and takes goodNum from the server's
						// praiseCount; for example, isZan "0" becomes "1", and goodNum becomes the
						// returned count.
						arrReply.get(Utils.getIntFromString(selPos)).isZan = "1"
								.equals(arrReply.get(
										Utils.getIntFromString(selPos)).isZan) ? "0"
								: "1";
						arrReply.get(Utils.getIntFromString(selPos)).goodNum = data
								.getString("praiseCount");

						setData();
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
			}
				break;

			default:
				if (mContext != null)
					shortToast("网路不给力!");
				break;
			}
			// Runs after every outcome, success, error code, exception or network failure, so the
			// lock taken in setReplyZan is always released.
			selPos = "";
			setThread_flag(false);
		}
	};

	/**
	 * Both actions lead to a full getData reload; any other action is ignored.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.getAction() != null) {
					if (intent.getAction().equals("com.dalvatra.meiliwenhua.logincomplete")
							|| intent.getAction().equals("com.dalvatra.meiliwenhua.replycomplete")) {
						getData();
					} 
				}
			}
		}
	}
}
