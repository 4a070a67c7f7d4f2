/*
 * Shows a grid of goods sorted by one of three tabs, with `type` set to "1", "2" or "3", and loads
 * further pages when scrolling stops at the last cell. `loadData` builds the request, and
 * `handler` reads "total" as the page count. For each returned map it appends both the raw map to
 * `gridViewList`, which the adapter displays, and a `GoodsItemInfo` to `goodsInfos`, so both lists
 * share indices. A tap uses that index to pass the goods object and its "zan" value to
 * `ChanpingxiangqiangActivity`. A failed or offline next-page request steps `page` back so the
 * same page is asked for again.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.adapter.GoodsAdapter;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.GoodsItemInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图书列表页
 */
public class TushuliebiaoActivity extends BaseActivity implements AbsListView.OnScrollListener {
	private GridView gridView;
	private RelativeLayout renqi, xinping, jiage, back;
	private TextView tv_renqi, tv_xinping, tv_jiage;
	private View view_renqi, view_xinping, view_jiage;
	private GoodsAdapter adapter;
	/**
	 * Raw item maps shown by the adapter; index i here matches index i in `goodsInfos`.
	 */
	private ArrayList<HashMap<String, Object>> gridViewList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> list_img = new ArrayList<HashMap<String, Object>>();
	private UserInfo userInfo;
	private FinalHttp finalHttp;
	private FinalBitmap finalBitmap;
	private FinalDb finalDb;

	private ArrayList<GoodsItemInfo> goodsInfos = new ArrayList<GoodsItemInfo>();
	/**
	 * `page` is 1-based; `totalPage` comes straight from the reply's "total".
	 */
	private int page = 1, totalPage = 1, size = 1;
	/**
	 * True restarts at page 1 and replaces the grid; false appends the next page.
	 */
	private boolean isRefresh;
	/**
	 * Sort tab sent as the type parameter: "1", "2" or "3".
	 */
	private String type = "";

	/**
	 * what == 0 carries a parsed reply; any other value is treated as a timeout.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			System.out.println(msg);
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				System.out.println(result);
				if (!"".equals(result.get("data") + "")) {
					if (!"".equals(result.get("total"))) {
						// Unlike a count, "total" is used directly as the number of pages.
						totalPage = Integer.parseInt("" + result.get("total"));
						System.out.println(result);
						if (totalPage > 0) {
							if (isRefresh) {
								goodsInfos.clear();
								gridViewList.clear();
							}
							if (!result.get("data").equals("")) {
								// Every map is turned into a `GoodsItemInfo` through a Gson round
								// trip, and the maps themselves are added too, so both lists grow
								// by the same number of entries.
								ArrayList<HashMap<String, Object>> dataList = (ArrayList<HashMap<String, Object>>) result.get("data");
								System.out.println(dataList.get(0).get("sess_id"));
								Gson gson = new Gson();
								for (int i = 0; i < dataList.size(); i++) {
									GoodsItemInfo goodsItemInfo = gson.fromJson(gson.toJson(dataList.get(i)),GoodsItemInfo.class);

									goodsInfos.add(goodsItemInfo);
								}

								gridViewList.addAll(dataList);
								adapter.notifyDataSetChanged();
							} else {
								Toast.makeText(TushuliebiaoActivity.this, "暂无数据", 1000).show();
							}
						} else {
							Toast.makeText(TushuliebiaoActivity.this, "暂无数据", 1000).show();
						}
					} else {
						Toast.makeText(TushuliebiaoActivity.this, "暂无数据", 1000).show();
					}
				} else {
					Toast.makeText(TushuliebiaoActivity.this, "请求失败", 1000).show();
				}
			} else {
				// Undoes the increment made for a next page, so the next scroll requests that same
				// page again.
				if (!isRefresh) page--;
				Toast.makeText(TushuliebiaoActivity.this, "连接超时", 1000).show();
				LoadingDialog.newInstance().dismiss();
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tushuliebiao_activity);
		findViews();
		initViews();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.renqi:
			showTitleBar(tv_renqi, view_renqi);
			getRenqiData();
			break;
		case R.id.xinping:
			showTitleBar(tv_xinping, view_xinping);
			getXinpingData();

			break;
		case R.id.jiage:
			showTitleBar(tv_jiage, view_jiage);
			getJiageData();

			break;

		}
	}

	protected void findViews() {
		renqi = (RelativeLayout) findViewById(R.id.renqi);
		xinping = (RelativeLayout) findViewById(R.id.xinping);
		jiage = (RelativeLayout) findViewById(R.id.jiage);
		tv_renqi = (TextView) findViewById(R.id.text1);
		tv_xinping = (TextView) findViewById(R.id.text2);
		tv_jiage = (TextView) findViewById(R.id.text3);
		view_renqi = (View) findViewById(R.id.view1);
		view_xinping = (View) findViewById(R.id.view2);
		view_jiage = (View) findViewById(R.id.view3);
		back = (RelativeLayout) findViewById(R.id.back);
		gridView = (GridView) findViewById(R.id.tushugridview);

	}

	@SuppressWarnings("unchecked")
	protected void initViews() {
		finalHttp = AppApplication.instance.getFinalHttp();
		finalBitmap = AppApplication.instance.getFinalBitmap();
		finalDb = AppApplication.instance.getFinalDb();
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		renqi.setOnClickListener(this);
		xinping.setOnClickListener(this);
		jiage.setOnClickListener(this);
		back.setOnClickListener(this);

		// The adapter is given `gridViewList` itself, so in-place changes plus
		// `notifyDataSetChanged` redraw it.
		adapter = new GoodsAdapter(gridViewList, this);
		gridView.setAdapter(adapter);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gridView.setOnScrollListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				Intent it = new Intent(TushuliebiaoActivity.this, ChanpingxiangqiangActivity.class);
				// The parsed object and the raw map are read at the same position, which relies on
				// the two lists staying aligned.
				it.putExtra("goodsinfo", (Serializable) goodsInfos.get(position));
				it.putExtra("zan", "" + gridViewList.get(position).get("zan"));
				AppApplication.instance.addActivity(TushuliebiaoActivity.this);
				startActivity(it);
				
			}
		});

		// Opens on the first sort tab.
		getRenqiData();

	}

	/**
	 * Selects sort type "1" and reloads from page 1.
	 */
	private void getRenqiData() {
		int[] is = { R.drawable.book7, R.drawable.book7, R.drawable.book7, R.drawable.book7 };
		gridViewList.clear();
		type = "1";
		isRefresh = true;
		loadData();

	}

