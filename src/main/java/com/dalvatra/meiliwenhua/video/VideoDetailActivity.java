/*
 * Shows one video with its comment list: onCreate reads the video id from the "IDX" extra, and
 * onResume posts the detail request and the first comment page, whose replies arrive on dedicated
 * Handlers that fill fields, start the GiraffePlayer and redraw the list. Comment rows live in
 * arrItems, rendered by ListAdapter, and row positions travel as strings (selPos, zanPos) from
 * click listeners to ReplyActivity results and response handlers. The BaseActivity thread flag
 * serializes list loads and like toggles. Local broadcasts for login and reply completion reload
 * or patch rows, and player lifecycle calls are forwarded from the activity's own.
 */
package com.dalvatra.meiliwenhua.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.GridShareActivity;
import com.dalvatra.meiliwenhua.common.MyGlobal;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.ReplyInfo;
import com.dalvatra.meiliwenhua.home.ReplyActivity;
import com.dalvatra.meiliwenhua.wode.WodeDongtaiActivity;

import java.util.ArrayList;
import java.util.HashMap;

import tcking.github.com.giraffeplayer.GiraffePlayer;

public class VideoDetailActivity extends BaseActivity implements View.OnClickListener {

	PullToRefreshListView lvList;
	ListView actualListView;

	/**
	 * Request codes for ReplyActivity: GET_PINGLUN_CONT posts a top-level comment on the video,
	 * GET_REPLY_CONT replies to the comment whose row position is held in selPos.
	 */
	public static final int GET_PINGLUN_CONT = 421;
	public static final int GET_REPLY_CONT = 422;
	View icPlayer;
    GiraffePlayer player;

