/*
 * Shows a paged, pull-to-refresh list of one contest's entries fetched from the server. Tapping an
 * entry opens its detail, and while the contest is open a submit button is offered that requires
 * login. RefreshData resets to page 1 and clears the rows, and GetMoreData fires from onScroll
 * near the end of the list. Both go through getData, which posts the request with pageNum.
 * getDataHandler appends the returned rows, sets isMore, and rolls pageNum back when a page fails.
 * The base class's thread flag marks a request in flight and keeps refresh and load-more from
 * overlapping.
 */
package com.dalvatra.meiliwenhua.contribute;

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
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 参赛作品: the entries of one contest ("catId"). A row opens zwProdDetailActivity; while the
 * contest is open ("zwState" 0) the title bar offers 投稿 (zwTougao1Activity).
 */
public class zwProdListActivity extends BaseActivity {
	PullToRefreshListView lvList;
	ListView actualListView;
	ListAdapter adapter = null;
	ArrayList<JSONObject> arrItems = new ArrayList<JSONObject>();
	/**
	 * The page last requested, starting at 1. GetMoreData bumps it before asking, and a failure
	 * undoes the bump so the same page is asked for again.
	 */
	int pageNum = 1;
	/**
	 * Set false once a page returns fewer than 10 rows, which stops onScroll from requesting more
	 * pages. The next successful response sets it again.
	 */
	boolean isMore = true;

	private int zwState = 0;
	private String catId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ct_zwprod_list);

		// zwAction/zwCompleteFragment pass an int (0 open, 1 completed); WodeZhengwen*Fragment
		// pass the contest's state string ("1" open, "2" completed).
		Object st = getIntent().getExtras() == null ? null : getIntent().getExtras().get("zwState");
		// Subtracting 1 maps the string form onto the int form, e.g. "2" gives 1, so only one int
		// comparison is needed below.
		zwState = st instanceof String ? Utils.getIntFromString((String) st) - 1 : getIntent().getIntExtra("zwState", 0);
		catId = getIntent().getStringExtra("catId");
		if (catId == null)
			catId = "";

		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("参赛作品");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.tvTopRight).setVisibility(zwState == 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.tvTopRight).setOnClickListener(this);

		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull while a request is running only closes the refresh indicator and does not
				// start a second request.
				if (getThread_flag())
					Utils.postRefreshComplete(lvList);
				else
					RefreshData();
			}
		});
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page once the visible rows reach within three rows of the end.
				// For example, with 20 rows, first 15 and 3 visible: 15+3+3 = 21 > 20.
				// totalItemCount > 0 keeps it from firing on the empty list.
				if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount + 3 > totalItemCount) && isMore
						&& !getThread_flag())
					GetMoreData();
			}
		});
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
				// Positions include the list's header views, so the header count is subtracted to
				// index arrItems. Taps outside the row range do nothing.
				int i = pos - actualListView.getHeaderViewsCount();
				if (i >= 0 && i < arrItems.size()) {
					Intent it = new Intent(mContext, zwProdDetailActivity.class);
					it.putExtra("IDX", arrItems.get(i).getString("id"));
					startActivity(it);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on every return, so a new entry or a new rating shows up.
		RefreshData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tvTopRight:
			// Submitting needs a logged-in user. Otherwise the login page opens and the submit
			// screen is not started.
			if (!isLogin()) {
				goLoginPage();
				return;
			}
			Intent it = new Intent(mContext, zwTougao1Activity.class);
			it.putExtra("catId", catId);
			it.putExtra("tgId", "");
			startActivity(it);
			break;
		default:
			break;
		}
	}

	private void RefreshData() {
		// Skipped while a request is in flight, so a resume during a load-more does not clear rows
		// that the pending response will append to.
		if (getThread_flag())
			return;
		pageNum = 1;
		// Clearing the rows and notifying the adapter before the request empties the list on
		// screen at once.
		arrItems.clear();
		setAdapter();
		getData();
	}

	private void GetMoreData() {
		pageNum++;
		getData();
	}

	private void getData() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			setThread_flag(true);
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("catId", catId);
			// Guests are sent as user id "0".
			fields.put("userId", isLogin() ? myglobal.user.id : "0");
			fields.put("curPage", "" + pageNum);
			postMap("http://app.example:8080/mlwh-app/write/sentenceProdList.do", fields, getDataHandler);
		} else {
			if (mContext != null)
				shortToast("网络连接不可用");
			// Without a network, the bump from GetMoreData is undone, so the next scroll asks for
			// the same page.
			if (pageNum > 1)
				pageNum--;
			Utils.postRefreshComplete(lvList);
		}
	}

	private Handler getDataHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// The flag is cleared first, whatever the outcome, so later refreshes and scrolls are
			// not blocked.
			setThread_flag(false);
			boolean loaded = false;
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						// The data map is serialized with Gson and reparsed with fastjson to get a
						// JSONObject whose "list" holds the rows.
						JSONObject data = JSON.parseObject(new Gson().toJson(result.get("data")));
						JSONArray list = data.getJSONArray("list");
						for (int i = 0; i < list.size(); i++)
							arrItems.add(list.getJSONObject(i));
						// A full page is taken to be 10 rows, and a shorter page ends paging.
						isMore = list.size() >= 10;
						setAdapter();
						loaded = true;
					} else if (mContext != null) {
						shortToast("" + result.get("resultMsg"));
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
			// A failed or rejected response on a later page undoes that page's bump; page 1 stays
			// at 1.
			if (!loaded && pageNum > 1)
				pageNum--;
			Utils.postRefreshComplete(lvList);
		}
	};

	private void setAdapter() {
		if (adapter == null) {
			adapter = new ListAdapter();
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	private class ListAdapter extends BaseAdapter {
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
			ViewHolder holder;
			if (convertView == null) {
				convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.activity_ct_item, null);
				holder = new ViewHolder();
				holder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.tvSummary = (TextView) convertView.findViewById(R.id.tvSummary);
				holder.tvTip = (TextView) convertView.findViewById(R.id.tvTip);
				holder.tvTag = (TextView) convertView.findViewById(R.id.tvTag);
				holder.tvState = (TextView) convertView.findViewById(R.id.tvState);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			JSONObject item = arrItems.get(position);
			showImageByLoader(Utils.getStrFromObj(item.get("headImgUrl")), holder.ivPhoto, optionsBook, 4);
			holder.tvTitle.setText(Utils.getStrFromObj(item.get("name")));
			holder.tvSummary.setText(Utils.getStrFromObj(item.get("depict")));
			holder.tvTip.setText("作者：" + Utils.getStrFromObj(item.get("userName")));
			holder.tvTag.setText(Utils.getStrFromObj(item.get("avgMark")) + "分");
			// The state label does not apply to entries and is hidden on every row, recycled ones
			// included.
			holder.tvState.setVisibility(View.GONE);
			return convertView;
		}
	}

	class ViewHolder {
		ImageView ivPhoto;
		TextView tvTitle, tvSummary, tvTip, tvTag, tvState;
	}
}
