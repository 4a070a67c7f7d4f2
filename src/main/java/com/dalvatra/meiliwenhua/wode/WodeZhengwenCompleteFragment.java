/*
 * Shows the same paged, pull-to-refresh ZwdaItem list as WodeZhengwenActionFragment, but sends
 * state 2 and sets no row click handler. Here the adapter is created in onCreateView before the
 * first request, and RefreshData and setAdapter notify it directly. getListData posts a page
 * request, and ListHandler clears the thread flag and appends rows to arrayList. pageNum, isMore
 * and the flag decide when scrolling or pulling starts a load.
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
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragment;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.ZwdaItem;

import java.util.ArrayList;
import java.util.HashMap;

public class WodeZhengwenCompleteFragment extends BaseFragment {
	public static final String ARG_POSITION = "position";
	private int position;
	PullToRefreshListView lvList; // 先声明，然后onCreateView对该控件初始化
	ListView actualListView;
	ListAdapter adapter = null;
	/**
	 * Same object the adapter holds, so it is only cleared and filled, never replaced while the
	 * adapter exists.
	 */
	public ArrayList<ZwdaItem> arrayList = new ArrayList<ZwdaItem>();
	private int pageNum = 1;
	/**
	 * False after an empty page, which stops further scroll loading until new rows arrive.
	 */
	private boolean isMore = false;

	public static WodeZhengwenCompleteFragment newInstance(int position) {
		WodeZhengwenCompleteFragment f = new WodeZhengwenCompleteFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		position = getArguments().getInt(ARG_POSITION);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(params);

		View view = inflater.inflate(R.layout.frag_list_pull_to, container,
				false);
		lvList = (PullToRefreshListView) view.findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		// 在刷新过程中允许用户滚动内容
		lvList.setScrollingWhileRefreshingEnabled(true);
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_FLING:// 滑翔
					break;
				case SCROLL_STATE_IDLE:// 休息了
					break;
				case SCROLL_STATE_TOUCH_SCROLL:// 拖动
					break;
				}
			}

			// Loads the next page near the end, e.g. 30 rows, first visible 22, 6 visible:
			// 22+6+3=31>30 triggers GetMoreData.
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 当你看不到第几条数据的时候开始加载下一页
				if (totalItemCount > 0
						&& ((firstVisibleItem + visibleItemCount + 3) > totalItemCount)
						&& isMore && !getThread_flag()) {
					GetMoreData();
				}
			}

		});
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull during a running request only closes the indicator.
				if (getThread_flag()) {
					Utils.postRefreshComplete(lvList);
				} else {
					RefreshData();
				}
			}
		});

		// Created before any data arrives, so the list starts bound to the empty arrayList.
		adapter = new ListAdapter(mContext, arrayList);
		actualListView.setAdapter(adapter);
		fl.addView(view);
		getListData();
		return fl;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (arrayList == null || arrayList.size() < 1) {
			// keep the list the adapter already holds
			if (arrayList == null)
				arrayList = new ArrayList<ZwdaItem>();
			RefreshData();
		}
	}

	/**
	 * Depends on onCreateView having created the adapter. Clears the rows and requests page 1,
	 * then closes the indicator, since getListData may return without a reply.
	 */
	void RefreshData() {
		pageNum = 1;
		arrayList.clear();
		adapter.notifyDataSetChanged();
		getListData();
		Utils.postRefreshComplete(lvList);
	}

	/**
	 * pageNum is raised before the request, so a request skipped for lack of network still leaves
	 * it increased.
	 */
	private void GetMoreData() {
		pageNum += 1;
		getListData();
	}

	public void getListData() {
		if (!ServerUrl.isNetworkConnected(mContext)) {
			if (mContext != null)
				shortToast("网络连接不可用");
			return;
		}
		if (getThread_flag())
			return;
		// Cleared first in ListHandler, so the next request can start after any reply.
		setThread_flag(true);
		try {
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("curPage", pageNum + "");
			fields.put("userId", myglobal.user.id);
			fields.put("state", "2");
			postMap("http://api.example:8080/mlwh-app/write/mySentenceCatList.do", fields, ListHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler ListHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			setThread_flag(false);
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					// A missing code becomes the text null and shows resultMsg, itself null when
					// absent.
					String resultCode = result.get("resultCode") + "";
					if ("1".equals(resultCode)) {
						Gson gson = new Gson();
						JSONArray arrays = JSON.parseObject(
								gson.toJson(result.get("data"))).getJSONArray(
								"list");
						for (int i = 0; i < arrays.size(); i++) {
							arrayList.add(new ZwdaItem((JSONObject) arrays.get(i)));
						}
						// Any non-empty page allows more loading; rows are appended after earlier
						// pages.
						isMore = arrays.size() > 0;
						setAdapter();
					} else if (mContext != null) {
						String message = result.get("resultMsg") + "";
						shortToast(message);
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
		}
	};

	/**
	 * After onCreateView the adapter already exists, so this normally only notifies, then closes
	 * the indicator.
	 */
	private void setAdapter() {
		if (adapter == null) {
			adapter = new ListAdapter(mContext, arrayList);
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		Utils.postRefreshComplete(lvList);
	}

	/**
	 * Runs onRefreshComplete 500 ms later on the calling thread's Looper.
	 */
	public void postRefreshComplete(final PullToRefreshListView lvList) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				lvList.onRefreshComplete();
			}
		}, 500);
	}

	/**
	 * Reads directly from the shared list; ids are positions.
	 */
	public class ListAdapter extends BaseAdapter {
		private ArrayList<ZwdaItem> items;

		public ListAdapter(Context context, ArrayList<ZwdaItem> objects) {
			items = objects;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public ZwdaItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ItemViewHolder viewHolder;
			// Inflates a row once and caches its views in the tag; recycled rows reuse the cached
			// ItemViewHolder.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.activity_ct_item, null);
				viewHolder = new ItemViewHolder();
				viewHolder.ivPhoto = (ImageView) v.findViewById(R.id.ivPhoto);
				viewHolder.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
				viewHolder.tvSummary = (TextView) v
						.findViewById(R.id.tvSummary);
				viewHolder.tvTip = (TextView) v.findViewById(R.id.tvTip);
				viewHolder.tvTag = (TextView) v.findViewById(R.id.tvTag);
				v.setTag(viewHolder);
			} else
				viewHolder = (ItemViewHolder) v.getTag();

			ZwdaItem item = items.get(position);
			if (item != null) {
				viewHolder.tvTitle.setText(item.title);
				viewHolder.tvSummary.setText(item.summary);
				viewHolder.tvTip.setText(item.sentCount + "部作品");
				viewHolder.tvTag.setText(item.tag);
			}
			return v;
		}
	}

	public class ItemViewHolder {
		ImageView ivPhoto = null;
		TextView tvTitle = null;
		TextView tvSummary = null;
		TextView tvTip = null;
		TextView tvTag = null;
	}

}
