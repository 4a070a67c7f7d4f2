/*
 * Lists the user's orders for one state filter, page by page, in a pull-to-refresh list. A pull,
 * or a resume with an empty list, calls RefreshData to start again from page 1. Scrolling near the
 * end loads the next page while isMore holds and no request is running (getThread_flag).
 * getArrItemsHandler appends each page to arrItems and decides isMore from the page's size. Row
 * buttons post pay, cancel or confirm through orderAction; on success actionHandler reloads the
 * list, or sets refreshPending when a page load is still running so that load's handler reloads
 * instead.
 */
package com.dalvatra.meiliwenhua.wode;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dalvatra.meiliwenhua.common.BaseFragment;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的订单：按状态分页列出订单。type 2 未付款，1 待发货，3 待收货，4 全部。
 * 未付款可付款、取消，待收货可确认收货。
 */
public class WodeDingdanFragment extends BaseFragment {

	PullToRefreshListView lvList;
	ListView actualListView;
	/**
	 * 1-based page index, sent as curPage; RefreshData resets it and the scroll listener advances
	 * it.
	 */
	int pageNum = 1;
	/**
	 * Cleared when a page holds fewer than 10 rows or on any error, which stops scroll paging
	 * until the next RefreshData.
	 */
	boolean isMore = true;
	/**
	 * Sent as orderState; set through setType before the view is built and kept across recreation
	 * via onSaveInstanceState.
	 */
	int type;
	/**
	 * Set when an order action succeeds while a page load is running, so that load's result is
	 * dropped and a full reload follows.
	 */
	boolean refreshPending = false;

	ListAdapter adapter = null;
	ArrayList<JSONObject> arrItems = new ArrayList<JSONObject>();

