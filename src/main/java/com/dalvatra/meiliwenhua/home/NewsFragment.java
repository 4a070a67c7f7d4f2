/*
 * Shows a pull-to-refresh list of news items under an auto-advancing banner pager, and fills both
 * from two server requests. RefreshData resets to page 1, clears both lists, then sends the item
 * request and the banner request. Scrolling near the end calls GetMoreData for the next page. Two
 * Handlers parse the replies into arrItems and arrBanners and rebind the adapters. The base
 * class's thread flag gates refresh, paging and the login broadcast, and the item handler clears
 * it. A self-reposting Runnable pages the banner every 5 seconds until it is removed on refresh or
 * view destruction.
 */
package com.dalvatra.meiliwenhua.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragment;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.AdvertInfo;
import com.dalvatra.meiliwenhua.data.NewsInfo;
import com.dalvatra.meiliwenhua.ui.LoopViewPager;
import com.dalvatra.meiliwenhua.wode.Web;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsFragment extends BaseFragment {
	PullToRefreshListView lvList;
	ListView actualListView;
	
	MyBroadcastReceiver myReceiver;
	
	/**
	 * Caches one row's views in the row's tag, so findViewById runs once per inflated row rather
	 * than once per bind.
	 */
	class ViewHolder{
		LinearLayout		llImages;
		ImageView			ivImage;
		ImageView			ivImage1;
		ImageView			ivImage2;
		ImageView			ivImage3;
		TextView			tvTitle;
		TextView			tvKind;
		TextView			tvCount;
		TextView			tvTime;
	}
	/**
	 * The 1-based page sent as curPage. It is raised before a load-more request and lowered back
	 * when that request fails, so the next scroll asks for the same page again.
	 */
	int pageNum = 1;
	/**
	 * Stays true while the last page returned at least 10 items; onScroll only requests more while
	 * it is set.
	 */
	boolean isMore = true;
	ArrayList<NewsInfo> arrItems = new ArrayList<NewsInfo>();
	/**
	 * An empty banner list makes onResume reload everything.
	 */
	public ArrayList<AdvertInfo> arrBanners = new ArrayList<AdvertInfo>();

	private class ListAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public ListAdapter() {
			// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE. getActivity()
			// must be non-null here, so the adapter is created only after a response arrives while
			// the fragment is attached.
			mInflater = (LayoutInflater) getActivity().getSystemService("layout_inflater");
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
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.layout_news_item, null);
				holder = new ViewHolder();
				holder.llImages = (LinearLayout)convertView.findViewById(R.id.llImages);
				
				holder.ivImage = (ImageView)convertView.findViewById(R.id.ivImage);
				holder.ivImage1 = (ImageView)convertView.findViewById(R.id.ivImage1);
				holder.ivImage2 = (ImageView)convertView.findViewById(R.id.ivImage2);
				holder.ivImage3 = (ImageView)convertView.findViewById(R.id.ivImage3);
				holder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
				holder.tvKind = (TextView)convertView.findViewById(R.id.tvKind);
				holder.tvCount = (TextView)convertView.findViewById(R.id.tvCount);
				holder.tvTime = (TextView)convertView.findViewById(R.id.tvTime);
				
				// The three thumbnails share the screen width minus 40dp. With a 1080px screen at
				// density 3 (40dp = 120px): (1080 - 120) / 3 = 320px wide and 320 * 58 / 76 =
				// 244px high.
				int iWidth = (int) ((myglobal.SCR_WIDTH - Utils.convertDipToPixels(mContext, 40)) / 3.0f);
		        int iHeight = (int) (iWidth * 58 / 76.0f);
				
		        // ivImage sits in a RelativeLayout and the other three in a LinearLayout. Each
		        // cast must match its parent's params type or a ClassCastException is thrown.
		        RelativeLayout.LayoutParams param0 = (RelativeLayout.LayoutParams)(holder.ivImage.getLayoutParams());			
			    param0.width = iWidth;
			    param0.height = iHeight;
			    holder.ivImage.setLayoutParams(param0);
		        
			    LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams)(holder.ivImage1.getLayoutParams());			
			    param1.width = iWidth;
			    param1.height = iHeight;
			    holder.ivImage1.setLayoutParams(param1);
		        
			    LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams)(holder.ivImage2.getLayoutParams());			
			    param2.width = iWidth;
			    param2.height = iHeight;
			    holder.ivImage2.setLayoutParams(param2);
		        
			    LinearLayout.LayoutParams param3 = (LinearLayout.LayoutParams)(holder.ivImage3.getLayoutParams());			
			    param3.width = iWidth;
			    param3.height = iHeight;
			    holder.ivImage3.setLayoutParams(param3);
		        
				// Sizing runs only on first inflate, because a recycled row keeps the params
				// already set.
				convertView.setTag(holder);
			}				
			else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			final NewsInfo info = arrItems.get(position);
			// The URLs pick the layout. With no first URL the row is text only with a 25dp title.
			// With a first URL but no second it shows one image and a 50dp title. With both it
			// shows the three-image strip, and the third image only when headImgUrl2 is set. Each
			// branch sets visibility and title height, because a recycled row still carries the
			// previous item's state.
			if(Utils.isEmpty(info.headImgUrl)){
				holder.llImages.setVisibility(View.GONE);
				holder.ivImage.setVisibility(View.GONE);
								
				LinearLayout.LayoutParams param4 = (LinearLayout.LayoutParams)(holder.tvTitle.getLayoutParams());
				param4.height = Utils.convertDipToPixels(mContext, 25);
				holder.tvTitle.setLayoutParams(param4);
			}
			else if(Utils.isEmpty(info.headImgUrl1)){
				holder.llImages.setVisibility(View.GONE);
				holder.ivImage.setVisibility(View.VISIBLE);
				showImageByLoader(info.headImgUrl, holder.ivImage, optionsNews, 6);
				
				LinearLayout.LayoutParams param4 = (LinearLayout.LayoutParams)(holder.tvTitle.getLayoutParams());
				param4.height = Utils.convertDipToPixels(mContext, 50);
				holder.tvTitle.setLayoutParams(param4);
			}
			else{
				holder.llImages.setVisibility(View.VISIBLE);
				holder.ivImage.setVisibility(View.GONE);
				showImageByLoader(info.headImgUrl, holder.ivImage1, optionsNews, 6);
				showImageByLoader(info.headImgUrl1, holder.ivImage2, optionsNews, 6);
				if(!Utils.isEmpty(info.headImgUrl2)){
					showImageByLoader(info.headImgUrl2, holder.ivImage3, optionsNews, 6);
					holder.ivImage3.setVisibility(View.VISIBLE);
				}else
					holder.ivImage3.setVisibility(View.GONE);
				
				LinearLayout.LayoutParams param4 = (LinearLayout.LayoutParams)(holder.tvTitle.getLayoutParams());
				param4.height = Utils.convertDipToPixels(mContext, 25);
				holder.tvTitle.setLayoutParams(param4);
			}
			holder.tvTitle.setText(info.name);
			holder.tvKind.setText(info.prodTypeName);
			holder.tvCount.setText(info.commentCount);
			holder.tvTime.setText(Utils.getChatDateTime(info.addTime));
			
			return convertView;
		}
	}
	
	ListAdapter adapter = null;

	/**
	 * position is ignored; each call returns a fresh fragment.
	 */
	public static NewsFragment newInstance(int position) {
		NewsFragment f = new NewsFragment();
		return f;
	}
	
	public NewsFragment() {

	}

	public void onDestroy() {		
		if (myReceiver != null) {
			if(myReceiver != null)
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
		}

		super.onDestroy();
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered in onCreate, so a login that completes while this fragment exists reloads
		// page 1 of the items. The banners are not reloaded.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.logincomplete");

		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}

	RelativeLayout llGallery;
	private LoopViewPager vpGallery;
	private CirclePageIndicator mIndicator;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated list is wrapped in a FrameLayout that fills its parent.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(params);
		
		View view = inflater.inflate(R.layout.layout_list, container, false);
		lvList = (PullToRefreshListView) view.findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		// Scrolling during a refresh still fires onScroll, but GetMoreData does nothing while the
		// flag is set.
		lvList.setScrollingWhileRefreshingEnabled(true);
		initListViewListener();
		
		View v = getActivity().getLayoutInflater().inflate(R.layout.layout_banner, null);         
		llGallery = (RelativeLayout)v.findViewById(R.id.llGallery);
		vpGallery = (LoopViewPager) v.findViewById(R.id.vpGallery);
		mIndicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
		
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)(llGallery.getLayoutParams());           
        param.width = myglobal.SCR_WIDTH;
        // The banner height is a quarter of the screen width; a 1080px screen gives 270px.
        param.height = (int)(0.25f * param.width);
        llGallery.setLayoutParams(param);   
        
		// The header is added here, before setAdapter, which runs only after the first item
		// response. Older Android versions require that order. This header plus the
		// pull-to-refresh header is why click positions are shifted by 2.
		actualListView.addHeaderView(v);
		
		fl.addView(view);	     
	     return fl;
	}
	
	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A request is already running, so this only ends the pull animation.
				if (getThread_flag()) {
					Utils.postRefreshComplete(lvList);
				}else
					RefreshData();
			}
		});

		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Prefetch fires when fewer than three rows remain below the visible ones. With 22
				// rows (2 headers + 20 items), first visible 12 and 8 visible: 12 + 8 + 3 = 23 >
				// 22, so it loads. onScroll fires many times, and the flag blocks duplicate
				// requests.
				if (totalItemCount > 0 && ((firstVisibleItem + visibleItemCount + 3) > totalItemCount)) {
					if (isMore == true) {
						if (getThread_flag() == false) {
							GetMoreData();
						}
					}
				}
			}
		});
		
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
				
				// skip the pull-to-refresh header and the banner header
				int i = pos - 2;
				// Taps on the headers or the footer fall outside arrItems and are ignored.
				if (i < 0 || i >= arrItems.size())
					return;
				Intent it = new Intent(mContext, NewsDetailActivity.class);
				it.putExtra("IDX", arrItems.get(i).id);
				it.putExtra("KIND", arrItems.get(i).prodTypeName);
				startActivity(it);
			}
		});
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when no banners are held, so returning to a loaded fragment does not
		// refetch. The adapter reads the arrItems field on each call, so swapping in a new list is
		// seen.
		if (arrBanners == null || arrBanners.size() < 1) {
			arrBanners = new ArrayList<AdvertInfo>();
			arrItems = new ArrayList<NewsInfo>();
			RefreshData();
		}
	}

	@Override
	public void onDestroyView() {
		try{
			// Stops auto-paging so the Runnable does not touch the pager after its view is
			// destroyed.
			handler.removeCallbacks(runnable);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		if (myReceiver != null) {
			if(myReceiver != null)
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
		}
		super.onDestroyView();
	}
	
	/**
	 * Clears both lists and notifies both adapters so no stale rows stay on screen. It also
	 * removes the paging Runnable so setBannerAdapter does not start a second timer.
	 */
	private void RefreshData() {
		if (getThread_flag() == false) {
			setThread_flag(true);
			pageNum = 1;
			arrItems.clear();
			arrBanners.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			if (adpVpGallery != null)
				adpVpGallery.notifyDataSetChanged();
			try {
				handler.removeCallbacks(runnable);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Both requests go out under one flag set, and only the item handler clears the flag.
			getArrItems();
			getArrBanners();
		}
	}

	private void GetMoreData() {
		if (getThread_flag() == false) {
			setThread_flag(true);
			if (isMore) {
				// Raised before the request; the item handler or getArrItems lowers it again on
				// failure.
				pageNum++;
				getArrItems();
			}
		}
	}
	
	/**
	 * The first successful response creates and binds the adapter, and later ones only notify it.
	 * Either way the pull animation ends.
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
	
	
	private Handler handler = new Handler();
	/**
	 * Each run advances the banner one page and schedules itself again 5 seconds later.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			flyBanner();
			handler.postDelayed(this, 5000);
		}
	};	
	
	private void flyBanner() {
		if(arrBanners.size() >= 1 && vpGallery != null)
			vpGallery.setCurrentItem(vpGallery.getCurrentItem() + 1, true);
	}
	
	private BannerAdapter adpVpGallery;
	/**
	 * Sets the banner adapter and starts the automatic paging
	 */
	private void setBannerAdapter() {
		// Runs only when banners arrived. A new adapter is bound each time and the 5-second paging
		// starts.
		if (arrBanners.size() > 0) {
			adpVpGallery = new BannerAdapter();
			vpGallery.setAdapter(adpVpGallery);
			mIndicator.setViewPager(vpGallery);			
			handler.postDelayed(runnable, 5000);
		}
	}
	
	public class BannerAdapter extends PagerAdapter implements IconPagerAdapter {
		private int m_nSelPos = 0;

		LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/**
		 * To get the number of views, that is the count of banners
		 */
		public int getCount() {
			return arrBanners.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The title is hidden. The position is stored as a string tag so the click handler can
			// recover the banner index.
			View childView = mInflater.inflate(R.layout.layout_banner_item, null);
			((TextView)childView.findViewById(R.id.tvTitle)).setText("");
			childView.findViewById(R.id.tvTitle).setVisibility(View.GONE);			
			String strImgUrl = arrBanners.get(position).imgUrl;
			showImageByLoader(strImgUrl, (ImageView) childView.findViewById(R.id.ivImg), optionsEmpty, 2);
			childView.setTag("" + position);
			childView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						int nPos = Integer.parseInt((String) v.getTag());
						// The bounds check covers a click after a refresh has cleared or shrunk
						// arrBanners.
						if (nPos >= 0 && nPos < arrBanners.size()) {
							Intent it = new Intent(mContext, Web.class);
							it.putExtra("URL", arrBanners.get(nPos).link);
							it.putExtra("xieyi", "banner");
							startActivity(it);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// The view is added at index 0; destroyItem removes it by reference.
			container.addView(childView, 0);
			return childView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		/**
		 * To check is the view from object or not
		 * 
		 * @param view
		 * @param object
		 * @return
		 */
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so the view and the key object compare
			// equal.
			return view.equals(object);
		}

		/**
		 * To remove the view from the viewpager
		 * 
		 * @param container
		 * @param position
		 * @param view
		 */
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}

		@Override
		public int getIconResId(int index) {
			return 0;
		}
	}
	
	/**
	 * A message with what == 0 carries a HashMap reply and is read here; any other value counts as
	 * a network failure.
	 */
	private Handler getArrItemsHandler = new Handler() {
		public void handleMessage(Message msg) {
			boolean ok = false;
			switch (msg.what) {
			case 0:
				HashMap<String, Object> hashResult = (HashMap<String, Object>) msg.obj;

				try {
					// Appending "" turns a missing code into "null", so it falls into the error
					// branch instead of throwing.
					String strResultCode = hashResult.get("resultCode") + "";
					if ("1".equals(strResultCode)) {
						Gson gson = new Gson();
						// The data object is serialized back with Gson, then parsed with fastjson
						// to reach its "list" array. A missing "list" throws and shows the
						// data-error toast.
						JSONArray list = JSON.parseObject(gson.toJson(hashResult.get("data"))).getJSONArray("list");
						
						for (int i = 0; i < list.size(); i++) {
							arrItems.add(new NewsInfo((JSONObject) list.get(i)));
						}
						// A page of fewer than 10 items ends paging. For example, 7 items sets
						// isMore to false.
						if (list.size() >= 10)
							isMore = true;
						else
							isMore = false;

						setAdapter();
						ok = true;
					} else {
						if (mContext != null) {
							String strMsg = hashResult.get("resultMsg") + "";
							shortToast(strMsg);
						}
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
			// A failed page above 1 is rolled back so the next scroll retries it; page 1 stays at
			// 1.
			if (!ok && pageNum > 1)
				pageNum--;
			// The flag is cleared on every path, failures included, which unblocks refresh and
			// paging.
			setThread_flag(false);
		}
	};
	
	private Handler getArrBannersHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				HashMap<String, Object> hashResult = (HashMap<String, Object>) msg.obj;

				try {
					String strResultCode = hashResult.get("resultCode") + "";
					if ("1".equals(strResultCode)) {
						Gson gson = new Gson();
						// Unlike the item reply, the banner data is parsed directly as a JSON
						// array.
						JSONArray list = JSON.parseArray(gson.toJson(hashResult.get("data")));
						
						for (int i = 0; i < list.size(); i++) {
							arrBanners.add(new AdvertInfo((JSONObject) list.get(i)));
						}
						

						setBannerAdapter();
					} else {
						if (mContext != null) {
							String strMsg = hashResult.get("resultMsg") + "";
							shortToast(strMsg);
						}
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
	
	
	public void getArrItems() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {			
				HashMap<String, String> fields = new HashMap<String, String>();
				// userId is sent only when a user is logged in.
				if(isLogin())
					fields.put("userId", myglobal.user.id);
				
				fields.put("curPage", Integer.toString(pageNum));		
				postMap("http://api.example:8080/mlwh-app/library/quwenList.do", fields, getArrItemsHandler);
			} catch (Exception e) {
				e.printStackTrace();
				// No handler message will follow this failure, so the page rollback and flag reset
				// are done here.
				if (pageNum > 1)
					pageNum--;
				setThread_flag(false);
			}
		} else {
			if (mContext != null)
				shortToast("网络连接不可用");
			if (pageNum > 1)
				pageNum--;
			setThread_flag(false);
		}
	}
	
	public void getArrBanners() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {			
				HashMap<String, String> fields = new HashMap<String, String>();	
				fields.put("pid", "90");		
				fields.put("size", "3");	
				postMap("http://api.example:8080/mlwh-app/sysad/sysAdList.do", fields, getArrBannersHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Banner failures leave the flag alone; only the item path clears it.
			if (mContext != null)
				shortToast("网络连接不可用");
		}
	}
	
	public class MyBroadcastReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals("com.dalvatra.meiliwenhua.logincomplete")) {
					// While a request is running the broadcast is dropped, and no reload happens
					// for this login.
					if (getThread_flag() == false) {
						setThread_flag(true);

						pageNum = 1;
						arrItems.clear();
						getArrItems();
					}
				}
			}
		}
	}

}
