/*
 * Loads one user's forum replies from the server one page at a time and shows them in a
 * pull-to-refresh list. A pull-down runs RefreshData, which starts again from page 1 with no rows.
 * Scrolling near the end runs GetMoreData, which moves to the next page. Both set the shared
 * thread flag and call getArrItems, which posts userId and curPage to one of two endpoints.
 * getArrItemsHandler clears the flag, appends the parsed rows, sets isMore and binds them through
 * setAdapter. onResume sets isWode, which picks the endpoint, and starts the first load when there
 * are no rows.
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
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.comm.TopicDetailActivity;
import com.dalvatra.meiliwenhua.common.BaseFragment;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.ZuixinShequPinglunInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Paged list of ZuixinShequPinglunInfo rows for the user given to setUserId.
 */
public class DongtaiZuixinShequPinglunFragment extends BaseFragment
{
	/**
	 * Pull-to-refresh wrapper around actualListView; the inner ListView gets the adapter and the
	 * item click listener.
	 */
	PullToRefreshListView lvList;
	ListView actualListView;
	
	/**
	 * One-based page index sent as curPage; after a successful load it is the last page appended.
	 */
	int pageNum = 1;
	/**
	 * Set from the size of the last page received; a page shorter than 10 rows stops scroll
	 * loading until a later load returns a full page.
	 */
	boolean isMore = true;
	ListAdapter adapter = null;
	/**
	 * Rows shown by the adapter; the handler appends to it and RefreshData empties it.
	 */
	ArrayList<ZuixinShequPinglunInfo> arrItems = new ArrayList<ZuixinShequPinglunInfo>();
	
	String user_id;
	/**
	 * True when user_id matches the logged-in user's id; getArrItems uses it to choose between the
	 * two endpoints.
	 */
	boolean isWode;
	
	public DongtaiZuixinShequPinglunFragment(){};
	
	public static DongtaiZuixinShequPinglunFragment newInstance(int position) {
		DongtaiZuixinShequPinglunFragment f = new DongtaiZuixinShequPinglunFragment();
		return f;
	}
	
	/**
	 * Should be called before onResume, which compares this id and starts the first load with it.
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
		
		// The inflated list sits in a FrameLayout that fills the parent, and that frame is
		// returned as the fragment's root view.
		FrameLayout fl = new FrameLayout(this.getActivity());
		fl.setLayoutParams(params);

		View view = inflater.inflate(R.layout.layout_list, container, false);
		lvList = (PullToRefreshListView) view.findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		// The listeners need both lvList and actualListView, so they are attached only after both
		// views are found.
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
				// While a load is running, the pull is ended at once instead of starting a second
				// request.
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
				// Fires when fewer than three rows are left below the visible ones. With 20 rows,
				// first visible 10 and 8 visible, the sum is 10+8+3=21, which is greater than 20,
				// so the next page is requested. totalItemCount>0 keeps an empty list from asking
				// for page 2.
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
				// Shifts the position down by one and ignores any click whose shifted index falls
				// outside arrItems, including position 0.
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
		
		// Worked out again on every resume, so the next load uses the endpoint for the current
		// user_id.
		if (user_id != null && user_id.compareTo(myglobal.user.id)==0)
			isWode = true;
		else
			isWode = false;
		
		// Loads only when there are no rows, so coming back to the fragment keeps the rows and
		// page already loaded.
		if (arrItems == null || arrItems.size() < 1)
		{
			arrItems = new ArrayList<ZuixinShequPinglunInfo>();
			RefreshData();
		}
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	/**
	 * Clears the rows and notifies the adapter before sending the request, so old rows are not
	 * shown while page 1 loads. It does nothing while another load runs.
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
	 * Moves pageNum forward before the request; a failed load steps it back.
	 */
	private void GetMoreData(){
		if (!getThread_flag()){
	        setThread_flag(true);
	        
	        pageNum++;
            getArrItems();
		}
	}
	
