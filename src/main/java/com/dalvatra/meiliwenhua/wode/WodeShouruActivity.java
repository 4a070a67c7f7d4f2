/*
 * Shows the user's paged coin income log, with pull-to-refresh and automatic loading of the next
 * page near the end of the list. RefreshData and GetMoreData set pageNum and the thread flag, and
 * then getArrItems posts the request. getArrItemsHandler clears the flag, appends the returned
 * rows to arrItems, updates the total and the reference date, and decides through isMore whether
 * more pages exist. ListAdapter reads arrItems directly and puts a month header above each row
 * whose year-month differs from the row before it.
 */
package com.dalvatra.meiliwenhua.wode;

import android.os.Bundle;
import android.os.Handler;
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

public class WodeShouruActivity extends BaseFragmentActivity{
	PullToRefreshListView lvList;
	ListView actualListView;
	TextView tvTotalRmb;
	/**
	 * Reference date from the server's year, month and day fields; it is passed to the
	 * month-header formatter.
	 */
	String mCurDate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_shouru);
		lvList = (PullToRefreshListView) this.findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		
		initView();
		
		initListViewListener();
	}
	
	public void initView()
	{
		((TextView)this.findViewById(R.id.tvTopTitle)).setText("我的收入");
		tvTotalRmb = (TextView) findViewById(R.id.tvTotalRmb);
		this.findViewById(R.id.ivTopBack).setOnClickListener(this);
	}

	void initListViewListener()
	{
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// 释放的时候，这个线程正在搜索，
				// 那么就不执行搜索，只是把精灵收起来就OK了。
				if (getThread_flag()) {
					// A request is already running, so the pull only closes the refresh indicator
					// instead of starting a second load.
					Utils.postRefreshComplete(lvList);
					return;
				} else {
					RefreshData();
				}
			}
		});
		
		lvList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view,int scrollState){
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads ahead within three rows of the end, e.g. first 5 + visible 8 + 3 = 16 >
				// total 15 triggers a load; totalItemCount > 0 stops a load from an empty list.
				if ((totalItemCount > 0) && (firstVisibleItem + visibleItemCount + 3 > totalItemCount)){
					// Set false after a short page, which stops further paging until the next
					// refresh.
					if (isMore) {
						if (!getThread_flag()) {
							GetMoreData();
						}
					}
				}
			}
		});
		
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 列表为空时加载第一页数据
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onResume() {
		super.onResume();
		// Loads only when nothing is shown, so returning to this screen keeps the rows already
		// loaded.
		if(arrItems == null || arrItems.size()<1){
			arrItems = new ArrayList<MeidouLogInfo>();
			RefreshData();//初始化数据集
		}
	}
	
	/**
	 * 当activity结束会调用的方法
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * The next page to request; it starts at 1.
	 */
	int pageNum = 1;
	boolean isMore = true;
	private void RefreshData() {
		// Clears the rows and notifies the adapter before the request, so old rows vanish even if
		// the request fails.
		pageNum = 1;
		setThread_flag(true);
		arrItems.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		this.getArrItems();
	}
	private void GetMoreData() {
		setThread_flag(true);
		// The page number is increased before the request is sent.
		pageNum++;
		this.getArrItems();
	}
	
	class ViewHolder {
		TextView tvMonth;
		TextView tvMothTotalRmb;
		TextView tvDay;
		TextView tvTime;
		TextView tvShouruDesc;
		TextView tvRmb;
		LinearLayout llMonth;
		LinearLayout llShouru;
	}
	
	ListAdapter adapter = null;
	private class ListAdapter extends BaseAdapter {
		String prevYearMonth="";
		LayoutInflater mInflater = null;
		public ListAdapter() {
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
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
				convertView = mInflater.inflate(R.layout.layout_wode_shouru_item, null);
				holder = new ViewHolder();
				holder.llMonth = (LinearLayout) convertView.findViewById(R.id.llMonth);
				holder.llShouru = (LinearLayout) convertView.findViewById(R.id.llshouru);
				holder.tvMonth = (TextView) convertView.findViewById(R.id.tvMonth);
				holder.tvMothTotalRmb = (TextView) convertView.findViewById(R.id.tvMonthTotalRmb);
				holder.tvDay = (TextView) convertView.findViewById(R.id.tvDay);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvShouruDesc = (TextView) convertView.findViewById(R.id.tvShouruDesc);
				holder.tvRmb = (TextView) convertView.findViewById(R.id.tvRmb);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			MeidouLogInfo info = arrItems.get(position);
			String yearMonth=Utils.getFormatDate(info.addTime, "yyyy-MM");
			// 与上一条记录的年月比较，决定是否显示月份标题
			prevYearMonth = position > 0 ? Utils.getFormatDate(arrItems.get(position - 1).addTime, "yyyy-MM") : "";
			holder.tvDay.setText(Utils.getFormatDate(info.addTime, "MM-dd"));
			holder.tvTime.setText(Utils.getFormatDate(info.addTime, "HH:mm"));
			holder.tvShouruDesc.setText(info.descInfo);
			holder.tvRmb.setText(info.meiCoin + "个");
			// A header appears on the first row and wherever the month changes: rows in months A,
			// A, B get headers on rows 0 and 2.
			if(yearMonth.compareTo(prevYearMonth) != 0){
				// mCurDate's "y-M-d 00:00:00" form matches the pattern passed here.
				holder.tvMonth.setText(Utils.getChinaFormatYearMonth(info.addTime, mCurDate, "yyyy-M-d HH:mm:ss"));
				// The header shows the month sum carried on the first record of that month.
				holder.tvMothTotalRmb.setText(info.sumMeiCoin + "个");
				holder.llMonth.setVisibility(View.VISIBLE);
			}
			else{
				holder.llMonth.setVisibility(View.GONE);
			}
			
			prevYearMonth = yearMonth;
			
			return convertView;
		}
	}

	ArrayList<MeidouLogInfo> arrItems = new ArrayList<MeidouLogInfo>();
	private Handler getArrItemsHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			hideWaitingView();
			// Cleared on every reply, so scrolling or pulling can start the next request.
			setThread_flag(false);
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						Gson gson = new Gson();
						JSONObject data = JSON.parseObject(gson.toJson(result.get("data")));
						String totalMeidou = data.getString("meiCoin");
						tvTotalRmb.setText(totalMeidou + "个");
						String year = data.getString("year");
						String month = data.getString("month");
						String day = data.getString("day");
						// The parts are joined in the same layout as the "yyyy-M-d HH:mm:ss"
						// pattern used in getView.
						mCurDate = year+"-"+month+"-"+day+" 00:00:00";
						JSONArray list = data.getJSONArray("list");
						for(int i=0; i<list.size();i++){
				        	   // Appends rows, so pages pile up until RefreshData clears them.
				        	   arrItems.add(new MeidouLogInfo((JSONObject)list.get(i)));
						}
						// A page of 10 or more rows is taken to mean that another page may exist.
						if(list.size() >= 10){
							isMore = true;
						}else{
							isMore = false;
						}
						// Also closes the refresh indicator; the failure branches close it
						// themselves.
						setAdapter();
					} else {
						if (mContext != null) {
							String message = ""+ result.get("resultMsg");
							shortToast(message);
						}
						Utils.postRefreshComplete(lvList);
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
					Utils.postRefreshComplete(lvList);
				}
				break;
			default:
				if (mContext != null) {
					shortToast("网路不给力!");
				}
				Utils.postRefreshComplete(lvList);
				break;
			}
		}
	};
	public void getArrItems() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				String url = "http://shop.example:8080/mlwh-app/userInfo/meiCoinLogList.do";
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("userId", myglobal.user.id);			
				// Sent empty; the page number comes from pageNum, which RefreshData or GetMoreData
				// set.
				fields.put("type","");
				fields.put("curPage",Integer.toString(pageNum));
				postMap(url, fields, getArrItemsHandler);
				showWaitingView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if(mContext != null){
				shortToast("网络连接不可用");
			}
			// When offline, the flag is cleared and the indicator closed here, because no reply
			// will come to do it.
			setThread_flag(false);
			Utils.postRefreshComplete(lvList);
		}
	}
	
	private void setAdapter(){
		// Creates and attaches the adapter once; later pages only notify it, because it reads
		// arrItems live.
		if(adapter== null){
			adapter = new ListAdapter();
			actualListView.setAdapter(adapter);
		}
		else{
			adapter.notifyDataSetChanged();
		}
		Utils.postRefreshComplete(lvList);
	}
}
