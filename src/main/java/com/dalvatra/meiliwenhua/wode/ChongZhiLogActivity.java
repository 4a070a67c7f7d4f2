/*
 * Shows a paged, pull-to-refresh list of MeidouLogInfo entries loaded from the server, with a
 * total above the list and a month header over the first entry of each year-month. RefreshData
 * restarts from page 1 and GetMoreData asks for the next page when scrolling nears the end. Both
 * set the base class's thread flag and go through getArrItems, which posts the request;
 * getArrItemsHandler clears the flag, parses the reply and appends to arrItems. ListAdapter reads
 * arrItems directly, so every change to that list must be followed by notifyDataSetChanged or
 * setAdapter.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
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
import com.dalvatra.meiliwenhua.data.MeidouLogInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 充值记录
 */
public class ChongZhiLogActivity extends BaseFragmentActivity {

	PullToRefreshListView lvList;
	ListView actualListView;
	TextView tvTotalRmb;
	/**
	 * Reference date built from the year, month and day in the reply, in the form year-month-day
	 * 00:00:00; getView passes it to getChinaFormatYearMonth for each month header.
	 */
	String mCurDate;
	
	/**
	 * 1-based page number sent as curPage; GetMoreData raises it before a request and onLoadFailed
	 * lowers it again after a failure.
	 */
	int pageNum = 1;
	/**
	 * Becomes false when a page returns fewer than 10 rows or a later page fails, which stops
	 * scroll-triggered loads until a refresh succeeds with a full page.
	 */
	boolean isMore = true;
	