	/**
	 * Posts userId and curPage; getArrItemsHandler receives the reply. Without a connection no
	 * request goes out, so the else branch must undo the page step and stop the indicator itself,
	 * or later loads would stay blocked.
	 */
	public void getArrItems(){
		if(ServerUrl.isNetworkConnected(mContext)){
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("userId", user_id);
				fields.put("curPage", Integer.toString(pageNum));
				if (isWode)
					postMap("http://api.example:8080/mlwh-app/userInfo/getMyBbsReplyList.do", fields, getArrItemsHandler);
				else
					postMap("http://api.example:8080/mlwh-app/userInfo/getUserBbsReplyList.do", fields, getArrItemsHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			// no request is sent, so release the loading flag here
			setThread_flag(false);
			// Undoes GetMoreData's step, so the same page is requested on the next scroll.
			if (pageNum > 1)
				pageNum--;
			Utils.postRefreshComplete(lvList);
			if (mContext != null)
				shortToast("网络连接不可用");
		}
	}

	/**
	 * Handles the postMap reply. When msg.what is 0 it carries a map with resultCode, resultMsg
	 * and data; any other value counts as a network failure.
	 */
	private Handler getArrItemsHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The flag is cleared first, so any outcome allows a new load.
			setThread_flag(false);
			// Stays false unless rows were appended. After the switch, false steps the page back
			// and stops the indicator, because setAdapter, which would stop it, was not reached.
			boolean loaded = false;
			switch (msg.what)
			{
			case 0:
				HashMap<String, Object> maps = (HashMap<String, Object>) msg.obj;
				try
				{
					// Concatenating with a string means a numeric 1 and the string "1" both count
					// as success.
					String result = ""+maps.get("resultCode");
					if ("1".equals(result)){
						Gson gson = new Gson();
						// The data value is written out with Gson and read back with fastjson to
						// get a JSONObject whose "list" array holds the rows.
						JSONObject json_data = JSON.parseObject(gson.toJson(maps.get("data")));
						JSONArray json_list = json_data.getJSONArray("list");
			        	for (int i = 0; i < json_list.size(); i++) {
			        		arrItems.add(new ZuixinShequPinglunInfo((JSONObject)json_list.get(i)));
			        	}
			        	loaded = true;
			        	if (json_list.size() >= 10)
			        		isMore = true;
			        	else
			        		isMore = false;
			        	
			            setAdapter();
					}
					else{
						if (mContext != null){
							String resultMsg = ""+maps.get("resultMsg");
							shortToast(resultMsg);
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
			if (!loaded)
			{
				if (pageNum > 1)
					pageNum--;
				Utils.postRefreshComplete(lvList);
			}
		}
	};
	
	/**
	 * On the first success it creates and attaches the adapter; after that it only notifies the
	 * adapter. Both paths stop the pull-to-refresh indicator.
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
		 * Taken from the host activity when the adapter is built, which happens only after a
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
		 * Reuses convertView and its ViewHolder when one is given, so the findViewById lookups run
		 * only for newly inflated rows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_wode_dongtai_shequ_pinglunde_item, null);
				
				holder = new ViewHolder();
				holder.ivTouxiang = (ImageView) convertView.findViewById(R.id.touxiang);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvPinglunle = (TextView) convertView.findViewById(R.id.tvPinglunle);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvTopicTitle = (TextView) convertView.findViewById(R.id.tvTopicTitle);
				holder.tvTopicContent = (TextView) convertView.findViewById(R.id.tvTopicContent);
				holder.llTopic = (LinearLayout) convertView.findViewById(R.id.llTopic);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			final ZuixinShequPinglunInfo info = arrItems.get(position);
			
			// A new listener is set on every bind, so a recycled row opens the topic of the row it
			// now shows, passing topicId.
			holder.llTopic.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent it = new Intent(mContext, TopicDetailActivity.class);
					it.putExtra("topicId", info.topicId);
					startActivity(it);
				}
			});
			
			showImageByLoader(info.headImgUrl, holder.ivTouxiang, optionsUser, 3);
			holder.tvName.setText(info.pubuserName);
			// The topic title appears twice: in the line wrapped in title brackets and in
			// tvTopicTitle.
			holder.tvPinglunle.setText("评论了 《"+info.topicTitle+"》");
			holder.tvTime.setText(Utils.getChatDateTime2(info.pubTime));
			holder.tvContent.setText(info.content);
			holder.tvTopicTitle.setText(info.topicTitle);
			holder.tvTopicContent.setText(info.topicContent);
			
			return convertView;
		}
	}

	/**
	 * Holds a row's child views; it is stored as the row view's tag.
	 */
	class ViewHolder {
		ImageView ivTouxiang;
		TextView tvName;
		TextView tvPinglunle;
		TextView tvContent;
		TextView tvTime;
		TextView tvTopicTitle;
		TextView tvTopicContent;
		LinearLayout llTopic;
	}
}
