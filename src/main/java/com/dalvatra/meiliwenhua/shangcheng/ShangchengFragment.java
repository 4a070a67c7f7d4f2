/*
 * Shows the shop home screen: a pull-to-refresh staggered grid of goods, topped by a header banner
 * of ads that advances by itself. When the goods list is empty on resume, RefreshData resets
 * paging and posts to the shop-home endpoint. getdataHandler then replaces the ads, appends the
 * first goods page, records the page count and builds both adapters. Scrolling near the bottom
 * calls GetMoreData, whose page requests are answered by allhandler, which appends to the same
 * shoopslist. The banner timer is one runnable that reposts itself on handler every 5 s until
 * removeCallbacks stops it.
 */
package com.dalvatra.meiliwenhua.shangcheng;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragment;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.goodsHome;
import com.dalvatra.meiliwenhua.home.BookReplyListActivity;
import com.dalvatra.meiliwenhua.ui.LoopViewPager;
import com.dalvatra.meiliwenhua.ui.PullToRefreshStaggeredGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShangchengFragment extends BaseFragment {
	public static final String ARG_POSITION = "position";
	StaggeredGridView actualGridView;
	PullToRefreshStaggeredGridView gvGrid;
	RelativeLayout llGallery;
	private LoopViewPager vpGallery;
	private CirclePageIndicator mIndicator;
	/**
	 * Read from the arguments in onCreate.
	 */
	public int page_index;
	/**
	 * 1-based page number of the last goods page requested; reset to 1 by RefreshData.
	 */
	private int currentPage = 1;
	/**
	 * Total goods pages reported by the server. While it is 0, GetMoreData requests nothing,
	 * because currentPage (1) is not below it.
	 */
	private int pagecount = 0;
	GridAdapter adapter = null;
	private ArrayList<goodsHome> avdlist = new ArrayList<goodsHome>();
	private ArrayList<goodsHome> shoopslist = new ArrayList<goodsHome>();
	private BannerAdapter adpVpGallery;
	private Handler handler = new Handler();

	/**
	 * Each run reposts itself, so once posted the banner keeps advancing every 5000 ms until
	 * RefreshData or onDestroyView removes it.
	 */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			flyBanner();
			handler.postDelayed(this, 5000);
		}
	};

	public static ShangchengFragment newInstance(int position) {
		ShangchengFragment f = new ShangchengFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		f.setArguments(b);
		return f;
	}

	@SuppressWarnings("unused")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Expects the bundle set by newInstance; a fragment built without arguments has none to
		// read here.
		page_index = getArguments().getInt(ARG_POSITION);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// The inflated layout is wrapped in this full-size FrameLayout, which is what the fragment
		// returns as its view.
		FrameLayout fl = new FrameLayout(getActivity());/* 外层的frameLayout */
		fl.setLayoutParams(params);

		View view = inflater
				.inflate(R.layout.fragment_shangcheng, container, false);
		gvGrid = (PullToRefreshStaggeredGridView) view
				.findViewById(R.id.gvGrid);
		actualGridView = gvGrid.getRefreshableView();
		gvGrid.setScrollingWhileRefreshingEnabled(true);

		initListViewListener();

		View v = getActivity().getLayoutInflater().inflate(
				R.layout.layout_banner, null);
		llGallery = (RelativeLayout) v.findViewById(R.id.llGallery);
		vpGallery = (LoopViewPager) v.findViewById(R.id.vpGallery);
		mIndicator = (CirclePageIndicator) v.findViewById(R.id.indicator);

		// 设置轮播大小
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) llGallery
				.getLayoutParams();
		// The banner fills the screen width, and its height is a quarter of that, e.g. 1080 px
		// wide gives (int)(1080 * 0.25) = 270 px tall.
		param.width = myglobal.SCR_WIDTH;
		param.height = (int) (param.width * 0.25f);
		llGallery.setLayoutParams(param);

		// 设置listview的头布局
		actualGridView.addHeaderView(v);
		fl.addView(view);

		return fl;
	}

	void initListViewListener() {
		gvGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<StaggeredGridView>() {
			@Override
			public void onRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
				// While getThread_flag() is true, a pull only closes the refresh indicator and
				// does not reload.
				if (getThread_flag()) {
					gvGrid.onRefreshComplete();
					return;
				}
				RefreshData();
			}
		});
		actualGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 根据firstVisibleItem、visibleItemCount和totalItemCount判断页面是否滚动到最底部
				// 最底部自动加载更多（翻页）
				if (totalItemCount <= 0) {
					return;
				}
				// Loads more once fewer than three items remain below the visible window, e.g.
				// first 10 + visible 8 + 3 = 21 > 20 total triggers.
				if ((firstVisibleItem + visibleItemCount + 3) > totalItemCount) {
					if (getThread_flag()) {
						return;
					}
					GetMoreData();
				}
			}
		});

		actualGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int pos, long l) {
						// Subtracts the header so pos 1 maps to shoopslist index 0; a tap on the
						// banner header gives -1 and is ignored.
						int nPos = pos - 1;
						if (nPos >= 0 && nPos < shoopslist.size()) {
							Intent it = new Intent(mContext, shangChengInfo.class);
							it.putExtra("id", shoopslist.get(nPos).getId());
							startActivity(it);
						}
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only loads when there are no goods, so coming back from a detail screen keeps the list
		// and its scroll state.
		if (shoopslist == null || shoopslist.size() < 1) {
			shoopslist = new ArrayList<goodsHome>();
			RefreshData();
		}
		// Page tracking is paired with onPageEnd in onPause under the same page name.
		MobclickAgent.onPageStart("商城首页");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("商城首页");
	}

	@Override
	public void onDestroyView() {

		try {
			// Stops the self-reposting banner runnable, so it no longer moves vpGallery after this
			// view is destroyed.
			handler.removeCallbacks(runnable);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		super.onDestroyView();
	}

	private void RefreshData() {

		currentPage = 1;
		pagecount = 0;
		// Clears both lists and notifies the grid so the old goods disappear before new data
		// arrives.
		shoopslist.clear();
		avdlist.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// Removes the pending banner tick, because setBannerAdapter posts a fresh one when the new
		// ads load; without this, refreshes would stack timers.
		handler.removeCallbacks(runnable);
		getdata();

		gvGrid.onRefreshComplete();
	}

	private void GetMoreData() {
		// With pagecount 3, pages 2 and 3 are requested on later scrolls, and then nothing more.
		if (currentPage < pagecount) {
			currentPage++;
			getalldata(10, currentPage);
		}
	}

	/**
	 * Both response handlers call this. It creates the grid adapter on the first call and
	 * afterwards only notifies it.
	 */
	private void setAdapter() {
		if (adapter == null) {
			adapter = new GridAdapter();
			actualGridView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		gvGrid.onRefreshComplete();
	}

	private void flyBanner() {
		if (avdlist.size() >= 1 && vpGallery != null) {
			// Moves one page forward with a smooth scroll. Nothing happens until ads exist and the
			// pager is bound.
			vpGallery.setCurrentItem((vpGallery.getCurrentItem()+1), true);
		} 
	}

	/**
	 * Rebuilds the banner adapter on each first-page response and starts the 5 s timer, but only
	 * when at least one ad came back.
	 */
	private void setBannerAdapter() {
		if (avdlist.size() > 0) {
			adpVpGallery = new BannerAdapter();
			vpGallery.setAdapter(adpVpGallery);
			mIndicator.setViewPager(vpGallery);

			// 每5秒滚动一次图片
			handler.postDelayed(runnable, 5000);
		}
	}

	// 获取广告信息
	private void getdata() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				// 提交显示
				showWaitingView();
				
				// 提交数据
				HashMap<String, String> fields = new HashMap<String, String>();
				// The home request sends size 100 and pageSize 10 as strings.
				fields.put("size", "100");
				fields.put("pageSize", "10");

				postMap("http://shop.example:8080/app/api/shopHome.do", fields,getdataHandler);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
		}

	}
	
	//获取商品信息
	private void getalldata(int pageSize,int pageIndex) {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				// 提交显示
				getdataHandler.sendEmptyMessage(5);
				// 提交数据
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("pageNumber", ""+pageIndex);
				fields.put("pageSize", ""+pageSize);

				postMap("http://shop.example:8080/app/shop/shopGoodsList.do", fields,allhandler);
			} catch (Exception ex) {
				getdataHandler.sendEmptyMessage(6);
				ex.printStackTrace();
			}
		} else {
			getdataHandler.sendEmptyMessage(6);
			if (getActivity() != null) {
				shortToast("网络连接不可用");
			}
		}
	}

	/**
	 * Every message first hides the waiting view. what 0 carries the parsed response map, and any
	 * other unmatched value shows a network toast.
	 */
	private Handler getdataHandler = new Handler(){
		@SuppressWarnings({ "unchecked" })
		@Override
		public void handleMessage(Message msg) {
			// 隐藏
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {					
					// 处理显示
					String status = "" + result.get("resultCode");
					HashMap<String, Object> resultData = (HashMap<String, Object>) result.get("data");
					// resultCode "1" means success; any other code shows the server's resultMsg.
					if ("1".equals(status)) {
						Gson gson= new Gson();
						// Serialising the generic map back to JSON and reading it with a TypeToken
						// turns data.ads.list into goodsHome objects. The ads list is replaced,
						// not appended.
						avdlist = gson.fromJson(gson.toJson(((HashMap<String, Object>)resultData.get("ads")).get("list")),
								new TypeToken<List<goodsHome>>() {}.getType());
						ArrayList<goodsHome> base = gson.fromJson(gson.toJson(((HashMap<String, Object>)resultData.get("goods")).get("list")),
								new TypeToken<List<goodsHome>>() {}.getType());
						if (base != null && base.size() > 0) {
							// pageCount is read only when goods came back, and it must be an
							// Integer; another type throws and ends in the error toast below.
							pagecount = (Integer)(((HashMap<String, Object>)resultData.get("goods")).get("pageCount"));
							shoopslist.addAll(base);
						}
						// A missing ads or goods object throws before this point, so neither
						// adapter is built and the catch shows the error toast.
						setBannerAdapter();
						setAdapter();
					} else {
								if (getActivity() != null) {
									String msg2 = "" + result.get("resultMsg");
									shortToast(msg2);
								}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			case 5:
				showWaitingView();
				break;
			case 6:
				hideWaitingView();
				break;
			default:
				if (getActivity() != null) {
					shortToast("网路不给力!");
				}
				break;
			}
		}
	};
	
	@SuppressWarnings("unchecked")
	private Handler allhandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// 隐藏
			hideWaitingView();
			
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;

				try {					
					// 处理显示
					String status = "" + result.get("resultCode");
					HashMap<String, Object> resultData = (HashMap<String, Object>) result.get("data");
					if ("1".equals(status)) {
							Gson gson= new Gson();
							ArrayList<goodsHome> base = gson
									.fromJson(
											gson.toJson(resultData.get("list")),
											new TypeToken<List<goodsHome>>() {
											}.getType());
							if (base != null && base.size() > 0) {
								pagecount = (Integer)(resultData.get("pageCount"));
								shoopslist.addAll(base);
							}
							setAdapter();
					} else {
						if (getActivity() != null) {
							String msg2 = "" + result.get("resultMsg");
							shortToast(msg2);
						}
					}

				} catch (Exception ex) {
					shortToast("抱歉数据异常");
				}
				break;
			default:
				if (getActivity() != null) {
					shortToast("网路不给力!");
				}
				break;
			}
					
		}
		
	};
	
	/**
	 * Each page shows avdlist.get(position). The position string stored in the view's tag is read
	 * back on click to choose the ad.
	 */
	public class BannerAdapter extends PagerAdapter implements
			IconPagerAdapter {

		private int m_nSelPos = 0;
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService("layout_inflater");

		public BannerAdapter() {

		}

		@Override
		public int getCount() {
			return avdlist.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View childView = mInflater.inflate(R.layout.layout_banner_item,
					null);
			TextView tvTitle = (TextView) childView.findViewById(R.id.tvTitle);
			tvTitle.setText("");
			childView.findViewById(R.id.tvTitle).setVisibility(View.GONE);
			ImageView ivImg = (ImageView) childView.findViewById(R.id.ivImg);

			String strImgUrl = avdlist.get(position).getImgUrl();
			showImageByLoader(strImgUrl, ivImg, optionsEmpty, 2);

			childView.setTag("" + position);
			childView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						int nPos = Integer.parseInt((String) v.getTag());
						if (nPos >= 0 && nPos < avdlist.size()) {
							String type=avdlist.get(nPos).getType();
							String link=avdlist.get(nPos).getLink();
							// Type "1" opens goods detail with the link minus its first six
							// characters, and type "2" opens the reply list with the link minus
							// its first five. A shorter link throws and is caught below.
							if("1".equals(type)){
								Intent intent=new Intent(getActivity(), shangChengInfo.class);
								intent.putExtra("id", link.substring(6,link.length()));
								startActivity(intent);
							} else if("2".equals(type)){
								Intent intent=new Intent(getActivity(), BookReplyListActivity.class);
								intent.putExtra("IDX", link.substring(5,link.length()));
								startActivity(intent);
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
			// instantiateItem returns the view itself, so isViewFromObject compares it by equals
			// and destroyItem removes it.
			container.addView(childView, 0);
			return childView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}

		@Override
		public int getIconResId(int index) {
			return 0;
		}
	}

	/**
	 * Two-column grid over shoopslist, using ViewHolder tags to reuse inflated item views.
	 */
	private class GridAdapter extends BaseAdapter {
		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService("layout_inflater");

		public GridAdapter() {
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

		class ViewHolder {
			TextView name;
			TextView zz;
			TextView yuanjia;
			TextView xianjia;
			ImageView shu;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.gr_book_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.shuming);
				holder.zz = (TextView) convertView.findViewById(R.id.zuozhe);
				holder.yuanjia=(TextView) convertView.findViewById(R.id.yuanjia);
				holder.xianjia=(TextView) convertView.findViewById(R.id.xianjia);
				holder.shu = (ImageView) convertView.findViewById(R.id.tu);

				// Column width is half of the screen width minus 19 dp, e.g. (1080 − 57 px) / 2 =
				// 511. The height keeps a 96:128 ratio, giving (int)(511 × 128 / 96) = 681.
				int iImgWidth, iImgHeight;
				iImgWidth = (myglobal.SCR_WIDTH - Utils.convertDipToPixels(
						mContext, 19)) / 2;
				iImgHeight = (int) (iImgWidth * 128.0f / 96.0f);
				LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) holder.shu
						.getLayoutParams();
				imgParams.width = iImgWidth;
				imgParams.height = iImgHeight;
				holder.shu.setLayoutParams(imgParams);
				// Sizing happens only when a new view is inflated, and recycled views keep that
				// size.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			goodsHome tmp = shoopslist.get(position);
			holder.name.setText(tmp.getGoodsName());
			holder.zz.setText("作者:" + tmp.getAuthorName());
			
			holder.yuanjia.setText("¥"+tmp.getOrigPrice()+"元");
			// setFlags replaces all paint flags, so antialiasing is turned back on in the next
			// line after the strike-through is set.
			holder.yuanjia.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			holder.yuanjia.getPaint().setAntiAlias(true);
			
			holder.xianjia.setText("¥"+tmp.getSalePrice()+"元");

			showImageByLoader(tmp.getHeadImgUrl(), holder.shu, optionsBook,
					4);
			return convertView;
		}

	}

}
