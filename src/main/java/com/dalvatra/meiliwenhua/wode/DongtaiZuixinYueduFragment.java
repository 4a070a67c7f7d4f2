/*
 * Loads one user's reading history from the server one page at a time and shows it in a
 * pull-to-refresh list. A pull-down (RefreshData) restarts at page 1 with no rows, and scrolling
 * near the end (GetMoreData) moves to the next page. Both set the shared thread flag and go
 * through getArrItems, which posts userId and curPage to the endpoint chosen by isWode.
 * getArrItemsHandler clears the flag and either appends rows and calls setAdapter or calls
 * onLoadFailed. Each row shows a video or book layout and opens a detail screen based on
 * prodCatId.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragment;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.ZuixinYueduInfo;
import com.dalvatra.meiliwenhua.home.BookReplyListActivity;
import com.dalvatra.meiliwenhua.home.NewsDetailActivity;
import com.dalvatra.meiliwenhua.video.VideoDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Paged list of ZuixinYueduInfo rows for the user given to setUserId.
 */
public class DongtaiZuixinYueduFragment extends BaseFragment
{
	/**
	 * Pull-to-refresh wrapper; actualListView is the ListView inside it, which holds the adapter
	 * and click listener.
	 */
	PullToRefreshListView lvList;
	ListView actualListView;
	
	/**
	 * One-based page index sent as curPage; onLoadFailed rolls it back after a failed load past
	 * page 1.
	 */
	int pageNum = 1;
	/**
	 * Set from the size of each page received; a page with fewer than 10 rows stops scroll loading
	 * until a full page arrives again.
	 */
	boolean isMore = true;
	ListAdapter adapter = null;
	/**
	 * Rows shown by the adapter; the handler appends to it and RefreshData empties it.
	 */
	ArrayList<ZuixinYueduInfo> arrItems = new ArrayList<ZuixinYueduInfo>();
	
	String user_id;
	/**
	 * True when user_id equals the logged-in user's id; it picks the endpoint in getArrItems.
	 */
	boolean isWode;
	
	public DongtaiZuixinYueduFragment(){};
	
	public static DongtaiZuixinYueduFragment newInstance(int position) {
		DongtaiZuixinYueduFragment f = new DongtaiZuixinYueduFragment();
		return f;
	}
	
	/**
	 * Should be set before onResume, which uses this id for the endpoint choice and the first
	 * load.
	 */
	public void setUserId(String _user_id){
		user_id = _user_id;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// The inflated list is placed in a FrameLayout that fills the parent and serves as the
		// root view.
		FrameLayout fl = new FrameLayout(this.getActivity());
		fl.setLayoutParams(params);

		View view = inflater.inflate(R.layout.layout_list, container, false);
		lvList = (PullToRefreshListView) view.findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		initListViewListener();
		
		fl.addView(view);

		return fl;
	}
	
