/*
 * Shows a paged, pull-to-refresh list of news items for one category, whose id comes from the
 * "prodId" intent extra, under a header with the category name and image; it also lets the user
 * subscribe to or unsubscribe from that category. onResume starts the first load when the list is
 * empty. getArrItems posts the page number, and getArrItemsHandler appends the returned items,
 * fills the header and decides whether more pages exist. A thread flag from the base class stops
 * requests from overlapping: each request method sets it and each handler clears it.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.GridShareActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.NewsInfo;
import com.dalvatra.meiliwenhua.home.NewsDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class QuwenListActivity extends BaseActivity {
	
	
	String prodId;
	
	RelativeLayout rlguanzhu;
	TextView tvGuanzhu, tvYiGuanzhu;
	
	TextView tvProdName;
	ImageView ivProdImage;
	
	PullToRefreshListView lvList;
	ListView actualListView;
	/**
	 * One-based page index sent as curPage; GetMoreData raises it before requesting, and it is
	 * lowered again when that request fails or never starts.
	 */
	int pageNum = 1;
	/**
	 * True while the last page held at least 10 items; the scroll listener loads further pages
	 * only while it is set.
	 */
	boolean isMore = true;
	ListAdapter adapter = null;
	/**
	 * Backing list read directly by ListAdapter; RefreshData clears it and getArrItemsHandler
	 * appends to it.
	 */
	ArrayList<NewsInfo> arrItems = new ArrayList<NewsInfo>();

	/**
	 * Filled from the list response; prodTypeId, not prodId, is the key the subscribe and
	 * unsubscribe requests send, so it stays null until a page has loaded.
	 */
	String prodTypeId, prodTypeImg, prodTypeName;
	
	/**
	 * 1 means subscribed, 0 means not; the handlers set it and the click on rlguanzhu reads it to
	 * choose which request to send.
	 */
	int guanzhu = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_quwenlist);
		
		prodId = getIntent().getStringExtra("prodId");
		
		rlguanzhu = (RelativeLayout) findViewById(R.id.rlguanzhu);
		tvGuanzhu = (TextView) findViewById(R.id.tvGuanzhu);
		tvYiGuanzhu = (TextView) findViewById(R.id.tvYiGuanzhu);
		
		initView();
	}
	
	public void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		
		lvList = (PullToRefreshListView)findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		initListViewListener();
		
		// The starting visibility shows the subscribed label, matching the starting guanzhu value
		// of 1.
		tvGuanzhu.setVisibility(View.GONE);
		tvYiGuanzhu.setVisibility(View.VISIBLE);
		rlguanzhu.setOnClickListener(this);
		
		findViewById(R.id.ivTopRight).setOnClickListener(this);
		
		View v = getLayoutInflater().inflate(R.layout.layout_quwen_list_header, null);
		tvProdName = (TextView) v.findViewById(R.id.tvProdName);
		ivProdImage = (ImageView) v.findViewById(R.id.ivImage);
		// The header is added before any adapter is set, which older ListView versions require;
		// together with the refresh header it shifts item positions by two.
		actualListView.addHeaderView(v);
		
		// Hidden until the first successful page arrives; getArrItemsHandler makes it visible.
		lvList.setVisibility(View.INVISIBLE);
	}
	
	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	// While a request is running, only the refresh animation is ended, so pulling down
            	// never starts a second request.
            	if(getThread_flag())
            		Utils.postRefreshComplete(lvList);
            	else
            		RefreshData();
            }
        });
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView v, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads the next page once fewer than three rows remain past the visible ones,
				// e.g. total 22, first 12, visible 8 gives 12+8+3 = 23 > 22, which triggers.
				if(totalItemCount>0 && (firstVisibleItem+visibleItemCount+3>totalItemCount) && isMore && !getThread_flag()) {
					GetMoreData();
				}
	        }
	        @Override
	        public void onScrollStateChanged(AbsListView arg0, int arg1) {
	        }
	    });
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        
	        public void onItemClick(final AdapterView<?> adapterView, View view, final int pos, long l) {
	        	// skip the refresh header and the list header view
	        	int i = pos-2;
	        	// Taps on the two header rows give a negative index, and a position past the list
	        	// end is ignored; e.g. position 2 opens arrItems[0].
	        	if(i<0 || arrItems.size()<=i) return;
        		Intent it = new Intent(mContext, NewsDetailActivity.class);
        		it.putExtra("IDX", arrItems.get(i).id);
        		it.putExtra("KIND", arrItems.get(i).prodTypeName);
        		startActivity(it);
	        }
	    });
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.ivTopBack:
				finish();
				break;
			case R.id.rlguanzhu:
				// A subscribed state sends the unsubscribe request, any other value sends the
				// subscribe request; the view only changes once the handler sees success.
				if(guanzhu==1)
					cancelGuanzhu();
				else
					guanzhu();
				break;
			case R.id.ivTopRight:
				Intent it = new Intent(mContext, GridShareActivity.class);
				it.putExtra("title", getString(R.string.app_name));
				it.putExtra("content", prodTypeName);
				it.putExtra("imageURL", prodTypeImg);
				// The shared link carries the category id from the intent, not the prodTypeId from
				// the response.
				it.putExtra("linkURL", "http://app-server.example:8080/mlwh-app/share/fenxiang.do?func=quwenlei&id="+prodId);
				it.putExtra("call_type", GridShareActivity.SHARE_NORMAL);
				startActivity(it);
				break;
		}
	}
	
	// 关注
	private Handler guanzhuHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The waiting view and the thread flag are cleared before the result is checked, so a
			// failed call still lets the user retry.
			hideWaitingView();
			setThread_flag(false);
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>)msg.obj;
				try {
					// Concatenating with "" turns a numeric or string 1 into "1", and a missing
					// code into "null", which counts as failure.
					String status = result.get("resultCode") + "";
					if("1".equals(status)) {
						guanzhu = 1;
						tvGuanzhu.setVisibility(View.GONE);
						tvYiGuanzhu.setVisibility(View.VISIBLE);
						Toast tostada = Toast.makeText(mContext, "您已成功订阅！", Toast.LENGTH_SHORT);
						tostada.setGravity(Gravity.CENTER, 0, 0);
						tostada.show();
						// Leaves the switch early so the success path skips the final break and
						// its shared error handling.
						break;
					} else {
						if(mContext!=null) {
							String message = result.get("resultMsg") + "";
							shortToast(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				if(mContext!=null) {
					shortToast("网路不给力!");
				}
				break;
			}
		}
	};
	
	// 取消关注
	private Handler cancelGuanzhuHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideWaitingView();
			setThread_flag(false);
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>)msg.obj;
				try {
					String status = result.get("resultCode") + "";
					if("1".equals(status)) {
						// Success switches to the unsubscribed state and swaps the two labels,
						// mirroring guanzhuHandler.
						guanzhu = 0;
						tvGuanzhu.setVisibility(View.VISIBLE);
						tvYiGuanzhu.setVisibility(View.GONE);
						Toast tostada = Toast.makeText(mContext, "您已取消订阅！", Toast.LENGTH_SHORT);
						tostada.setGravity(Gravity.CENTER, 0, 0);
						tostada.show();
						break;
					} else {
						if(mContext!=null) {
							String message = result.get("resultMsg") + "";
							shortToast(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				if(mContext!=null) {
					shortToast("网路不给力!");
				}
				break;
			}
		}
	};
	
	private Handler getArrItemsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideWaitingView();
			setThread_flag(false);
			// The pull-to-refresh animation ends on every outcome, success or not.
			Utils.postRefreshComplete(lvList);
			switch (msg.what) {
			case 0:
				@SuppressWarnings("unchecked")
				HashMap<String, Object> result = (HashMap<String, Object>)msg.obj;
				try {
					String status = result.get("resultCode") + "";
					if("1".equals(status)) {
						Gson gson = new Gson();
						// The data map is turned into JSON text with Gson and parsed again with
						// fastjson, so nested values become JSONObject and JSONArray.
						JSONObject data = JSON.parseObject(gson.toJson(result.get("data")));
						JSONArray list = data.getJSONArray("list");
						
						prodTypeId = data.getString("prodTypeId");
						prodTypeImg = data.getString("prodTypeImg");
						prodTypeName = data.getString("prodTypeName");
						tvProdName.setText(prodTypeName);
						showImageByLoader(prodTypeImg, ivProdImage, options, 1);
						
						// Items are appended, not replaced; RefreshData empties the list before
						// page 1 is requested.
						for(int i=0; i<list.size(); i++) 
							arrItems.add(new NewsInfo((JSONObject) list.get(i)));

						// A page of 10 or more items means another page may exist; e.g. a page of
						// 7 sets isMore false and stops further loading on scroll.
						if(list.size()>=10)
							isMore = true;
						else
							isMore = false;
						setAdapter();
						lvList.setVisibility(View.VISIBLE);
						break;
					} else {
						if(mContext!=null) {
							String message = result.get("resultMsg") + "";
							shortToast(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				// Reached only when the server reports failure or parsing throws; the page number
				// goes back so the same page is asked for again, but never drops below 1.
				if(pageNum>1) pageNum--;
				break;
			default:
				if(pageNum>1) pageNum--;
				if(mContext!=null) {
					shortToast("网路不给力!");
				}
				break;
			}
		}
	};
	
	private void guanzhu() {
		if(ServerUrl.isNetworkConnected(mContext)) {
			try {
				setThread_flag(true);
				HashMap<String, String> fields = new HashMap<String, String>();
				// postMap sends the result to guanzhuHandler, which clears the thread flag set
				// just before.
				fields.put("userId", myglobal.user.id); //用户id
				fields.put("prodTypeId", prodTypeId); //类别id
				
				postMap("http://app-server.example:8080/mlwh-app/userInfo/collectProd5.do", fields, guanzhuHandler);
				showWaitingView();
			} catch (Exception e) {
				setThread_flag(false);
				e.printStackTrace();
			}
		} else {
			if(mContext!=null) {
				shortToast("网络连接不可用");
			}
		}
	}
	
	private void cancelGuanzhu() {
		if(ServerUrl.isNetworkConnected(mContext)) {
			try {
				setThread_flag(true);
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("userId", myglobal.user.id); //用户id
				fields.put("prodTypeId", prodTypeId); //类别id
				
				postMap("http://app-server.example:8080/mlwh-app/userInfo/deleteCollectProd5.do", fields, cancelGuanzhuHandler);
				showWaitingView();
			} catch (Exception e) {
				setThread_flag(false);
				e.printStackTrace();
			}
		} else {
			if(mContext!=null) {
				shortToast("网络连接不可用");
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The list is loaded only when it is empty, so returning from the detail or share screen
		// keeps the pages already shown.
		if(arrItems==null || arrItems.size()<1) {
			arrItems = new ArrayList<NewsInfo>();
			RefreshData();
		}
	}
	
	private void RefreshData() {
		// A refresh while a request is in flight is dropped, not queued.
		if(getThread_flag()) return;
		pageNum = 1;
		arrItems.clear();
		// The adapter is notified right after clearing so the ListView does not keep drawing rows
		// that are gone.
		if(adapter!=null) adapter.notifyDataSetChanged();
		getArrItems();
	}
	
	private void GetMoreData() {
		if(getThread_flag() || !isMore) return;
		pageNum ++;
		getArrItems();
		// If getArrItems did not set the flag (no network, or an exception before postMap), the
		// increment is undone, so the next scroll asks for the same page.
		if(!getThread_flag()) pageNum--;
	}
	
	private void setAdapter() {
		if(adapter==null) {
			adapter = new ListAdapter();
			actualListView.setAdapter(adapter);
		} else
			adapter.notifyDataSetChanged();
		// Also ends the refresh animation here, in case a refresh started before any data arrived.
		Utils.postRefreshComplete(lvList);
	}
	
	public void getArrItems() {
		if(ServerUrl.isNetworkConnected(mContext)) {
			try {
				setThread_flag(true);
				HashMap<String, String> fields = new HashMap<String, String>();
				// The server key prodTypeId carries the id taken from the intent.
				fields.put("prodTypeId", prodId);
				fields.put("curPage", Integer.toString(pageNum));
				postMap("http://app-server.example:8080/mlwh-app/userInfo/quwenList.do", fields, getArrItemsHandler);
				showWaitingView();
			} catch (Exception e) {
				setThread_flag(false);
				e.printStackTrace();
			}
		} else {
			if(mContext!=null) {
				shortToast("网络连接不可用");
			}
		}
	}
	
	class ViewHolder {
		LinearLayout llImages;
		ImageView ivImage;
		ImageView ivImage1;
		ImageView ivImage2;
		ImageView ivImage3;
		TextView tvTitle;
		TextView tvKind;
		TextView tvCount;
		TextView tvTime;
	}
	
	/**
	 * Rows are read straight from arrItems by position; getItem returns null, so callers such as
	 * the item click listener index arrItems themselves.
	 */
	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        public ListAdapter() {}
        public int getCount() {
            return arrItems.size();
        }
        public Object getItem(int i) {
            return null;
        }
        public long getItemId(int i) {
            return i;
        }
        public View getView(int i, View cv, ViewGroup parent) {
        	ViewHolder holder;
			if (cv == null) {
				cv = mInflater.inflate(R.layout.layout_news_item, null);
				holder = new ViewHolder();
				holder.llImages = (LinearLayout)cv.findViewById(R.id.llImages);
				holder.ivImage = (ImageView) cv.findViewById(R.id.ivImage);
				holder.ivImage1 = (ImageView) cv.findViewById(R.id.ivImage1);
				holder.ivImage2 = (ImageView) cv.findViewById(R.id.ivImage2);
				holder.ivImage3 = (ImageView) cv.findViewById(R.id.ivImage3);
				holder.tvTitle = (TextView) cv.findViewById(R.id.tvTitle);
				holder.tvKind = (TextView) cv.findViewById(R.id.tvKind);
				holder.tvCount = (TextView) cv.findViewById(R.id.tvCount);
				holder.tvTime = (TextView) cv.findViewById(R.id.tvTime);
				
				// Three thumbnails share one row: screen width minus 40dp, split by 3, with a
				// 76:58 width-to-height ratio; e.g. 1080px width and 40dp = 120px gives 960/3 =
				// 320 wide and 320*58/76 = 244 high.
				int iWidth = (int)((myglobal.SCR_WIDTH - Utils.convertDipToPixels(mContext, 40))/3.0F);
				int iHeight = (int)(iWidth*58.0F/76.0F);

				RelativeLayout.LayoutParams param0 = (RelativeLayout.LayoutParams) holder.ivImage.getLayoutParams();
				param0.width = iWidth;
				param0.height = iHeight;
				holder.ivImage.setLayoutParams(param0);
				
				LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) holder.ivImage1.getLayoutParams();
				param1.width = iWidth;
				param1.height = iHeight;
				holder.ivImage1.setLayoutParams(param1);
				
				LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) holder.ivImage2.getLayoutParams();
				param2.width = iWidth;
				param2.height = iHeight;
				holder.ivImage2.setLayoutParams(param2);
				
				LinearLayout.LayoutParams param3 = (LinearLayout.LayoutParams) holder.ivImage3.getLayoutParams();
				param3.width = iWidth;
				param3.height = iHeight;
				holder.ivImage3.setLayoutParams(param3);
				
				// Sizing runs only when a row view is inflated; recycled views keep their sizes
				// through the holder tag.
				cv.setTag(holder);
			} else {
				holder = (ViewHolder) cv.getTag();
			}
			
			NewsInfo info = arrItems.get(i);
			
			// With no second image URL the row shows one image and a 50dp title; otherwise three
			// images and a 25dp title. Both branches reset the title height because the view may
			// be recycled from the other layout.
			if(Utils.isEmpty(info.headImgUrl1)) {
				holder.llImages.setVisibility(View.GONE);
				holder.ivImage.setVisibility(View.VISIBLE);
				showImageByLoader(info.headImgUrl, holder.ivImage, optionsEmpty, 2);
				LinearLayout.LayoutParams param4 = (LinearLayout.LayoutParams) holder.tvTitle.getLayoutParams();
				param4.height = Utils.convertDipToPixels(mContext, 50);
				holder.tvTitle.setLayoutParams(param4);
			} else {
				holder.llImages.setVisibility(View.VISIBLE);
				holder.ivImage.setVisibility(View.GONE);
				showImageByLoader(info.headImgUrl, holder.ivImage1, optionsEmpty, 2);
				showImageByLoader(info.headImgUrl1, holder.ivImage2, optionsEmpty, 2);
				showImageByLoader(info.headImgUrl2, holder.ivImage3, optionsEmpty, 2);
				LinearLayout.LayoutParams param4 = (LinearLayout.LayoutParams) holder.tvTitle.getLayoutParams();
				param4.height = Utils.convertDipToPixels(mContext, 25);
				holder.tvTitle.setLayoutParams(param4);
			}
			
			holder.tvTitle.setText(info.name);
			holder.tvKind.setText(info.prodTypeName);
			holder.tvCount.setText(info.commentCount);
			holder.tvTime.setText(Utils.getChatDateTime(info.addTime));
			
            return cv;
        }
	}
}
