/*
 * Shows a paged, pull-to-refresh list of the comments a user has posted on works, with each row
 * linking to the commented item. onResume decides whether the profile belongs to the signed-in
 * user and starts the first load. A pull-down refresh restarts at page 1, and scrolling near the
 * end asks for the next page. Both paths call getArrItems, whose reply arrives in
 * getArrItemsHandler, which appends rows to arrItems and updates the adapter. The inherited thread
 * flag is set before a request and cleared when its reply is handled, which keeps requests from
 * overlapping; isMore stops paging after a short page.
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
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.dalvatra.meiliwenhua.data.ZuixinZuopinPinglunInfo;
import com.dalvatra.meiliwenhua.home.BookReplyListActivity;
import com.dalvatra.meiliwenhua.home.NewsDetailActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class DongtaiZuixinZuopinPinglunFragment extends BaseFragment {

	/**
	 * setUserId should be called before the fragment resumes, because onResume compares user_id
	 * and every request sends it as userId.
	 */
	public static DongtaiZuixinZuopinPinglunFragment newInstance(int index) {
		DongtaiZuixinZuopinPinglunFragment f = new DongtaiZuixinZuopinPinglunFragment();
		return f;
	}
	PullToRefreshListView lvList;
	ListView actualListView;
	/**
	 * One-based page number sent as curPage. GetMoreData raises it and loadFailed lowers it again,
	 * so a failed page is asked for again on the next scroll.
	 */
	int pageNum = 1;
	String user_id;
	public void setUserId(String u_id){
		user_id=u_id;
	}
	/**
	 * Chooses between the own-comments endpoint and the other-user endpoint in getArrItems.
	 */
	boolean isWode;
	/**
	 * Cleared when a page returns fewer than ten rows, which stops onScroll from asking for more.
	 */
	boolean isMore = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(params);
		View view = inflater.inflate(R.layout.layout_list, container, false);
		lvList = (PullToRefreshListView) view.findViewById(R.id.lvList);
		// The inner ListView is the one that receives the adapter in setAdapter.
		actualListView = lvList.getRefreshableView();;
		
		lvList.setScrollingWhileRefreshingEnabled(true);
		initListViewListener();
		fl.addView(view);
		
		return fl;
	}
	
	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// While a request is still running, the pull only closes the refresh indicator so
				// a second request is not started.
				if(getThread_flag()){
					Utils.postRefreshComplete(lvList);
					return;
				}
				RefreshData();
			}
		});
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last visible row is within three rows of the end. For example,
				// with 20 items, first visible 10 and 8 visible: 10 + 8 + 3 = 21 > 20, so the next
				// page is requested.
				if(totalItemCount > 0 && 
						(firstVisibleItem + visibleItemCount + 3 > totalItemCount)){
					if(isMore && !getThread_flag())
						GetMoreData();
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A null user_id skips the comparison and counts as another user's profile.
		if(user_id != null && user_id.compareTo(myglobal.user.id)==0){
			isWode=true;
		}else{
			isWode=false;
		}
		// Loads only when nothing is held yet, so coming back to the fragment keeps the pages
		// already loaded.
		if(arrItems==null || arrItems.size()<1){
			arrItems = new ArrayList<ZuixinZuopinPinglunInfo>();
			RefreshData();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	private void RefreshData(){
		if(!getThread_flag()){
			setThread_flag(true);
			pageNum = 1;
			// The list must be emptied before page 1 is fetched, or the new rows would be appended
			// after the old ones; the notify keeps the adapter's count in step.
			arrItems.clear();
			if(adapter != null) adapter.notifyDataSetChanged();
			getArrItems();
		}
	}
	/**
	 * This method does not check the thread flag itself; onScroll does that before calling it.
	 */
	private void GetMoreData(){
		if(isMore){
			setThread_flag(true);
			pageNum++;
			getArrItems();
		}
	}
	private void loadFailed(){
		// Page 1 is never rolled back below one; it also ends the refresh indicator on every
		// failure path.
		if(pageNum > 1) pageNum--;
		Utils.postRefreshComplete(lvList);
	}

	ListAdapter adapter = null;
	ArrayList<ZuixinZuopinPinglunInfo> arrItems = new ArrayList<ZuixinZuopinPinglunInfo>();
	@SuppressWarnings("unchecked")
	public void getArrItems(){
		// Offline, no request is sent: the flag is cleared and the page rolled back at once,
		// because no handler reply will come to do it.
		if(ServerUrl.isNetworkConnected(mContext)){
			try {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("userId", user_id);
				map.put("curPage", Integer.toString(pageNum));
				// Both endpoints take the same userId and curPage parameters and reply to the same
				// handler.
				if (isWode) {
					postMap("http://app-server.example:8080/mlwh-app/userInfo/myCommentListForProd.do", map,
							getArrItemsHandler);
				} else {
					postMap("http://app-server.example:8080/mlwh-app/userInfo/userCommentListForProd.do", map,
							getArrItemsHandler);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else{
			setThread_flag(false);
			loadFailed();
			if(mContext != null)
				shortToast("网络连接不可用");
		}
	}

	/**
	 * A what of 0 carries the response map, and any other value is treated as a network failure.
	 * The flag is cleared first, so later requests are allowed whatever the outcome.
	 */
	private Handler getArrItemsHandler = new Handler() {
		public void handleMessage(Message msg) {
			setThread_flag(false);
			switch (msg.what) {
			case 0:
				HashMap<String, Object> map = (HashMap<String, Object>)msg.obj;
				try {
					// Concatenating with an empty string turns a missing key into the text "null",
					// so the comparison fails instead of throwing.
					String resultCode = map.get("resultCode")+"";
					if("1".equals(resultCode)){
						Gson gson= new Gson();
						// The data object is serialized with Gson and parsed again with fastjson
						// to read its "list" array.
						JSONArray jsonArray = JSON.parseObject(gson.toJson(map.get("data"))).getJSONArray("list");
						for(int i=0;i<jsonArray.size();i++){
							arrItems.add(new ZuixinZuopinPinglunInfo((JSONObject) jsonArray.get(i)));
						}
						// Ten rows counts as a full page. For example, a page of 7 rows sets
						// isMore to false and ends paging.
						if(jsonArray.size()>=10){
							isMore=true;
						}else{
							isMore=false;
						}
						setAdapter();
					} else {
						loadFailed();
						if(mContext != null){
							String resultMsg = map.get("resultMsg")+"";
							// A missing message becomes "null" and is not shown.
							if(!"null".equals(resultMsg))
								shortToast(resultMsg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A parse failure rolls back the page like any other failure.
					loadFailed();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				loadFailed();
				if(mContext != null)
					shortToast("网路不给力!");
				break;
			}
		}
	};
	/**
	 * The first call creates and attaches the adapter and later calls only notify it; every call
	 * closes the refresh indicator.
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
	/**
	 * Caches one row's views in the row's tag so recycled rows skip findViewById.
	 */
	class ViewHolder{
		TextView 
		tvBookName, tvBookDepict, tvContent,
		tvName, tvPinglunle, tvTime;
		ImageView ivBookImage, ivTouxiang;
		LinearLayout llBook; 
	}
	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public ListAdapter() {}

		@Override
		public int getCount() {
			// The count reads arrItems directly, so appending and then notifying is enough to show
			// new rows.
			return arrItems.size();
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
			final ViewHolder holder;
			// A layout is inflated only when no recycled row is given.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_wode_dongtai_zuopin_pinglunde_item, null);
				holder = new ViewHolder();
				holder.ivTouxiang = (ImageView) convertView.findViewById(R.id.touxiang);
				holder.tvName=(TextView) convertView.findViewById(R.id.tvName);
				holder.tvPinglunle=(TextView) convertView.findViewById(R.id.tvPinglunle);
				holder.tvContent=(TextView) convertView.findViewById(R.id.tvContent);
				holder.tvTime=(TextView) convertView.findViewById(R.id.tvTime);
				holder.ivBookImage=(ImageView) convertView.findViewById(R.id.ivBookImage);
				holder.tvBookName=(TextView) convertView.findViewById(R.id.tvBookName);
				holder.tvBookDepict=(TextView) convertView.findViewById(R.id.tvBookDepict);
				holder.llBook = (LinearLayout) convertView.findViewById(R.id.llBook);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ZuixinZuopinPinglunInfo info = arrItems.get(position);

			showImageByLoader(info.headImgUrl, holder.ivTouxiang,
					optionsUser, 3);
			holder.tvName.setText(info.userName);
			holder.tvPinglunle.setText("评论了 《"+info.bookName+"》");
			holder.tvTime.setText(Utils.getChatDateTime2(info.addTime));
			holder.tvContent.setText(info.content);
			
			showImageByLoader(info.bookImg, holder.ivBookImage,
					optionsBook, 4);
			holder.tvBookName.setText(info.bookName);
			holder.tvBookDepict.setText(info.depict);
			// The listener is set again on each bind so a recycled row opens the item it now
			// shows.
			holder.llBook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Category 5 opens the news detail screen and every other category opens the
					// reply list; both get prodId as IDX.
					if(info.catId==5){
						Intent it = new Intent(mContext, NewsDetailActivity.class);
						it.putExtra("IDX", info.prodId);
						startActivity(it);
					}else{
						Intent it = new Intent(mContext, BookReplyListActivity.class);
						it.putExtra("IDX", info.prodId);
						startActivity(it);
					}
				}
			});
			return convertView;
		}
	}
}
