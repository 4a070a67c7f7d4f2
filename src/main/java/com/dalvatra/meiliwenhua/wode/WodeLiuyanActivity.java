/*
 * Lists the logged-in user's messages page by page in a pull-to-refresh list. Pulling down resets
 * to page 1, and scrolling near the bottom fetches the next page. The base class's thread flag is
 * set before each request and cleared in handler, so only one load runs at a time. Each reply
 * appends its "list" entries to infolist, and a page of fewer than 10 entries stops further
 * paging. Tapping a row greys it locally and opens TadeDongtaiActivity.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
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
import com.dalvatra.meiliwenhua.data.MsgInfo;
import com.dalvatra.meiliwenhua.data.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class WodeLiuyanActivity extends BaseFragmentActivity {
	/**
	 * Bound in initView but never given an adapter. The rows are shown in actualListView.
	 */
	private ListView list;
	private ArrayList<MsgInfo> infolist = new ArrayList<MsgInfo>();;

	PullToRefreshListView lvList;
	ListView actualListView;
	/**
	 * 1-based page sent as "curPage". It is advanced before a request and rolled back when that
	 * request fails.
	 */
	int pageNum = 1;
	/**
	 * Cleared once a page returns fewer than 10 entries. It is not reset on refresh and only
	 * changes when a reply succeeds.
	 */
	boolean isMore = true;
	ListAdapter adapter = null;
	private UserInfo userInfo;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_liuyan);
		initView();
		initListViewListener();
	}

	protected void initView() {
		((TextView) this.findViewById(R.id.tvTopTitle)).setText("留言");
		this.findViewById(R.id.ivTopBack).setOnClickListener(this);
		list = (ListView) findViewById(R.id.list);
		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
	}

	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// While a load is in flight, the pull only ends its animation and starts nothing.
				if (getThread_flag()) {
					Utils.postRefreshComplete(lvList);
				} else {
					RefreshData();
				}
			}
		});
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0) {
					// 接近列表底部时加载下一页
					if (firstVisibleItem + visibleItemCount + 3 > totalItemCount) {
						if (isMore && !getThread_flag()) {
							GetMoreData();
						}
					}
				}
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Loads only when nothing is shown yet. This covers first creation, and coming back from a
		// detail screen keeps the pages already loaded.
		if (infolist==null || infolist.size() < 1) {
			infolist = new ArrayList<MsgInfo>();
			RefreshData();
		}
	}

	private void RefreshData() {
		if (!getThread_flag()) {
			setThread_flag(true);
			pageNum = 1;
			// The list is cleared and the adapter notified before the fetch, so old rows disappear
			// at once. The list stays empty if the fetch fails.
			infolist.clear();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			getdata();
		}
	}

	private void GetMoreData() {
		// Does not test the thread flag itself. The scroll listener checks it before calling.
		if (isMore) {
			setThread_flag(true);
			pageNum++;
			getdata();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			WodeLiuyanActivity.this.finish();
			break;
		
		default:
			break;
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Cleared first so a failed or successful reply both allow the next load.
			setThread_flag(false);
			hideWaitingView();
			Utils.postRefreshComplete(lvList);
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String resultCode = "" + result.get("resultCode");
					if ("1".equals(resultCode)) {
						
						Gson gs = new Gson();
						// The "data" map is re-serialised with Gson and parsed with fastjson to
						// reach its "list" array.
						JSONArray list = JSON.parseObject(gs.toJson(result.get("data"))).getJSONArray("list");
						for (int i = 0; i < list.size(); i++) {
							infolist.add(new MsgInfo((JSONObject) list.get(i)));
						}
						// A full page of 10 entries means another page may exist. For example, 10
						// returned keeps paging on, and 7 turns it off.
						if (list.size() >= 10) {
							isMore = true;
						} else {
							isMore = false;
						}
						setAdapter();
					} else if (WodeLiuyanActivity.this != null) {
						// Steps back so the next scroll retries the page that failed.
						if (pageNum > 1) {
							pageNum--;
						}
						String resultMsg = "" + result.get("resultMsg");
						shortToast(resultMsg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}

				break;
			default:
				if (pageNum > 1) {
					pageNum--;
				}
				if (WodeLiuyanActivity.this != null) {
					shortToast("网路不给力!");
				}
				break;
			}
		};
	};

	private void getdata() {
		if (ServerUrl.isNetworkConnected(this)) {
			try {
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("userId", myglobal.user.id);
				data.put("curPage", Integer.toString(pageNum));
				postMap("http://server.example:8080/mlwh-app/userInfo/userMessageList.do", data, handler);
				showWaitingView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (this != null) {
			// With no network, no reply will arrive. The flag, the page number and the refresh
			// animation are therefore reset here.
			setThread_flag(false);
			if (pageNum > 1) {
				pageNum--;
			}
			Utils.postRefreshComplete(lvList);
			shortToast("网络连接不可用");
		}
	}

	private void setAdapter() {
		// The adapter is created once. Later pages only notify it, because getCount reads infolist
		// directly.
		if (adapter == null) {
			adapter = new ListAdapter();
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		Utils.postRefreshComplete(lvList);
	}

	private class ListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ListAdapter() {
			super();
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return infolist.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read from infolist by position in getView, so this is never needed here.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.layout_wode_liuyan_item, null);
				viewHolder.text1 = (TextView) convertView.findViewById(R.id.text1);
				viewHolder.text2 = (TextView) convertView.findViewById(R.id.text2);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			final MsgInfo info = infolist.get(position);

			viewHolder.text1.setText(info.content);
			viewHolder.text2.setText(info.userName);
			// State "0" is drawn red and "1" gray3. State "2" or any other value sets no colour,
			// so a recycled row keeps whatever colour it last had.
			if ("0".equals(info.state)) {
				viewHolder.text1.setTextColor(ContextCompat.getColor(mContext,R.color.red));
				viewHolder.text2.setTextColor(ContextCompat.getColor(mContext,R.color.red));
			} else if ("1".equals(info.state)) {
				viewHolder.text1.setTextColor(ContextCompat.getColor(mContext,R.color.gray3));
				viewHolder.text2.setTextColor(ContextCompat.getColor(mContext,R.color.gray3));
			} else if ("2".equals(info.state)) {

			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Updates only the local entry and the row's colours. No request reports the
					// change, so the state can revert on the next refresh.
					infolist.get(position).state = "1";
					// v is the convertView that this listener was set on, so its tag is the holder
					// set above.
					ViewHolder viewHolder = (ViewHolder) v.getTag();
					viewHolder.text1.setTextColor(ContextCompat.getColor(mContext, R.color.gray3));
					viewHolder.text2.setTextColor(ContextCompat.getColor(mContext,R.color.gray3));
					
					Intent intent = new Intent(mContext,TadeDongtaiActivity.class);
					intent.putExtra("userId", info.userId);
					intent.putExtra("id", info.id);
					mContext.startActivity(intent);
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView text1;
			TextView text2;
		}
	}
}
