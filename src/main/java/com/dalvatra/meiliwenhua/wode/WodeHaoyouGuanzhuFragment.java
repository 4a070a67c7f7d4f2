/*
 * Shows one user's friend or follow list in a pull-to-refresh list, loaded page by page from the
 * server, with per-row buttons to follow, leave a message or start a chat. Loading runs onResume →
 * RefreshData (or GetMoreData while scrolling) → getArrItems → postMap, whose reply reaches
 * getArrItemsHandler; that handler appends rows to arrItems and calls setAdapter. The thread flag
 * from the base class, set before each request and cleared in the handler, stops pull and scroll
 * from starting a second load. A local broadcast triggers a reload, and a successful follow sends
 * another broadcast.
 */
package com.dalvatra.meiliwenhua.wode;

import android.annotation.SuppressLint;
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
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.taobao.openimui.sample.LoginSampleHelper;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragment;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.WodeHaoyouGuanzhuInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class WodeHaoyouGuanzhuFragment extends BaseFragment {
	/**
	 * Id of the user whose list is shown. setUserId must run before onResume, which compares it
	 * with the logged-in user's id.
	 */
	String user_id;
	PullToRefreshListView lvList;
	ListView actualListView;

	/**
	 * 1-based page number sent as curPage. RefreshData resets it to 1 and GetMoreData increments
	 * it.
	 */
	int pageNum = 1;
	/**
	 * Becomes false when a page returns fewer than 10 entries, which stops scroll-triggered
	 * loading.
	 */
	boolean isMore = true;

	ListAdapter adapter = null;
	ArrayList<WodeHaoyouGuanzhuInfo> arrItems = new ArrayList<WodeHaoyouGuanzhuInfo>();

	/**
	 * Index in arrItems of the row whose follow request is pending. addFriendHandler reads it when
	 * the reply arrives.
	 */
	int positionToAdd;

	MyBroadcastReceiver myReceiver;
	
	/**
	 * True when the list belongs to the logged-in user; getArrItems uses it to choose the request.
	 */
	boolean isWode;
	
	/**
	 * The index argument is not used, so callers still have to call setUserId.
	 */
	public static WodeHaoyouGuanzhuFragment newInstance(int index) {
		WodeHaoyouGuanzhuFragment f = new WodeHaoyouGuanzhuFragment();

		return f;
	}

	public void setUserId(String userId) {
		user_id = userId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(params);

		View view = inflater.inflate(R.layout.layout_list, container, false);
		lvList = (PullToRefreshListView) view.findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		// Lets the list keep scrolling while the refresh header is shown.
		lvList.setScrollingWhileRefreshingEnabled(true);

		initListViewListener();

		initBroadcastReceiver();

		fl.addView(view);
		return fl;
	}

	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// If a load is already in flight, only the pull animation is ended, so requests
				// never overlap.
				if (!getThread_flag()) {
					RefreshData();
				} else
					Utils.postRefreshComplete(lvList);
			}
		});
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads the next page once the last visible row is within three rows of the end.
				// Example: 20 rows, first visible 10, 8 visible: 10+8+3=21 > 20, so the next page
				// is fetched.
				if (totalItemCount > 0
						&& firstVisibleItem + visibleItemCount + 3 > totalItemCount) {
					// 滚动到底端，自动加载更多
					if (isMore && !getThread_flag()) {
						GetMoreData();
					}
				}
			}
		});
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int pos,
					long id) {
				// pos minus one is used as the arrItems index; positions that map outside the
				// list, such as 0, are ignored.
				if (pos - 1 < 0 || pos - 1 >= arrItems.size())
					return;
				WodeHaoyouGuanzhuInfo item = arrItems.get(pos - 1);
				String friedId = item.friendId;
				Intent it = new Intent(mContext, WodeDongtaiActivity.class);
				it.putExtra("userId", friedId);
				startActivity(it);
			}
		});
	}

	/**
	 * Registered here and unregistered in onDestroyView, so it lives as long as the view.
	 */
	private void initBroadcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.wode.addfriendfromfensi");
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(
				myReceiver, myIntentFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// compareTo returns 0 only for equal strings, so this needs both ids to be non-null.
		if(user_id.compareTo(myglobal.user.id)==0)
			isWode = true;
		else
			isWode = false;
		
		// The adapter reads the arrItems field on every call, so it sees this new list.
		arrItems = new ArrayList<WodeHaoyouGuanzhuInfo>();
		RefreshData();
	}

	@Override
	public void onDestroyView() {
		if (myReceiver != null)
			if (myReceiver != null) {
				LocalBroadcastManager.getInstance(mContext)
						.unregisterReceiver(myReceiver);
			}
		super.onDestroyView();
	}

	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				String id = intent.getStringExtra("userId");
				// Reloads only when the broadcast names the same user this fragment shows.
				if (user_id.equals(id)
						&& intent
								.getAction()
								.equals("com.dalvatra.meiliwenhua.wode.addfriendfromfensi")) {
					RefreshData();
				}
			}
		}
	}

	/**
	 * The flag is set first so pull and scroll cannot start a parallel load. Clearing and
	 * notifying removes stale rows before page 1 arrives.
	 */
	private void RefreshData() {
		setThread_flag(true);
		pageNum = 1;
		arrItems.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		getArrItems();
	}

	/**
	 * Rows from the next page are appended by the handler, not replaced. Example: after page 1,
	 * this requests page 2.
	 */
	private void GetMoreData() {
		setThread_flag(true);

		pageNum++;
		getArrItems();
	}

	/**
	 * For the logged-in user's own list, only userId and curPage are sent. For another user's
	 * list, friendId is added. Offline, the flag is cleared and the refresh ended so later loads
	 * can still start.
	 */
	public void getArrItems() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				final HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("userId", myglobal.user.id);
				fields.put("curPage", Integer.toString(pageNum));
				if(isWode)
				{
					postMap("http://app-server.example:8080/mlwh-app/userInfo/getMyFriendList.do",
							fields, getArrItemsHandler);
				}
				else
				{
					fields.put("friendId", user_id);
					postMap("http://app-server.example:8080/mlwh-app/userInfo/getUserFriendList.do",
							fields, getArrItemsHandler);
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			setThread_flag(false);
			Utils.postRefreshComplete(lvList);
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
		}
	}

	/**
	 * A what of 0 carries the reply map in obj, and any other value counts as a network failure.
	 * In both cases the flag is cleared and the refresh ended first.
	 */
	@SuppressLint("HandlerLeak")
	private Handler getArrItemsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			setThread_flag(false);
			Utils.postRefreshComplete(lvList);
			switch (msg.what) {
			case 0: {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					// Concatenating with an empty string turns a missing code into the text
					// "null", which fails the check instead of throwing.
					String status = result.get("resultCode") + "";
					if ("1".equals(status)) {
						Gson gson = new Gson();
						// The data value is serialized with Gson and then parsed by fastjson to
						// reach its list array.
						JSONArray list = JSON.parseObject(
								gson.toJson(result.get("data"))).getJSONArray(
								"list");

						for (int i = 0; i < list.size(); i++) {
							arrItems.add(new WodeHaoyouGuanzhuInfo((JSONObject) list
									.get(i)));
						}

						// A full page of 10 means more pages may exist. A shorter page ends paging
						// until the next refresh.
						if (list.size() >= 10)
							isMore = true;
						else
							isMore = false;

						setAdapter();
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
			}
			default: {
				if (mContext != null) {
					shortToast("网路不给力!");
				}
				break;
			}
			}
		}
	};

	/**
	 * The first successful load creates and attaches the adapter. Later loads only notify it.
	 */
	private void setAdapter() {
		if (adapter == null) {
			adapter = new ListAdapter();
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		Utils.postRefreshComplete(lvList);
	}

	/**
	 * Reads arrItems directly, so getCount and getView always reflect the current field.
	 */
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListAdapter() {
			super();
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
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
				convertView = mInflater.inflate(
						R.layout.layout_wode_haoyou_item, null);
				holder = new ViewHolder();
				holder.ivTouxiang = (ImageView) convertView
						.findViewById(R.id.touxiang);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tvName);
				holder.tvLy = (TextView) convertView.findViewById(R.id.tvLy);
				holder.tvFaqi = (TextView) convertView.findViewById(R.id.tvFaqi);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			WodeHaoyouGuanzhuInfo info = arrItems.get(position);
			holder.tvName.setText(info.friendName);
			showImageByLoader(info.friendImgUrl, holder.ivTouxiang, optionsUser,
					3);

			// Each button's tag holds its row position as text. The listeners parse it back, so a
			// recycled view acts on the row it currently shows.
			holder.tvLy.setTag(position + "");
			holder.tvFaqi.setTag(position + "");
			// The logged-in user's own entry shows neither button.
			if(info.friendId.equals(myglobal.user.id))
			{
				holder.tvFaqi.setVisibility(View.GONE);
				holder.tvLy.setVisibility(View.GONE);
			}
			else
			{
				// isFriend other than 1 shows a follow button. When isFriend is 1, isFriend2
				// chooses between the message button and the chat button.
				if (info.isFriend != 1) {
					holder.tvFaqi.setVisibility(View.VISIBLE);
					holder.tvLy.setVisibility(View.GONE);
	
					holder.tvFaqi.setText("+关注");
					holder.tvFaqi.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							int index = Integer.parseInt(view.getTag().toString());
							String friendId = arrItems.get(index).friendId;
							
							positionToAdd = index;
	
							addFriend(friendId);
						}
					});
				} else {
					if (info.isFriend2 != 1) {
						holder.tvFaqi.setVisibility(View.GONE);
						holder.tvLy.setVisibility(View.VISIBLE);
	
						// Opens WodeSendMsgActivity for the friend in this row.
						holder.tvLy.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								int index = Integer.parseInt(view.getTag().toString());
								String friendId = arrItems.get(index).friendId;
								Intent it = new Intent(mContext,
										WodeSendMsgActivity.class);
								it.putExtra("friendId", friendId);
								startActivity(it);
							}
						});
					} else {
						holder.tvFaqi.setVisibility(View.VISIBLE);
						holder.tvFaqi.setText("发起聊天");
						holder.tvLy.setVisibility(View.GONE);
	
						holder.tvFaqi.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								int index = Integer.parseInt(view.getTag().toString());
								String friendId = arrItems.get(index).friendId;
								
								// Builds the chat screen intent from the IM kit held by
								// LoginSampleHelper, using its app key.
								final Intent intent = LoginSampleHelper.getInstance()
										.getIMKit().getChattingActivityIntent(friendId,
										LoginSampleHelper.APP_KEY);
								startActivity(intent);
							}
						});
					}
				}
			}

			return convertView;
		}
	}

	/**
	 * Stored in each row's tag so getView looks up the child views only once per inflated row.
	 */
	class ViewHolder {
		ImageView ivTouxiang;
		TextView tvName;
		TextView tvLy;
		TextView tvFaqi;
	}

	/**
	 * Sends a follow request (type 1) from the logged-in user to friendId. The waiting view is
	 * shown after posting and hidden by addFriendHandler.
	 */
	private void addFriend(String friendId) {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				final HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("userId", myglobal.user.id);
				fields.put("friendId", friendId);
				fields.put("type", "1");
				postMap("http://app-server.example:8080/mlwh-app/userInfo/setUserFriend.do", fields,
						addFriendHandler);
				showWaitingView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			hideWaitingView();
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler addFriendHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0: {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = result.get("resultCode") + "";
					if ("1".equals(status)) {
						// Marks the row as followed locally, so it switches to the message or chat
						// button without a reload. The broadcast carries user_id so other screens
						// for this user can refresh.
						arrItems.get(positionToAdd).isFriend = 1;
						adapter.notifyDataSetChanged();
						
						Intent theIntent = new Intent(
								"com.dalvatra.meiliwenhua.wode.addfriendfromguanzhu");
						theIntent.putExtra("userId", user_id);
						LocalBroadcastManager.getInstance(mContext)
								.sendBroadcast(theIntent);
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
			}
			default: {
				if (mContext != null) {
					shortToast("网路不给力!");
				}
				break;
			}
			}
		}
	};
}