	public static WodeDingdanFragment newInstance(int position) {
		return new WodeDingdanFragment();
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// After recreation setType is not called again, so the saved value restores the
			// filter; the current type is the default when the key is absent.
			type = savedInstanceState.getInt("type", type);
		}
		View view = inflater.inflate(R.layout.layout_list, container, false);
		lvList = (PullToRefreshListView) view.findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A page load is already running: end the pull indicator and start no overlapping
				// request.
				if (getThread_flag()) {
					Utils.postRefreshComplete(lvList);
					return;
				}
				RefreshData();
			}
		});
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires within three rows of the end, e.g. first 10, visible 8, total 20 gives 21
				// > 20. The thread flag stops the many onScroll calls from requesting the same
				// page again, and total > 0 leaves the first page to RefreshData.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount + 3 > totalItemCount && isMore
						&& !getThread_flag()) {
					pageNum++;
					getArrItems();
				}
			}
		});
		adapter = new ListAdapter();
		actualListView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("type", type);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads only when empty, so coming back to the tab keeps the loaded pages and scroll
		// position.
		if (arrItems.size() < 1) {
			RefreshData();
		}
	}

	private void RefreshData() {
		pageNum = 1;
		// Cleared before the fetch so page 1 replaces the list rather than being appended; the
		// adapter is told at once so it never reads removed rows.
		arrItems.clear();
		adapter.notifyDataSetChanged();
		getArrItems();
	}

	public void getArrItems() {
		if (!ServerUrl.isNetworkConnected(mContext)) {
			shortToast("网络连接不可用");
			Utils.postRefreshComplete(lvList);
			return;
		}
		// Stays set until getArrItemsHandler runs; the pull and scroll listeners check it.
		setThread_flag(true);
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("userId", myglobal.user.id);
		fields.put("orderState", Integer.toString(type));
		fields.put("curPage", Integer.toString(pageNum));
		postMap("http://server.example:8080/mlwh-app/order/loadOrderInfoList.do", fields, getArrItemsHandler);
	}

	private Handler getArrItemsHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Cleared before a possible RefreshData so the reload can set it again for its own
			// request.
			setThread_flag(false);
			Utils.postRefreshComplete(lvList);
			if (refreshPending) {
				refreshPending = false;
				RefreshData();
				return;
			}
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					// Concatenation turns any value, null included, into a string; only "1" counts
					// as success.
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						// Round-trips through Gson so the response map's data becomes a fastjson
						// object.
						JSONObject data = JSON.parseObject(new Gson().toJson(result.get("data")));
						JSONArray list = data.getJSONArray("list");
						int size = list == null ? 0 : list.size();
						for (int i = 0; i < size; i++) {
							arrItems.add(list.getJSONObject(i));
						}
						// A page of 10 or more rows counts as full and paging continues; e.g. 7
						// rows ends it.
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
	};

	/** 取消订单、确认收货、付款：成功后重新载入本页 */
	private void orderAction(String url, String orderNo) {
		if (!ServerUrl.isNetworkConnected(mContext)) {
			shortToast("网络连接不可用");
			return;
		}
		// Hidden again in actionHandler on every outcome.
		showWaitingView();
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("userId", myglobal.user.id);
		fields.put("orderNo", orderNo);
		postMap(url, fields, actionHandler);
	}

	private Handler actionHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String status = "" + result.get("resultCode");
				if ("1".equals(status)) {
					shortToast("操作成功");
					// A page load is in flight, so its handler does the reload, keeping its result
					// out of the new list.
					if (getThread_flag()) {
						refreshPending = true;
					} else {
						RefreshData();
					}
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

	/**
	 * Codes other than 1, 2, 3 and 6 all show as completed; e.g. 5 gives the completed label.
	 */
	static String stateText(int state) {
		switch (state) {
		case 2:
			return "待付款";
		case 1:
			return "待发货";
		case 3:
			return "待收货";
		case 6:
			return "已取消";
		default:
			return "已完成";
		}
	}

	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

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
				convertView = mInflater.inflate(R.layout.layout_wode_dingdan_item, null);
			}
			JSONObject item = arrItems.get(position);
			final String orderNo = item.getString("orderNo");
			// getIntValue gives 0 for a missing field, which shows as completed with no buttons.
			int state = item.getIntValue("orderState");

			StringBuilder goods = new StringBuilder();
			JSONArray goodsList = item.getJSONArray("goodsList");
			// One line per goods entry, name then " ×" and count, joined by newlines.
			for (int i = 0; goodsList != null && i < goodsList.size(); i++) {
				JSONObject g = goodsList.getJSONObject(i);
				if (i > 0) {
					goods.append("\n");
				}
				goods.append(Utils.getStrFromObj(g.getString("goodsName"))).append(" ×").append(Utils.getStrFromObj(g.getString("goodsNum")));
			}

			((TextView) convertView.findViewById(R.id.tvOrderNo)).setText("订单号：" + orderNo);
			((TextView) convertView.findViewById(R.id.tvState)).setText(stateText(state));
			((TextView) convertView.findViewById(R.id.tvGoods)).setText(goods.toString());
			((TextView) convertView.findViewById(R.id.tvTime)).setText(Utils.getStrFromObj(item.getString("addTime")));
			((TextView) convertView.findViewById(R.id.tvPrice)).setText("合计：¥" + Utils.getStrFromObj(item.getString("payFee")));

			View tvPay = convertView.findViewById(R.id.tvPay);
			View tvCancel = convertView.findViewById(R.id.tvCancel);
			View tvConfirm = convertView.findViewById(R.id.tvConfirm);
			// Pay and cancel only for state 2, confirm only for state 3.
			tvPay.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
			tvCancel.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
			tvConfirm.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
			// Listeners are set on every bind because rows are reused, so each captures this row's
			// orderNo.
			tvPay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					orderAction("http://server.example:8080/mlwh-app/order/payOrder.do", orderNo);
				}
			});
			tvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					orderAction("http://server.example:8080/mlwh-app/order/cancelOrder.do", orderNo);
				}
			});
			tvConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					orderAction("http://server.example:8080/mlwh-app/order/confirmAceipt.do", orderNo);
				}
			});
			return convertView;
		}
	}
}
