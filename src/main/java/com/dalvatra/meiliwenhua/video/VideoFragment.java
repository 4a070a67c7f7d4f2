/*
 * Shows a paged, pull-to-refresh list of videos for one type id. Pages are requested with the page
 * number, the user id (or "0" when logged out) and the type id, and getArrItemsHandler appends
 * each reply's rows to arrItems. Scrolling near the bottom requests the next page. Pulling down,
 * or a login broadcast, resets to page 1. Tapping a row opens its detail screen, and the like
 * button toggles the like on the server. The fragment-wide busy flag and selPos link a like
 * request to its reply, and setAdapter redraws the list after each change.
 */
package com.dalvatra.meiliwenhua.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragment;
import com.dalvatra.meiliwenhua.common.GridShareActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.VideoInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoFragment extends BaseFragment {
	public final static String ARG_POSITION = "position";
	public final static String TYPE_ID = "typeid";
	public int page_index;
	public String typeId;

	PullToRefreshListView lvList;
	ListView actualListView;

	/**
	 * One-based page sent as curPage. It is raised before a next-page request and lowered back by
	 * one when that request fails, so the next scroll retries the same page.
	 */
	int pageNum = 1;
	/**
	 * Cleared when a page returns fewer than 10 rows, which stops further next-page requests.
	 */
	boolean isMore = true;
	ListAdapter adapter = null;
	/**
	 * Backing list shared by the adapter, both handlers and the receiver; adapter positions index
	 * straight into it.
	 */
	ArrayList<VideoInfo> arrItems = new ArrayList<VideoInfo>();

	/**
	 * Row position, as a string, of the like request in flight; it is reset to "" whenever no
	 * request is pending.
	 */
	String selPos = ""; // 选择点赞

	/**
	 * The position and type id are stored as arguments and read back in onCreate.
	 */
	public static VideoFragment newInstance(int position, String typeId) {
		VideoFragment f = new VideoFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putString(TYPE_ID, typeId);
		f.setArguments(b);
		return f;
	}

	MyBroadcastReceiver myReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		page_index = getArguments().getInt(ARG_POSITION);
		typeId = getArguments().getString(TYPE_ID);

		// 加载完成后，重新获取数据
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.replycomplete");
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.logincomplete");
		myReceiver = new MyBroadcastReceiver();
		// Registered on the local broadcast manager, so only broadcasts sent inside the app reach
		// it.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(params);
		// The inflated list is wrapped in a FrameLayout that fills the parent.
		View view = inflater.inflate(R.layout.layout_list, container, false);
		lvList = (PullToRefreshListView) view.findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		initListViewListener();
		// When the view is rebuilt, the adapter and arrItems survive, so the old rows are shown
		// again without a new request.
		if (adapter != null)
			actualListView.setAdapter(adapter);
		fl.addView(view);
		return fl;
	}

	void initListViewListener() {
		// 下拉刷新事件
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// While the busy flag is set (setZan sets it during a like request), a pull only
				// hides the indicator instead of reloading.
				if (getThread_flag())
					Utils.postRefreshComplete(lvList);
				else
					RefreshData();
			}
		});

		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			// firstVisibleItem:当前能看见的第一个列表项ID（从0开始） visibleItemCount:当前能看见的列表项个数（小半个也算） totalItemCount:列表项共数
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 判断是否滚动到底部
				if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount + 3 > totalItemCount)) {
					// 加载更多功能的代码
					if (isMore && !getThread_flag())
						GetMoreData();
				}
			}

			// 当屏幕停止滚动时为0；当屏幕滚动且用户使用的触碰或手指还在屏幕上时为1；由于用户的操作，屏幕产生惯性滚动时为2
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}
		});

		// 点击listView事件
		actualListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
				// List positions are one ahead of arrItems, so the first data row arrives as 1.
				// Any position that maps outside the list, such as 0 becoming -1, is ignored.
				final int i = pos - 1;
				if (i < 0 || i >= arrItems.size()) {
					return;
				}
				if (!isLogin()) {
					goLoginPage();
				} else {
					// 视频详情页
					Intent it = new Intent(mContext, VideoDetailActivity.class);
					it.putExtra("IDX", arrItems.get(i).id);
					startActivity(it);

					// The click count is raised locally after a 2 s delay instead of being fetched
					// again. The row clicked is kept, so a refresh in between leaves the new rows alone.
					final VideoInfo info = arrItems.get(i);
					new Handler().postDelayed(new Runnable() { // 2秒之后更新点击数并刷新列表
								public void run() {
									// Example: "12" becomes "13". Utils.getIntFromString turns the
									// text back into a number before adding one.
									info.clickCount = "" + (Utils.getIntFromString(info.clickCount) + 1);
									setAdapter();
								}
							}, 2000);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// 数据,在这里获取
		if (arrItems == null || arrItems.size() < 1) {
			arrItems = new ArrayList<VideoInfo>();
			RefreshData();
		}
	}

	@Override
	public void onDestroyView() {
		if (myReceiver != null && myReceiver != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
		}
		super.onDestroyView();
	}

	// 刷新数据
	private void RefreshData() {
		// Page 1 is requested with an emptied list. The adapter is told at once so no stale rows
		// stay on screen while the request runs.
		pageNum = 1;
		arrItems.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		getArrItems();
		// The indicator is stopped right after the request is sent; setAdapter stops it again when
		// rows arrive.
		Utils.postRefreshComplete(lvList);
	}

	private void GetMoreData() {
		if (isMore) {
			pageNum++;
			getArrItems();
		}
	}

	// listView适配器
	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public ListAdapter() {
			super();
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			ViewHolder holder;
			if (convertView == null) {
				// Holder pattern: views are looked up once per inflated row and then reused from
				// the tag.
				convertView = mInflater.inflate(R.layout.layout_video_item, null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.rlImage = (RelativeLayout) convertView.findViewById(R.id.rlImage);
				holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
				holder.tvWCount = (TextView) convertView.findViewById(R.id.tvWCount);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvFavorCount = (TextView) convertView.findViewById(R.id.tvFavorCount);
				holder.tvReplyCount = (TextView) convertView.findViewById(R.id.tvReplyCount);
				holder.llZan = (LinearLayout) convertView.findViewById(R.id.llZan);
				holder.ivZan = (ImageView) convertView.findViewById(R.id.ivZan);
				holder.ivShare = (ImageView) convertView.findViewById(R.id.ivShare);

				int i = (int) ((myglobal.SCR_WIDTH - Utils.convertDipToPixels(mContext, 40f)) / 3f);
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.rlImage.getLayoutParams();
				// The image box keeps a 250:137 ratio to the screen width. Example: a 1080 px wide
				// screen gives 1080 * 137 / 250 = 591 px after truncation.
				param.height = (int) (myglobal.SCR_WIDTH * 137f / 250f);
				holder.rlImage.setLayoutParams(param);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			VideoInfo info = arrItems.get(position);
			holder.tvTitle.setText(info.name);
			holder.tvWCount.setText(info.clickCount);
			holder.tvTime.setText(Utils.getChatDateTime(info.addTime));
			holder.tvFavorCount.setText(info.zanCount);
			holder.tvReplyCount.setText(info.commentCount);
			showImageByLoader(info.headImgUrl, holder.ivImage, optionsVideo, 5);

			// Positions are stored as strings in the tags and parsed back with
			// Utils.getIntFromString by setZan and fenxiang.
			holder.llZan.setTag("" + position);
			// The heart shows as selected only when the row's zan field is exactly "1".
			holder.ivZan.setSelected("1".equals(info.zan));
			holder.llZan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setZan(v.getTag().toString());
				}
			});
			holder.ivShare.setTag("" + position);
			holder.ivShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fenxiang(v.getTag().toString());
				}
			});
			return convertView;
		}
	}

	class ViewHolder {
		RelativeLayout rlImage;
		ImageView ivImage;
		TextView tvWCount, tvTitle, tvTime, tvReplyCount, tvFavorCount;
		LinearLayout llZan;
		ImageView ivZan, ivShare;
	}

	private void setAdapter() {
		if (adapter == null) {
			adapter = new ListAdapter();
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		// 停止刷新、隐藏刷新View
		Utils.postRefreshComplete(lvList);
	}

	/**
	 * Builds a share intent from the tapped row's name, cover image and id, with the app name as
	 * title.
	 */
	private void fenxiang(String pos) {
		Intent it = new Intent(mContext, GridShareActivity.class);
		it.putExtra("title", getString(R.string.app_name));
		it.putExtra("content", arrItems.get(Utils.getIntFromString(pos)).name);
		it.putExtra("imageURL", arrItems.get(Utils.getIntFromString(pos)).headImgUrl); // 网络图片
		it.putExtra("linkURL", "http://app.example:8080/mlwh-app/share/fenxiang.do?func=video&id=" + arrItems.get(Utils.getIntFromString(pos)).id);
		it.putExtra("call_type", GridShareActivity.SHARE_NORMAL);
		startActivity(it);
	}

	public void getArrItems() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("curPage", "" + pageNum);
				// Logged-out users are sent as "0", so the server can still answer without a user.
				fields.put("userId", isLogin() ? myglobal.user.id : "0");
				fields.put("prodTypeId", typeId);
				postMap("http://app.example:8080/mlwh-app/library/videoList.do", fields, getArrItemsHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// With no network, a next-page increment is undone, but page 1 is never lowered.
			if (pageNum > 1) pageNum--;
			if (mContext != null)
				shortToast("网络连接不可用");
		}
	}

	private Handler getArrItemsHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) { // handle message
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = result.get("resultCode") + "";
					if ("1".equals(status)) {
						Gson gson = new Gson();
						// The reply data is serialized with Gson and reparsed with fastjson so
						// that its "list" array can be read as JSONObjects.
						JSONArray list = JSON.parseObject(gson.toJson(result.get("data"))).getJSONArray("list");
						for (int i = 0; i < list.size(); i++) {
							arrItems.add(new VideoInfo((JSONObject) list.get(i)));
						}

						// Example: a page of 10 rows keeps isMore true, while 7 rows marks the
						// last page.
						if (list.size() >= 10) {
							isMore = true;
						} else {
							isMore = false;
						}
						setAdapter();
					} else {
						// A non-success code undoes the page increment and shows the server's
						// resultMsg.
						if (pageNum > 1) pageNum--;
						if (mContext != null) {
							String message = result.get("resultMsg") + "";
							shortToast(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				if (pageNum > 1) pageNum--;
				if (mContext != null)
					shortToast("网路不给力!");
				break;
			}
		}
	};

	// 点赞
	private void setZan(String pos) {
		if (!isLogin()) {
			goLoginPage();
		} else if (!getThread_flag()) {
			setThread_flag(true);
			selPos = pos;
			if (ServerUrl.isNetworkConnected(mContext)) {
				try {
					HashMap<String, String> fields = new HashMap<String, String>();
					fields.put("prodId", arrItems.get(Utils.getIntFromString(pos)).id);
					fields.put("userId", myglobal.user.id);
					// Sends the opposite of the current state: a liked row ("1") sends "0", and
					// anything else sends "1".
					fields.put("mark", "1".equals(arrItems.get(Utils.getIntFromString(pos)).zan) ? "0" : "1"); // 取反
					postMap("http://app.example:8080/mlwh-app/library/praiseToProduction.do", fields, setZanHandler);
				} catch (Exception e) {
					e.printStackTrace();
					selPos = "";
					setThread_flag(false);
				}
			} else {
				if (mContext != null)
					shortToast("网络连接不可用");
				selPos = "";
				setThread_flag(false);
			}
		}
	}

	private Handler setZanHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) { // handle message
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = result.get("resultCode") + "";
					if ("1".equals(status)) {
						Gson gson = new Gson();
						JSONObject data = JSON.parseObject(gson.toJson(result.get("data")));
						// The local like state is flipped only after the server accepts it, and
						// the count is taken from the reply's praiseCount rather than computed.
						arrItems.get(Utils.getIntFromString(selPos)).zan = "1".equals(arrItems.get(Utils.getIntFromString(selPos)).zan) ? "0" : "1";
						arrItems.get(Utils.getIntFromString(selPos)).zanCount = data.getString("praiseCount");
						setAdapter();
						// 发送评论成功广播
						Intent theIntent = new Intent("com.dalvatra.meiliwenhua.replycomplete");
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
					} else {
						if (mContext != null) {
							String message = result.get("resultMsg") + "";
							shortToast(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				if (mContext != null)
					shortToast("网路不给力!");
				break;
			}
			// Runs after every outcome (success, error code, exception or network failure), so a
			// later like tap is never blocked.
			selPos = "";
			setThread_flag(false);
		}
	};

	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null) {
				return;
			}
			// Login changes the userId sent with each page, so the whole list is reloaded.
			if (intent.getAction().equals("com.dalvatra.meiliwenhua.logincomplete")) {
				// 收到通播后，重新获取数据
				RefreshData();
			} else if (intent.getAction().equals("com.dalvatra.meiliwenhua.replycomplete")) {
				// 某个id有评论，然后去取新的数据
				String prodId = intent.getStringExtra("prodId");
				// Broadcasts without a usable prodId are ignored.
				if (!Utils.isValid(prodId)) {
					return;
				}
				for (int i = 0; i < arrItems.size(); i++) {
					if (arrItems.get(i).id.equals(prodId)) {
						// Bumps the comment count of the first row with that id, so the change
						// shows before the reload that follows clears the list.
						arrItems.get(i).commentCount = "" + (Utils.getIntFromString(arrItems.get(i).commentCount) + 1);
						setAdapter();
						break;
					}
				}
				RefreshData();
			}
		}
	}
}
