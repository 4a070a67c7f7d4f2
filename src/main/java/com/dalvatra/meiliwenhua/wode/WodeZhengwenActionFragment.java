/*
 * Shows a paged, pull-to-refresh list of ZwdaItem rows for the current user and opens
 * zwProdListActivity for a tapped row. onCreateView wires the list and its listeners and requests
 * the first page. getListData posts the request, ListHandler appends the parsed rows to arrayList,
 * and setAdapter binds or refreshes the list. The thread flag from BaseFragment is set before each
 * request and cleared in the handler, so only one request runs at a time. pageNum, isMore and
 * arrayList are the state that scrolling, pull-to-refresh and onResume share.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragment;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.contribute.zwProdListActivity;
import com.dalvatra.meiliwenhua.data.ZwdaItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * @ClassName: WodeZhengwenActionFragment
 * @Description: 活动中
 * 
 */
public class WodeZhengwenActionFragment extends BaseFragment {
	public static final String ARG_POSITION = "position";
	private int position;
	PullToRefreshListView lvList; // 先声明，然后onCreateView对该控件初始化
	ListView actualListView;
	ListAdapter adapter = null;
	/**
	 * Backing list passed by reference to ListAdapter; it is cleared and refilled in place, so the
	 * adapter always reads the current rows.
	 */
	public ArrayList<ZwdaItem> arrayList = new ArrayList<ZwdaItem>();
	/**
	 * Page sent as curPage, counted from 1: reset to 1 on refresh and raised by one for each
	 * further page.
	 */
	private int pageNum = 1;
	/**
	 * Set from the last reply: an empty page turns it false, which stops scroll-triggered loading
	 * until a refresh brings rows again.
	 */
	private boolean isMore = false;

	/**
	 * The index goes into the arguments so onCreate can read it back, including when the system
	 * recreates the fragment.
	 */
	public static WodeZhengwenActionFragment newInstance(int position) {
		WodeZhengwenActionFragment f = new WodeZhengwenActionFragment();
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
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions from the refreshable list count the pull-to-refresh header row, so
				// subtracting one maps a tap onto arrayList; a tap on the header gives -1 and is
				// ignored.
				position = position - 1;
				if (position < 0 || position >= arrayList.size())
					return;
				Intent it = new Intent(mContext, zwProdListActivity.class);
				it.putExtra("zwState", arrayList.get(position).state);
				it.putExtra("catId", arrayList.get(position).id);
				startActivity(it);
			}
		});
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

			// Prefetches when the last visible row is within three rows of the end, e.g. 20 rows,
			// first visible 10, 8 visible: 10+8+3=21>20 loads the next page.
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
				// While a request runs, the pull is only closed instead of starting a second
				// request.
				if (getThread_flag()) {
					Utils.postRefreshComplete(lvList);
				} else {
					RefreshData();
				}
			}
		});

		fl.addView(view);
		getListData();
		return fl;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when nothing is loaded, so coming back to the screen keeps the pages
		// already shown.
		if (arrayList == null || arrayList.size() < 1) {
			arrayList.clear();
			RefreshData();
		}
	}

	/**
	 * Old rows vanish before page 1 is requested. The indicator is closed here because getListData
	 * may return early and never reply.
	 */
	void RefreshData() {
		pageNum = 1;
		arrayList.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		getListData();
		Utils.postRefreshComplete(lvList);
	}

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
		// Set before posting and cleared first thing in ListHandler, whatever the outcome.
		setThread_flag(true);
		try {
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("curPage", pageNum + "");
			fields.put("userId", myglobal.user.id);
			fields.put("state", "1");
			postMap("http://api.example:8080/mlwh-app/write/mySentenceCatList.do", fields, ListHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler ListHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Cleared before parsing, so a failed or malformed reply still lets the next load
			// start.
			setThread_flag(false);
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					// String concatenation turns a missing resultCode into the text null, which
					// goes to the message branch.
					String resultCode = result.get("resultCode") + "";
					if ("1".equals(resultCode)) {
						// data is serialized back to JSON with Gson and reparsed with fastjson to
						// reach its list array; rows are appended, so page 2 follows page 1.
						Gson gson = new Gson();
						JSONArray arrays = JSON.parseObject(
								gson.toJson(result.get("data"))).getJSONArray(
								"list");
						for (int i = 0; i < arrays.size(); i++) {
							arrayList.add(new ZwdaItem((JSONObject) arrays.get(i)));
						}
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
	 * The adapter is created on the first successful reply and wraps arrayList itself; each call
	 * then notifies the list and closes the refresh indicator.
	 */
	private void setAdapter() {
		if (adapter == null) {
			adapter = new ListAdapter(mContext, arrayList);
			actualListView.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
		Utils.postRefreshComplete(lvList);
	}

	/**
	 * Closes the indicator after 500 ms on the calling thread, which needs a Looper for new
	 * Handler().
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
			// New rows are inflated and their child views cached in an ItemViewHolder tag;
			// recycled rows reuse that tag.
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
				// Count plus a fixed suffix, e.g. sentCount 5 shows 5部作品.
				viewHolder.tvTip.setText(item.sentCount + "部作品");
				viewHolder.tvTag.setText(item.tag);
				imageLoader.displayImage(item.image, viewHolder.ivPhoto,
						options);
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