	void initListViewListener()
	{
		lvList.setOnRefreshListener(new OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				// A pull during a running load is ended at once so only one request is active.
				if (getThread_flag())
					Utils.postRefreshComplete(lvList);
				else
					RefreshData();
			}
		});

		lvList.setOnScrollListener(new OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView scrollView,
					int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				// Requests the next page when fewer than three rows remain below the visible
				// window. With 30 rows, first visible 22 and 6 visible, 22+6+3=31 is greater than
				// 30, so the next page loads.
				if (totalItemCount > 0
						&& (firstVisibleItem + visibleItemCount + 3) > totalItemCount)
				{
					if (isMore)
					{
						if (!getThread_flag())
							GetMoreData();
					}
				}
			}
		});

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int pos, long id)
			{
				// Shifts the position down by one and drops any click whose index lies outside
				// arrItems, which includes position 0.
				int i = pos - 1;
				if (i < 0 || i >= arrItems.size())
					return;
			}
		});
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Re-evaluated on every resume, so the endpoint follows the current user_id.
		if (user_id != null && user_id.compareTo(myglobal.user.id)==0)
			isWode = true;
		else
			isWode = false;
		
		// Loads only when there are no rows, so resuming keeps the rows and page already shown.
		if (arrItems == null || arrItems.size() < 1)
		{
			arrItems = new ArrayList<ZuixinYueduInfo>();
			RefreshData();
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	/**
	 * Resets to page 1 and empties the rows, notifying the adapter before the request so old rows
	 * vanish at once. It does nothing while a load is running.
	 */
	private void RefreshData(){
		if (!getThread_flag()){
	        setThread_flag(true);
	        
        	pageNum = 1;
        	arrItems.clear();
        	if (adapter != null)
        		adapter.notifyDataSetChanged();
            getArrItems();
		}
	}
	
	/**
	 * Moves pageNum forward before the request; onLoadFailed moves it back if the load fails.
	 */
	private void GetMoreData(){
		if (!getThread_flag()){
	        setThread_flag(true);
	        
	        pageNum++;
            getArrItems();
		}
	}
	
	/**
	 * Rollback shared by the offline branch and every failure path in the handler. If the load for
	 * page 3 fails, pageNum goes back to 2, so the next scroll asks for page 3 again. Page 1 is
	 * never rolled back. It also stops the refresh indicator, which setAdapter would otherwise
	 * stop.
	 */
	private void onLoadFailed(){
		if (pageNum > 1)
			pageNum--;
		Utils.postRefreshComplete(lvList);
	}
	
	/**
	 * Posts userId and curPage; the reply comes to getArrItemsHandler. With no connection nothing
	 * is sent, so this method clears the flag and rolls back itself.
	 */
	public void getArrItems(){
		if(ServerUrl.isNetworkConnected(mContext)){
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("userId", user_id);
				fields.put("curPage", Integer.toString(pageNum));
				if (isWode)
					postMap("http://api.example:8080/mlwh-app/userInfo/getMyReadingList.do", fields, getArrItemsHandler);
				else
					postMap("http://api.example:8080/mlwh-app/userInfo/getUserReadingList.do", fields, getArrItemsHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			// no request is sent, so release the loading flag here
			setThread_flag(false);
			onLoadFailed();
			if (mContext != null)
				shortToast("网络连接不可用");
		}
	}

	/**
	 * Handles the postMap reply. When msg.what is 0 it carries the result map; any other value is
	 * treated as a network failure. The flag is cleared first so a new load can start after any
	 * outcome.
	 */
	private Handler getArrItemsHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			setThread_flag(false);
			switch (msg.what)
			{
			case 0:
				HashMap<String, Object> maps = (HashMap<String, Object>) msg.obj;
				try
				{
					// Built by string concatenation, so a numeric 1 and the string "1" both match.
					String result = ""+maps.get("resultCode");
					if ("1".equals(result)){
						Gson gson = new Gson();
						// The data value is turned into JSON with Gson and parsed with fastjson to
						// reach its "list" array.
						JSONObject json_data = JSON.parseObject(gson.toJson(maps.get("data")));
						JSONArray json_list = json_data.getJSONArray("list");
			        	for (int i = 0; i < json_list.size(); i++) {
			        		arrItems.add(new ZuixinYueduInfo((JSONObject)json_list.get(i)));
			        	}
			        	if (json_list.size() >= 10)
			        		isMore = true;
			        	else
			        		isMore = false;
			        	
			            setAdapter();
					}
					else{
						onLoadFailed();
						if (mContext != null){
							String resultMsg = ""+maps.get("resultMsg");
							// Concatenation turns a missing resultMsg into the text "null"; in
							// that case no toast is shown.
							if (!"null".equals(resultMsg))
								shortToast(resultMsg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					onLoadFailed();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				onLoadFailed();
				if (mContext != null)
					shortToast("网路不给力!");
				break;
			}
		}
	};
	
	/**
	 * Creates and attaches the adapter on the first success and only notifies it later; either way
	 * it stops the refresh indicator.
	 */
	private void setAdapter() {
		if (adapter == null) {
			adapter = new ListAdapter();
			actualListView.setAdapter(adapter);
		} else
			adapter.notifyDataSetChanged();
		
		Utils.postRefreshComplete(lvList);
    }
	
	private class ListAdapter extends BaseAdapter {
		/**
		 * Obtained from the host activity when setAdapter first builds the adapter after a
		 * successful load.
		 */
		LayoutInflater mInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public ListAdapter() {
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

		/**
		 * Reuses convertView and its tagged ViewHolder when given, so views are looked up only for
		 * new rows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_wode_dongtai_yuedu_item, null);
				
				holder = new ViewHolder();
				holder.ivTouxiang = (ImageView) convertView.findViewById(R.id.touxiang);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.ivBookImage = (ImageView) convertView.findViewById(R.id.ivBookImage);
				holder.tvBookName = (TextView) convertView.findViewById(R.id.tvBookName);
				holder.tvBookDepict = (TextView) convertView.findViewById(R.id.tvBookDepict);
				holder.llBook = (LinearLayout) convertView.findViewById(R.id.llBook);
				holder.ivVideoImage = (ImageView) convertView.findViewById(R.id.ivVideoImage);
				holder.rlVideo = (RelativeLayout) convertView.findViewById(R.id.rlVideo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			final ZuixinYueduInfo info = arrItems.get(position);
			
			showImageByLoader(info.userImg, holder.ivTouxiang, optionsUser, 3);
			holder.tvName.setText(info.userName);
			holder.tvTime.setText(Utils.getChatDateTime2(info.viewAddTime));
			holder.tvBookName.setText(info.name);
			holder.tvBookDepict.setText(info.depict);
			// prodCatId 6 shows the video frame with the image in ivVideoImage and hides the book
			// image; any other value does the opposite. Both visibilities are set on every bind
			// because rows are recycled.
			if (info.prodCatId == 6)
			{
				holder.rlVideo.setVisibility(View.VISIBLE);
				holder.ivBookImage.setVisibility(View.GONE);
				showImageByLoader(info.headImgUrl, holder.ivVideoImage, options, 5);
			}
			else
			{
				holder.rlVideo.setVisibility(View.GONE);
				holder.ivBookImage.setVisibility(View.VISIBLE);
				showImageByLoader(info.headImgUrl, holder.ivBookImage,optionsBook, 4);
			}
			
			// Set again on every bind so a recycled row opens the item it currently shows.
			holder.llBook.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// prodCatId 5 opens NewsDetailActivity, 6 opens VideoDetailActivity and any
					// other value opens BookReplyListActivity; each passes info.id as "IDX".
					if(info.prodCatId == 5){
						Intent it = new Intent(mContext, NewsDetailActivity.class);
						it.putExtra("IDX", info.id);
						startActivity(it);
					} else if (info.prodCatId == 6)
					{
						Intent it = new Intent(mContext, VideoDetailActivity.class);
						it.putExtra("IDX", info.id);
						startActivity(it);
					}
					else {
						Intent it = new Intent(mContext, BookReplyListActivity.class);
						it.putExtra("IDX", info.id);
						startActivity(it);
					}
				}
				
			});
			
			return convertView;
		}
	}
	
	/**
	 * Holds a row's child views, stored as the row view's tag.
	 */
	class ViewHolder {
		ImageView ivTouxiang;
		TextView tvName;
		TextView tvTime;
		LinearLayout llBook;
		TextView tvBookName;
		ImageView ivBookImage;
		ImageView ivVideoImage;
		RelativeLayout rlVideo;
		TextView tvBookDepict;
	}
}