	/**
	 * Selects sort type "2" and reloads from page 1.
	 */
	private void getXinpingData() {
		int[] is = { R.drawable.book7, R.drawable.book7, R.drawable.book7, R.drawable.book7 };
		gridViewList.clear();
		type = "2";
		isRefresh = true;
		loadData();
	}

	/**
	 * Selects sort type "3" and reloads from page 1.
	 */
	private void getJiageData() {
		int[] is = { R.drawable.book7, R.drawable.book7, R.drawable.book7, R.drawable.book7 };
		gridViewList.clear();
		type = "3";
		isRefresh = true;
		loadData();
	}

	/**
	 * All three tabs are reset first so only the chosen label and indicator are highlighted.
	 */
	private void showTitleBar(TextView textView, View v) {
		tv_renqi.setTextColor(0xFF666666);
		tv_xinping.setTextColor(0xFF666666);
		tv_jiage.setTextColor(0xFF666666);
		view_renqi.setBackgroundColor(0xF8f8f8);
		view_xinping.setBackgroundColor(0xF8f8f8);
		view_jiage.setBackgroundColor(0xF8f8f8);
		textView.setTextColor(0xFFFE6599);
		v.setBackgroundColor(0xFFFE6599);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// load the next page once scrolling stops at the last item
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// The last cell is visible when its position equals count - 1, e.g. position 9 of 10
			// items.
			if (view.getLastVisiblePosition() == (view.getCount() - 1) && view != null) {
				isRefresh = false;
				loadData();
			}
		}
	}

	/**
	 * On a refresh it clears both lists together before resetting paging; otherwise it advances
	 * `page`, and stops once `page` passes `totalPage`.
	 */
	private void loadData() {
		if (isRefresh) {
			page = 1;
			totalPage = 1;
			gridViewList.clear();
			goodsInfos.clear();
			adapter.notifyDataSetChanged();
		} else {
			page++;
		}

		if (page > totalPage) {
			return;
		}

		if (!NetworkUtil.isNetworkConnected(this)) {
			// Going offline during a next-page load restores `page` so the next scroll retries it.
			if (!isRefresh) page--;
			return;
		}

		LoadingDialog.newInstance().show(this, "");
		// With no stored user, uid is sent empty.
		String uid = "";
		if (userInfo !=null) {
			uid = userInfo.getUserId();
		}
		System.out.println("http://www.bookshop.example/r/shop_goodslist.php?catid=type=&" + type + "&uid=" + uid + "&keywords=&page=" + page + "&pageSize=" + 10);
		finalHttp.getCacheMap("http://www.bookshop.example/r/shop_goodslist.php?catid=&type=" + type + "&uid=" + uid + "&keywords=&page=" + page+ "&pageSize=" + 10, handler);
	}
	
}