	ListAdapter adapter = null;
	ArrayList<MeidouLogInfo> arrItems = new ArrayList<MeidouLogInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_log);
		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		initView();
		// Listener setup needs lvList and actualListView, which the lines above and initView
		// assign.
		initListViewListener();
	}

	public void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("充值记录");
		tvTotalRmb = (TextView) findViewById(R.id.tvTotalRmb);
		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		findViewById(R.id.ivTopBack).setOnClickListener(this);
	}

	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// While a load is pending the pull is ignored, but the indicator is still
				// completed so it does not keep spinning.
				if (getThread_flag()) {
					Utils.postRefreshComplete(lvList);
					return;
				}
				RefreshData();
			}
		});

		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Prefetches before the real end: with firstVisibleItem 5, visibleItemCount 8 and
				// totalItemCount 15, 5 + 8 + 3 = 16 > 15, so the next page is requested.
				if (totalItemCount > 0
						&& firstVisibleItem + visibleItemCount + 3 > totalItemCount) {
					if (isMore && !getThread_flag())
						GetMoreData();
				}
			}
		});

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view,
					int pos, long id) {
				int nReselPos = pos - 1;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads only when nothing is held yet, so coming back to the activity keeps the pages
		// already loaded.
		if (arrItems == null || arrItems.size() < 1) {
			arrItems = new ArrayList<MeidouLogInfo>();
			RefreshData();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void RefreshData() {
		if (getThread_flag()) {
			return;
		}
		setThread_flag(true);
		pageNum = 1;
		// Clearing and notifying before the request removes the old rows at once instead of
		// leaving them until the reply arrives.
		arrItems.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		getArrItems();
	}

	/**
	 * Does not check the thread flag itself; its only caller, onScroll, checks it first.
	 */
	private void GetMoreData() {
		if (!isMore)
			return;
		setThread_flag(true);
		pageNum++;
		getArrItems();
	}

	public void getArrItems() {
		// Offline path: clears the flag set by the caller and rolls the page back, because no
		// reply will come to do it.
		if (!ServerUrl.isNetworkConnected(mContext)) {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
			setThread_flag(false);
			onLoadFailed();
			return;
		}
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userId", myglobal.user.id);
			params.put("type", "20");
			params.put("curPage", Integer.toString(pageNum));
			postMap("http://app.example:8080/mlwh-app/userInfo/meiCoinLogList.do", params, getArrItemsHandler);
			// The waiting view is shown after posting and hidden as the first step of the handler.
			showWaitingView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives the reply: msg.what 0 carries the parsed response map in msg.obj, and any other
	 * value is treated as a network failure.
	 */
	private Handler getArrItemsHandler = new Handler() {
		public void handleMessage(Message msg) {
			hideWaitingView();
			setThread_flag(false);
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> getList = (HashMap<String, Object>) msg.obj;
				try {
					// Concatenating with an empty string turns a missing code into the text null,
					// which fails the check and goes to the error branch.
					String resultCode = "" + getList.get("resultCode");
					if ("1".equals(resultCode)) {
						Gson gson = new Gson();
						// The data map is serialised back to JSON with Gson so fastjson can parse
						// it as a JSONObject.
						JSONObject result = JSON.parseObject(gson.toJson(getList.get("data")));
						String totalMeidou = result.getString("meiCoin");
						tvTotalRmb.setText(totalMeidou+"个");

						String year = result.getString("year");
						String month = result.getString("month");
						String day = result.getString("day");
						mCurDate = year+"-"+month+"-"+day + " 00:00:00";
						
						JSONArray data = result.getJSONArray("list");
						for (int i = 0; i < data.size(); ++i) {
							arrItems.add(new MeidouLogInfo((JSONObject) data.get(i)));
						}
						// Pages hold 10 rows: 7 rows means the last page, while exactly 10 keeps
						// isMore true, and if the next page comes back empty it sets isMore false.
						if(data.size() < 10)
							isMore = false;
						else
							isMore = true;
					} else {
						if (mContext != null) {
							String msgs = "" + getList.get("resultMsg");
							ChongZhiLogActivity.this.shortToast(msgs);
						}
						onLoadFailed();
						// Leaves the switch, so setAdapter is skipped and the list keeps its
						// earlier rows.
						break;
					}
					setAdapter();
				} catch (Exception ex) {
					ex.printStackTrace();
					ChongZhiLogActivity.this.shortToast("抱歉数据异常");
				}
				break;

			default:
				if (mContext != null) {
					ChongZhiLogActivity.this.shortToast("网路不给力!");
				}
				onLoadFailed();
				break;
			}
		}
	};

	/**
	 * Example: if page 3 fails, pageNum goes back to 2 and isMore becomes false; a failure on page
	 * 1 changes neither.
	 */
	private void onLoadFailed() {
		if (pageNum > 1) {
			pageNum--;
			isMore = false;
		}
		Utils.postRefreshComplete(lvList);
	}

	/**
	 * The adapter is created on the first successful reply only; after that, each reply just
	 * notifies it.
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

	class ViewHolder {
		public LinearLayout llMonth;
		public TextView tvMonth;
		public TextView tvMothTotalRmb;
		public LinearLayout llChongzhi;
		public TextView tvDay;
		public TextView tvTime;
		public TextView tvMeidouDesc;
		public TextView tvRmb;
	}

	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		/**
		 * Year-month of the row above the one being bound; getView recomputes it from arrItems, so
		 * the result does not depend on the order in which rows are bound.
		 */
		String prevYearMonth = "";

		public ListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return arrItems.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_chongzhi_item, null);
				holder = new ViewHolder();
				holder.llMonth = (LinearLayout) convertView.findViewById(R.id.llMonth);
				holder.llChongzhi = (LinearLayout) convertView.findViewById(R.id.llChongzhi);
				holder.tvMonth = (TextView) convertView.findViewById(R.id.tvMonth);
				holder.tvMothTotalRmb = (TextView) convertView.findViewById(R.id.tvMonthTotalRmb);
				holder.tvDay = (TextView) convertView.findViewById(R.id.tvDay);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvMeidouDesc = (TextView) convertView.findViewById(R.id.tvMeidou);
				holder.tvRmb = (TextView) convertView.findViewById(R.id.tvRmb);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			MeidouLogInfo info = arrItems.get(position);
			// Formatting addTime with yyyy-MM gives the key that decides where month headers go.
			String yearMonth = Utils.getFormatDate(info.addTime, "yyyy-MM");
			holder.tvDay.setText(Utils.getFormatDate(info.addTime, "MM-dd"));
			holder.tvTime.setText(Utils.getFormatDate(info.addTime, "HH:mm"));
			holder.tvMeidouDesc.setText(info.descInfo);
			// An empty meiCoin is shown as 0 rather than as a blank count.
			if(Utils.isEmpty(info.meiCoin)) {
				holder.tvRmb.setText("0个");
			}
			else {
				holder.tvRmb.setText(info.meiCoin + "个");
			}
			// Row 0 is compared with an empty string, so it always gets a header; if rows 4 and 5
			// share a year-month, row 5 hides its header.
			prevYearMonth = position > 0 ? Utils.getFormatDate(arrItems.get(position - 1).addTime, "yyyy-MM") : "";
			if (prevYearMonth.compareTo(yearMonth) != 0) {
				holder.tvMonth.setText(Utils.getChinaFormatYearMonth(
						info.addTime, mCurDate, "yyyy-M-d HH:mm:ss")
						+ "充值");
				// The header shows the sumRenminbi of the first entry in that month, with empty
				// values shown as 0.
				if(Utils.isEmpty(info.sumRenminbi)) {
					holder.tvMothTotalRmb.setText("0元");
				}
				else {
					holder.tvMothTotalRmb.setText(info.sumRenminbi + "元");
				}
				holder.llMonth.setVisibility(View.VISIBLE);
			} else {
				holder.llMonth.setVisibility(View.GONE);
			}
			prevYearMonth = yearMonth;
			return convertView;
		}
	}
}