	/**
	 * pageNum is reset to 1 by RefreshData and raised by GetMoreData; isMore is recomputed by
	 * getDataHandler from the size of the page just received.
	 */
	int pageNum = 1;
	boolean isMore = true;
	ListAdapter adapter = null;
	ArrayList<ReplyInfo> arrItems = new ArrayList<ReplyInfo>();
	/**
	 * Filled from prodInfo by getDetailInfoHandler; headImgUrl is the image handed to the share
	 * screen, headImgUrl1 is the address the player plays.
	 */
	String id, isZan, zanCount, commentCount, addTime, headImgUrl, headImgUrl1;
	TextView tvTitle, tvReplyCount;
	LinearLayout llConfirm;
	String name = "";
	String url = "http://203.0.113.17:9999/4.mp4";
	/**
	 * Set only after a successful detail response, so onResume keeps asking for the detail on
	 * every return until one succeeds.
	 */
	boolean detailLoaded = false;
	MyBroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_detail);
        // This id is the video id used for the detail request, the comment list, the share link
        // and the prodId of new comments.
        id = getIntent().getStringExtra("IDX");
		initView();
		initListViewListener();
		// Registered here and unregistered in onDestroy, so row updates from other screens arrive
		// while this activity is stopped but still alive.
		receiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalvatra.meiliwenhua.logincomplete");
		filter.addAction("com.dalvatra.meiliwenhua.replycomplete");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
	}

	private void initView() {
		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvReplyCount = (TextView) findViewById(R.id.tvReplyCount);
		llConfirm = (LinearLayout) findViewById(R.id.llConfirm);
		findViewById(R.id.tvReply).setOnClickListener(this);
		findViewById(R.id.ivShare).setOnClickListener(this);
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.tvOK).setOnClickListener(this);
		findViewById(R.id.tvNO).setOnClickListener(this);

		icPlayer = findViewById(R.id.app_video_box);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) icPlayer.getLayoutParams();
		// Height keeps a 250:137 box relative to screen width; for example a 1080 px wide screen
		// gives (int)(1080 * 137 / 250) = 591 px.
		params.height = (int) (myglobal.SCR_WIDTH * 137f / 250f);
		icPlayer.setLayoutParams(params);

		// Completion and info callbacks do nothing; only playback errors reach the user, as a
		// short toast.
		player = new GiraffePlayer(this);
		player.onComplete(new Runnable() {
			@Override
			public void run() {
			}
		}).onInfo(new GiraffePlayer.OnInfoListener() {
			@Override
			public void onInfo(int what, int extra) {
				switch (what) {
					default:
						return;
				}
			}
		}).onError(new GiraffePlayer.OnErrorListener() {
			@Override
			public void onError(int what, int extra) {
				Toast.makeText(getApplicationContext(), "video play error", Toast.LENGTH_SHORT).show();
			}
		});
	}

	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A load already in flight owns the thread flag, so the pull just ends its refresh
				// animation instead of starting a second request.
				if (getThread_flag()) {
					Utils.postRefreshComplete(lvList);
				} else {
					RefreshData();
				}
			}
		});

		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page when fewer than three rows remain below the visible ones;
				// e.g. total 20, first 10, visible 8 gives 10 + 8 + 3 = 21 > 20, so GetMoreData
				// runs.
				if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount + 3 > totalItemCount) && isMore && !getThread_flag()) {
					GetMoreData();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list loads only when it is empty, and the detail only until it has loaded once. Coming
		// back from ReplyActivity or the login page with rows present does not refetch here.
		if (arrItems == null || arrItems.size() < 1) {
			arrItems = new ArrayList<ReplyInfo>();
			RefreshData();
		}
		if (!detailLoaded) getDetailInfo();
        // The player needs the activity's resume, pause, destroy and configuration calls to manage
        // its own playback and layout.
        if (player != null) player.onResume();
	}

    @Override
    protected void onPause() {
        super.onPause();
		if (player != null) player.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
		if (player != null) player.onDestroy();
		if (receiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (player != null) player.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// tvOK and tvNO belong to the llConfirm bar shown when not on wifi: confirming starts
			// playback and hides the bar, declining leaves the screen.
			case R.id.tvOK:
				player.play(headImgUrl1);
				llConfirm.setVisibility(View.GONE);
				break;
			case R.id.ivTopBack:
				finish();
				break;
			case R.id.tvReply:
				reply();
				break;
			case R.id.ivShare:
				Intent it = new Intent(mContext, GridShareActivity.class);
				it.putExtra("title", getString(R.string.app_name));
				it.putExtra("content", name);
				it.putExtra("imageURL", headImgUrl);
				// The share link carries only the video id; the share text is the loaded name, so
				// sharing before the detail loads sends an empty content.
				it.putExtra("linkURL", "http://server.example:8080/mlwh-app/share/fenxiang.do?func=video&id=" + id);
				it.putExtra("call_type", GridShareActivity.SHARE_NORMAL);
				startActivity(it);
				break;
			case R.id.tvNO:
				finish();
				break;
		}
	}

	/**
	 * Not logged in sends the user to login; otherwise ReplyActivity's text comes back through
	 * onActivityResult under GET_PINGLUN_CONT.
	 */
	private void reply() {
		if (!isLogin()) {
			goLoginPage();
		} else {
			Intent it = new Intent(mContext, ReplyActivity.class);
			startActivityForResult(it, GET_PINGLUN_CONT);
		}
	}

	/**
	 * selPos is written by both the llReply and llPinglun row listeners; zanPos is set by
	 * setReplyZan and cleared by setReplyZanHandler once the response is handled.
	 */
	String selPos = "";
	String zanPos = "";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == GET_PINGLUN_CONT) {
				String replyCont = data.getStringExtra("RESULT_TEXT");
				// A pid of "0" makes the new comment top-level; the GET_REPLY_CONT branch below
				// passes the selected row's comment id instead.
				setReply(id, replyCont, "0");
			}else if (requestCode  == GET_REPLY_CONT) {
				// An empty selPos means no row was chosen, so the returned text is dropped rather
				// than posted against an unknown comment.
				if (Utils.isValid(selPos)) {
					String replyCont = data.getStringExtra("RESULT_TEXT");
					setReply(id, replyCont, arrItems.get(Utils.getIntFromString(selPos)).id);
					selPos = "";
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Clearing arrItems and notifying the adapter before the request keeps the adapter's count in
	 * step with the emptied list; the flag is released by getDataHandler or by getData when
	 * offline.
	 */
	private void RefreshData() {
		if (!getThread_flag()) {
			setThread_flag(true);
			pageNum = 1;
			arrItems.clear();
			if (adapter != null) adapter.notifyDataSetChanged();
			getData();
		}
	}

	/**
	 * Both checks run before pageNum moves, so a page is never skipped by two overlapping scroll
	 * callbacks.
	 */
	private void GetMoreData() {
		if (!getThread_flag()) {
			setThread_flag(true);
			if (isMore) {
				pageNum++;
				getData();
			}
		}
	}

	/**
	 * 绘列表
	 */
	private void setAdapter() {
		// The adapter is created on the first data arrival and only notified afterwards; every
		// path ends the pull-to-refresh animation.
		if (adapter == null) {
			adapter = new ListAdapter();
			actualListView.setAdapter(adapter);
		}
		else adapter.notifyDataSetChanged();
		Utils.postRefreshComplete(lvList);
	}

    /**
     * Autoplay happens only on wifi; otherwise the llConfirm bar waits for the user to press tvOK
     * before playback starts.
     */
    private void setData() {
		tvTitle.setText(name);
		tvReplyCount.setText(commentCount);
        if (!MyGlobal.wifiConnected) {
			llConfirm.setVisibility(View.VISIBLE);
        } else {
			player.play(headImgUrl1);
        }
    }

    /**
     * userId is "0" for guests; the waiting view shown here is hidden by getDetailInfoHandler
     * whatever the outcome.
     */
    private void getDetailInfo() {
        if (ServerUrl.isNetworkConnected(mContext)) {
            try {
                showWaitingView();
                HashMap<String, String> fields = new HashMap<String, String>();
                fields.put("id", id);
                fields.put("userId", isLogin() ? myglobal.user.id : "0");
                postMap("http://server.example:8080/mlwh-app/library/videoInfo.do", fields, getDetailInfoHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mContext != null)
                shortToast("网络连接不可用");
        }
    }

	/**
	 * pid "0" asks for top-level comments of page curPage; nested replies come inside each comment
	 * and populate ReplyInfo.rereplyList.
	 */
	private void getData() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("id", id);
				fields.put("userId", isLogin() ? myglobal.user.id : "0");
				fields.put("curPage", "" + pageNum);
				fields.put("pid", "0");
				postMap("http://server.example:8080/mlwh-app/library/commentList.do", fields, getDataHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// The offline branch must release the flag itself, since no handler will run to clear
			// it.
			setThread_flag(false);
			if (mContext != null)
				shortToast("网络连接不可用");
		}
	}

    /**
     * msg.what 0 carries the response map from postMap; any other value is treated as a network
     * failure. resultCode "1" means success, and data is turned into JSON text by Gson and parsed
     * back with fastjson to read prodInfo.
     */
    private Handler getDetailInfoHandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(android.os.Message msg) {
            hideWaitingView();
            switch (msg.what) {
                case 0: {
                    HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                    try {
                        String status = "" + result.get("resultCode");
                        if ("1".equals(status)) {
                            Gson gson = new Gson();
                            JSONObject objData = JSON.parseObject(gson.toJson(result.get("data")));
                            JSONObject prodInfo = objData.getJSONObject("prodInfo");
                            name = prodInfo.getString("name");
                            headImgUrl = prodInfo.getString("headImgUrl");
                            headImgUrl1 = prodInfo.getString("headImgUrl1");
                            isZan = prodInfo.getString("isZan");
                            zanCount = prodInfo.getString("zanCount");
                            commentCount = prodInfo.getString("commentCount");
                            addTime = prodInfo.getString("addTime");
                            detailLoaded = true;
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
                }
                break;
                default: {
                    if (mContext != null)
                        shortToast("网路不给力!");
                }
            }
        }
    };

	private Handler getDataHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			// Releasing the flag and ending the refresh first means success, server error and
			// network failure all unblock later loads.
			setThread_flag(false);
			Utils.postRefreshComplete(lvList);
			switch (msg.what) {
				case 0: {
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					try {
						String status = "" + result.get("resultCode");
						if ("1".equals(status)) {
							Gson gson = new Gson();
							JSONObject objData = JSON.parseObject(gson.toJson(result.get("data")));
							JSONArray commentList = objData.getJSONArray("comment");
							ReplyInfo tmp;
							for(int i = 0; i < commentList.size(); i++){
								tmp = new ReplyInfo((JSONObject)commentList.get(i));
								arrItems.add(tmp);
							}
							// A full page of 10 or more rows means more may follow; e.g. 10 rows
							// keeps isMore true and the next scroll asks for page 2, while 7 rows
							// stops paging.
							if (commentList.size() >= 10) {
								isMore = true;
							} else {
								isMore = false;
							}
							setAdapter();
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
				default: {
					if (mContext != null)
						shortToast("网路不给力!");
				}
			}
		}
	};

	/**
	 * 回复赞
	 * 
	 * @param pos
	 */
	private void setReplyZan(String pos) {
		// The row position is kept in zanPos so the response handler knows which row to update.
		// mark asks for the opposite of the row's current isZan: "1" becomes "0", anything else
		// becomes "1".
		if (!this.isLogin()) {
			this.goLoginPage();
		} else if (!getThread_flag()) {
			// The flag taken here is released in setReplyZanHandler after the response, or right
			// away when the request cannot be sent.
			setThread_flag(true);
			zanPos = pos;
			if (ServerUrl.isNetworkConnected(mContext)) {
				try {
					HashMap<String, String> fields = new HashMap<String, String>();
					fields.put("commentId", arrItems.get(Utils.getIntFromString(pos)).id);
					fields.put("userId", myglobal.user.id);
					fields.put("mark", "1".equals(arrItems.get(Utils.getIntFromString(pos)).isZan) ? "0" : "1");
					postMap("http://server.example:8080/mlwh-app/library/praiseToComment.do", fields, setReplyZanHandler);
				} catch (Exception e) {
					e.printStackTrace();
					setThread_flag(false);
				}
			} else {
				setThread_flag(false);
				if (mContext != null)
					shortToast("网络连接不可用");
			}
		}
	}

	private Handler setReplyZanHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 0: {
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					try {
						String status = "" + result.get("resultCode");
						if ("1".equals(status)) {
							Gson gson = new Gson();
							JSONObject objData = JSON.parseObject(gson.toJson(result.get("data")));
							// The like state is flipped locally while the count comes from the
							// server's praiseCount, so the number shown matches the server even if
							// the local flag was stale.
							arrItems.get(Utils.getIntFromString(zanPos)).isZan = "1".equals(arrItems.get(Utils.getIntFromString(zanPos)).isZan) ? "0" : "1";
							arrItems.get(Utils.getIntFromString(zanPos)).goodNum = objData.getString("praiseCount");
							setAdapter();
							shortToast("操作成功！");
							// This broadcast has no PARENT_INFO extra, so this activity's own
							// receiver reaches the replycomplete branch and changes nothing.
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
				}
				break;
				default: {
					if (mContext != null)
						shortToast("网路不给力!");
				}
			}
			// Cleared after every outcome so a later like toggle can start.
			zanPos = "";
			setThread_flag(false);
		}
	};

	/**
	 * 回复内容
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
				postMap("http://server.example:8080/mlwh-app/library/prodComment.do", fields, setReplyHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null)
				shortToast("网络连接不可用");
		}
	}

	private Handler setReplyHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			hideWaitingView();
			switch (msg.what) {
				case 0: {
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					try {
						String status = "" + result.get("resultCode");
						if ("1".equals(status)) {
							// RefreshData reloads page 1 to show the new comment, but does nothing
							// if a list load is in flight; the counter is bumped locally, e.g. "5"
							// becomes "6".
							RefreshData();
							commentCount = "" + (Utils.getIntFromString(commentCount) + 1);
							tvReplyCount.setText(commentCount);
							// Other screens receive prodId; here the missing PARENT_INFO means the
							// receiver leaves the list unchanged.
							Intent theIntent = new Intent("com.dalvatra.meiliwenhua.replycomplete");
							theIntent.putExtra("prodId", id);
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
				}
				break;
				default: {
					if (mContext != null)
						shortToast("网路不给力!");
				}
			}
		}
	};

	/**
	 * A login completion reloads the list, since the request's userId changes from "0" to the
	 * user. A reply completion carrying PARENT_INFO replaces the row with the same comment id and
	 * stops at the first match.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null)
				return;
			if(intent.getAction().equals("com.dalvatra.meiliwenhua.logincomplete")){
				RefreshData();
			} else
			if(intent.getAction().equals("com.dalvatra.meiliwenhua.replycomplete")){
				ReplyInfo tmp = (ReplyInfo)intent.getSerializableExtra("PARENT_INFO");
				if(tmp != null){
					for(int i = 0; i < arrItems.size(); i++){
						if(arrItems.get(i).id.equals(tmp.id)){
							arrItems.set(i, tmp);
							setAdapter();
                            return;
						}
					}
				}
			}
		}
	}

	class ViewHolder {
		ImageView ivPhoto, ivZan;
		TextView tvName, tvTime, tvContent, tvZan, tvReply, tvIsReply;
		LinearLayout llPinglun, llZan, llReply, llReplyList;
	}

	/**
	 * Reads arrItems directly and returns null from getItem, so every listener refers to rows by
	 * position rather than by item object.
	 */
	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public ListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arrItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled views keep their holder in the tag, so findViewById runs only when a row
			// view is first inflated.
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

			final ReplyInfo info = arrItems.get(position);
			showImageByLoader(info.headImgUrl, holder.ivPhoto, optionsUser, 3);
			holder.tvName.setText(info.userName);
			holder.tvTime.setText(Utils.getChatDateTime(info.addTime));
			holder.tvContent.setText(info.content);
			holder.tvZan.setText(info.goodNum);
			holder.tvReply.setText(info.replayCount);

            // The poster's userId rides on the photo's tag and is read back on click to open that
            // user's page.
            holder.ivPhoto.setTag(arrItems.get(position).userId);
            holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isLogin()) {
                        goLoginPage();
                    } else {
                        Intent it = new Intent(mContext, WodeDongtaiActivity.class);
                        it.putExtra("userId", v.getTag().toString());
                        startActivity(it);
                    }
                }
            });

			// genduo "1" marks a row whose nested replies are expanded; the label switches between
			// collapse and show-more texts.
			if("1".equals(info.genduo)){
				holder.llReplyList.setVisibility(View.VISIBLE);
				holder.tvIsReply.setText("收起评论");
			}else{
				holder.llReplyList.setVisibility(View.GONE);
				holder.tvIsReply.setText("更多评论");
			}

			// Row positions are stored as strings in the tags and turned back into ints with
			// Utils.getIntFromString by the listeners and handlers.
			holder.llPinglun.setTag("" + position);
			// The expand toggle is hidden when the comment has no nested replies.
			if(info.rereplyList.size() < 1)holder.llPinglun.setVisibility(View.GONE);
			else holder.llPinglun.setVisibility(View.VISIBLE);
			holder.llPinglun.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selPos = v.getTag().toString();
					// Toggling the row's genduo and redrawing the list is what expands or
					// collapses its nested replies.
					if("1".equals(arrItems.get(Utils.getIntFromString(selPos)).genduo))
						arrItems.get(Utils.getIntFromString(selPos)).genduo = "0";
					else arrItems.get(Utils.getIntFromString(selPos)).genduo = "1";
					setAdapter();
				}
			});

			holder.llZan.setTag("" + position);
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
					if (!isLogin()) {
						goLoginPage();
					} else {
						selPos = v.getTag().toString();
						Intent it = new Intent(mContext, ReplyActivity.class);
                        startActivityForResult(it, GET_REPLY_CONT);
					}
				}
			});

            // A recycled view still holds the previous row's nested reply views, so the container
            // is emptied before this row's replies are inflated into it.
            holder.llReplyList.removeAllViews();
            for(int i = 0; i < info.rereplyList.size(); i++){
                View v = mInflater.inflate(R.layout.layout_rereply_item, null);
                ReplyInfo reInfo = info.rereplyList.get(i);
                showImageByLoader(reInfo.headImgUrl, (ImageView)v.findViewById(R.id.ivPhoto), optionsUser, 3);
                ((TextView)v.findViewById(R.id.tvName)).setText(reInfo.userName);
                ((TextView)v.findViewById(R.id.tvTime)).setText(Utils.getChatDateTime(reInfo.addTime));
                ((TextView)v.findViewById(R.id.tvContent)).setText(reInfo.content);

                v.findViewById(R.id.ivPhoto).setTag(info.rereplyList.get(i).userId);
                v.findViewById(R.id.ivPhoto).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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
}
