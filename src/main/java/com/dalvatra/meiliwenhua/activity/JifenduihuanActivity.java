/*
 * Shows the points-shop goods in a grid, loaded ten per page, and opens a detail screen for a
 * tapped item. initViews wires the grid and starts a refresh, and scrolling to the last cell asks
 * for the next page. The handler parses each reply into goodsInfos, the same list the adapter was
 * built on. page and totalPage carry over between requests. A failed next-page request steps page
 * back so the same page is asked for again.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.adapter.IntegralGoodsAdapter;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.IntegralGoodsInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.UrlServer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 积分兑换（积分商城）
 */
public class JifenduihuanActivity extends BaseActivity implements AbsListView.OnScrollListener {
	private GridView gridView;
	private RelativeLayout back;
	private IntegralGoodsAdapter adapter;
	/**
	 * The adapter is given this list, so the list is changed in place and then followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<IntegralGoodsInfo> goodsInfos = new ArrayList<IntegralGoodsInfo>();
	private FinalHttp finalHttp;

	private int page = 1, totalPage = 1;
	/**
	 * Set true before the first load and false on scroll. The handler reads it when the reply
	 * arrives to decide whether to clear the list.
	 */
	private boolean isRefresh;

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				if (result != null && "1".equals("" + result.get("status"))) {
					// "total" holds the item count; pages of 10
					String totalText = "" + result.get("total");
					if (!"".equals(totalText) && !"null".equals(totalText)) {
						int total = Integer.parseInt(totalText);
						// For example, 21 items give 2 + 1 = 3 pages. A total of 0 gives 0 pages
						// and stops paging.
						totalPage = total % 10 == 0 ? total / 10 : total / 10 + 1;
					} else {
						totalPage = 0;
					}
					// The list is cleared here rather than in loadData, so the old goods stay
					// visible until the new first page arrives.
					if (isRefresh) {
						goodsInfos.clear();
					}
					if (result.get("data") instanceof ArrayList) {
						Gson gson = new Gson();
						ArrayList<IntegralGoodsInfo> temp = gson.fromJson(gson.toJson(result.get("data")),
								new TypeToken<ArrayList<IntegralGoodsInfo>>() {
								}.getType());
						goodsInfos.addAll(temp);
					}
					adapter.notifyDataSetChanged();
					if (goodsInfos.size() == 0) {
						Toast.makeText(JifenduihuanActivity.this, "暂无数据", 1000).show();
					}
				} else {
					// Undoes the increment from loadData so the next scroll asks for the same page
					// again.
					if (!isRefresh) {
						page--;
					}
					Toast.makeText(JifenduihuanActivity.this, "请求失败", 1000).show();
				}
			} else {
				if (!isRefresh) {
					page--;
				}
				Toast.makeText(JifenduihuanActivity.this, "连接超时", 1000).show();
				LoadingDialog.newInstance().dismiss();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jifenduihuan_activity);
		findViews();
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void findViews() {
		back = (RelativeLayout) findViewById(R.id.back);
		gridView = (GridView) findViewById(R.id.jifengridview);
	}

	@Override
	protected void initViews() {
		finalHttp = AppApplication.instance.getFinalHttp();
		back.setOnClickListener(this);
		adapter = new IntegralGoodsAdapter(goodsInfos, this);
		gridView.setAdapter(adapter);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setOnScrollListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(JifenduihuanActivity.this, DuihuanxiangqingActivity.class);
				// The position indexes goodsInfos directly, since the grid has no header or
				// footer.
				intent.putExtra("goodsinfo", goodsInfos.get(position));
				startActivity(intent);
			}
		});
		isRefresh = true;
		loadData();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// load the next page once scrolling stops at the last item
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			isRefresh = false;
			loadData();
		}
	}

	private void loadData() {
		if (isRefresh) {
			page = 1;
			totalPage = 1;
		} else {
			page++;
		}
		// For example, with totalPage 2, the scroll after page 2 sets page to 3 and returns
		// without a request or a dialog.
		if (page > totalPage) {
			return;
		}
		// When offline, a next-page request is rolled back silently and no message is shown.
		if (!NetworkUtil.isNetworkConnected(this)) {
			if (!isRefresh) {
				page--;
			}
			return;
		}
		LoadingDialog.newInstance().show(this, "");
		finalHttp.getMap(UrlServer.INTEGRAL_GOODS_LIST_URL + "?act=list&page=" + page + "&pageSize=" + 10, handler);
	}
}
