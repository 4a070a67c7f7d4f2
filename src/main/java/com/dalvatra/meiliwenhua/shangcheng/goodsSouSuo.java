/*
 * Shows a paginated grid of goods from a server search, either by the type id in a serialized
 * sousuoDto extra or by a name string. initView reads the intent, sets the title, picks the search
 * mode in posstion and requests page 1. Pulling down calls RefreshData to clear the list and
 * reload page 1, and scrolling near the end calls onLoadMore for the next page. Each reply reaches
 * handler, which appends the parsed goods to shoopslist, the list GridAdapter renders.
 * rollbackPage undoes a page increment after a failure so the same page can be requested again.
 */
package com.dalvatra.meiliwenhua.shangcheng;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.goodsHome;
import com.dalvatra.meiliwenhua.data.sousuoDto;
import com.dalvatra.meiliwenhua.ui.PullToRefreshStaggeredGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class goodsSouSuo extends BaseActivity {
	StaggeredGridView actualGridView;
	PullToRefreshStaggeredGridView gvGrid;
	/**
	 * 1-based number of the page last requested. It is raised before a load-more request and
	 * lowered again by rollbackPage if that request fails.
	 */
	private int currentPage = 1;
	/**
	 * Total pages from the last successful reply; while it is 0, onLoadMore never requests another
	 * page.
	 */
	private int pagecount = 0;
	private String id = "";
	private String name = "";
	private sousuoDto dto;
	private int posstion = 0;// posstion=1.标签的搜索，posstion=2.搜索框的搜索
	private boolean isRefresh = true;
	/**
	 * Limits the "all loaded" toast to once per touch-scroll gesture; it is reset when a touch
	 * scroll starts and on refresh.
	 */
	private boolean allLoadedShown = false;
	/**
	 * Goods gathered across all loaded pages; only RefreshData clears it.
	 */
	private ArrayList<goodsHome> shoopslist = new ArrayList<goodsHome>();
	GridAdapter adapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goodssousuo);
		initView();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			this.finish();
			break;

		default:
			break;
		}
	}
	
	protected void initView() {
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		dto=(sousuoDto) getIntent().getSerializableExtra("sousuoDto");
		name=getIntent().getStringExtra("name");
		if(dto!=null){
			// A non-empty name from the intent is preferred over the dto's own name for the title.
			if (!"".equals(name)&&!"null".equals(name)) {
				((TextView)findViewById(R.id.tvTopTitle)).setText(name);
			}else{
				((TextView)findViewById(R.id.tvTopTitle)).setText(dto.getName());
			}
			// Mode 1 queries by the dto's type id plus name; mode 2 queries by name with an empty
			// type id. RefreshData and onLoadMore use this value to repeat the same query.
			posstion = 1;
			getdata(dto.getId(), name, 10, 1);
		}else{
			((TextView)findViewById(R.id.tvTopTitle)).setText(name);
			posstion = 2;
			getdata("", name, 10, 1);
		}
		
		gvGrid = (PullToRefreshStaggeredGridView) this
				.findViewById(R.id.gvGrid);
		actualGridView = gvGrid.getRefreshableView();
		gvGrid.setScrollingWhileRefreshingEnabled(true);
		// 刷新界面
		gvGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
			@Override
			public void onRefresh(
					PullToRefreshBase<StaggeredGridView> refreshView) {
				// When getThread_flag() returns true, the pull indicator is closed and no reload
				// is issued.
				if (getThread_flag()) {
					gvGrid.onRefreshComplete();
				} else {
					RefreshData();
				}
			}
		});
		actualGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
					allLoadedShown = false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads more once fewer than three items are left past the visible ones, e.g.
				// first 5 + visible 6 + 3 = 14 > 12 total; an empty grid never triggers it.
				if (firstVisibleItem + visibleItemCount + 3 > totalItemCount
						&& totalItemCount > 0) {
					if (!getThread_flag()) {
						onLoadMore();
					}
				}
			}
		});
		actualGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int pos, long l) {
				// Positions count header views, so subtracting them gives the index into
				// shoopslist; taps on anything outside that range are ignored.
				int i = pos - actualGridView.getHeaderViewsCount();
				if (i < 0 || i >= shoopslist.size())
					return;
				Intent it = new Intent(mContext, shangChengInfo.class);
				it.putExtra("id", shoopslist.get(i).getId());
				startActivity(it);
			}
		});
	}

	/**
	 * Sends goodsCatId empty, and a name of "" or "null" is sent as empty. The handler passed to
	 * postMap receives the reply.
	 */
	private void getdata(String prodTypeId, String name, int pageSize,
			int pageNumber) {
		if (ServerUrl.isNetworkConnected(this)) {
			try {
				showWaitingView();
				HashMap<String, String> maps = new HashMap<String, String>();
				maps.put("goodsCatId", "");
				maps.put("goodsTypeId", prodTypeId);
				if(!"".equals(name)&&!"null".equals(name)){
					maps.put("name", name);
				}else{
					maps.put("name", "");
				}
				maps.put("pageSize", "" + pageSize);
				maps.put("pageNumber", "" + pageNumber);
				postMap("http://api.example:8080/mlwh-app/shop/shopGoodsList.do", maps, handler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Offline, the increment made by onLoadMore is undone so the next scroll retries the
			// same page.
			rollbackPage();
			if(this!=null){
				shortToast("网络连接不可用");
			}
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Every reply, successful or not, first hides the waiting view and ends the
			// pull-to-refresh state.
			hideWaitingView();
			gvGrid.onRefreshComplete();
			switch (msg.what) {
			case 0:// 成功
				@SuppressWarnings({ "unchecked", "unused" })
				HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
				try {
					String resultCode = hashMap.get("resultCode") + "";
					if ("1".equals(resultCode)) {
						Gson gson = new Gson();
						// The raw list is written back to JSON and parsed again through a
						// TypeToken to get typed goodsHome objects.
						String j = gson.toJson(((HashMap<String, Object>) hashMap
								.get("data")).get("list"));
						java.lang.reflect.Type datasetListType = new TypeToken<List<goodsHome>>() {
						}.getType();
						ArrayList<goodsHome> list = gson.fromJson(j,
								datasetListType);
						// pageCount must arrive as an Integer; any other type throws here, and the
						// catch below rolls the page back.
						pagecount = (Integer) ((HashMap<String, Object>) hashMap
								.get("data")).get("pageCount");

						if (list != null && list.size() > 0) {
							shoopslist.addAll(list);
							// Page 1 gets a new adapter; later pages only notify the existing one
							// of the appended items.
							if (currentPage == 1) {
								adapter = new GridAdapter();
								actualGridView.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
					} else {
						// 没数据
						if (currentPage == 1) {
							shortToast("暂无数据");
							// An empty first page still installs an adapter, so the grid shows
							// nothing instead of stale items.
							adapter = new GridAdapter();
							actualGridView.setAdapter(adapter);
						}

					}
					} else {
						// Any resultCode other than "1" is treated as a failure: the page is
						// rolled back and the server's resultMsg is shown.
						rollbackPage();
						if (goodsSouSuo.this != null) {
							String resultMsg = hashMap.get("resultMsg") + "";
							shortToast(resultMsg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					rollbackPage();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				// Any message code other than 0 is treated as a network failure.
				rollbackPage();
				if (goodsSouSuo.this != null) {
					shortToast("网路不给力!");
				}
				break;
			}
		};
	};

	public void RefreshData() {
		isRefresh = true;
		// The list is cleared and the adapter notified before the request, so the grid empties
		// right away.
		shoopslist.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		allLoadedShown = false;
		currentPage = 1;
		if (posstion == 1) {
			getdata(dto.getId(), name, 10, 1);
		} else if (posstion == 2) {
			getdata("", name, 10, 1);
		}
	}

	public void onLoadMore() {
		// With pagecount 3 and currentPage 2, page 3 is requested. At page 3 only the toast is
		// shown, once.
		if (currentPage < pagecount) {
			currentPage++;
			if (isRefresh) {
				isRefresh = false;
			}
			if (posstion == 1) {
				getdata(dto.getId(), name, 10, currentPage);
			} else if (posstion == 2) {
				getdata("", name, 10, currentPage);
			}
		} else if (!allLoadedShown) {
			allLoadedShown = true;
			shortToast("数据已加载完...");
		}
	}

	private void rollbackPage() {
		// Keeps currentPage at 1 or above.
		if (currentPage > 1) {
			currentPage--;
		}
	}
	
	/**
	 * Reads shoopslist directly, so items appended there appear after notifyDataSetChanged.
	 */
	private class GridAdapter extends BaseAdapter {

		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public GridAdapter() {
			super();
		}

		@Override
		public int getCount() {
			return shoopslist.size();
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
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.gr_book_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.shuming);
				holder.zz = (TextView) convertView.findViewById(R.id.zuozhe);
				holder.yuanjia = (TextView) convertView
						.findViewById(R.id.yuanjia);
				holder.xianjia = (TextView) convertView
						.findViewById(R.id.xianjia);
				holder.shu = (ImageView) convertView.findViewById(R.id.tu);
				
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.shu.getLayoutParams();
				// Each cell's image is half the screen width less 19dp, with height in a 128:96
				// ratio; a 300px width gives 300*128/96 = 400px.
				lp.width = (myglobal.SCR_WIDTH - Utils.convertDipToPixels(
								mContext,19.0f)) / 2;
				lp.height = (int)((lp.width * 128.0f) / 96.0f);
				holder.shu.setLayoutParams(lp);
				
				// The holder is stored in the tag so recycled views skip the findViewById lookups.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			goodsHome dto = shoopslist.get(position);
			holder.name.setText(dto.getGoodsName());
			holder.zz.setText("作者:" + dto.getAuthorName());
			holder.yuanjia.setText("¥" + dto.getOrigPrice() + "元");
			// The original price is struck through on every bind, because recycled views may come
			// from any position.
			holder.yuanjia.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			holder.yuanjia.getPaint().setAntiAlias(true);// 抗锯齿
			holder.xianjia.setText("¥" + dto.getSalePrice() + "元");
			showImageByLoader(dto.getHeadImgUrl(), holder.shu, optionsBook,4);
			return convertView;
		}

		class ViewHolder {
			TextView name, zz, yuanjia, xianjia;
			ImageView shu;
		}


	}
}
