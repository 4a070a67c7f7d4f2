/*
 * Shows one paged list of the current user's forum activity: type 0 lists topics the user started,
 * and any other type lists the user's replies. onResume calls RefreshData when the list for the
 * current type is empty. RefreshData restarts at page 1, and GetMoreData advances pageNum when
 * scrolling nears the end. Both call getArrItems, which posts userId and curPage, and
 * getArrItemsHandler appends the parsed rows, updates isMore and creates or notifies the adapter.
 * The base class's thread flag is set before each request and cleared in the handler or on an
 * early failure, which stops overlapping loads.
 */
package com.dalvatra.meiliwenhua.wode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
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
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.comm.TopicDetailActivity;
import com.dalvatra.meiliwenhua.common.BaseFragment;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.TieziInfo;
import com.dalvatra.meiliwenhua.data.ZuixinShequPinglunInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class WodeTieziFragment extends BaseFragment{

	PullToRefreshListView lvList;	                                
	ListView actualListView;

	/**
	 * One-based page sent as curPage; every failure path steps it back so the same page is
	 * requested again.
	 */
	int pageNum = 1;
	/**
	 * Set only from a successful response; while false, scrolling to the end requests nothing.
	 */
	boolean isMore = true;
	
	ListAdapter1 adapter1 = null;
	ArrayList<TieziInfo> arrItems1 = new ArrayList<TieziInfo>();
	ListAdapter2 adapter2 = null;
	ArrayList<ZuixinShequPinglunInfo> arrItems2 = new ArrayList<ZuixinShequPinglunInfo>();
	
	/**
	 * Set by setType right after newInstance: 0 selects the topic list (arrItems1, ListAdapter1),
	 * and anything else selects the reply list (arrItems2, ListAdapter2).
	 */
	int type;
	
	/**
	 * The position argument is not stored; callers must call setType to choose the list.
	 */
	public static WodeTieziFragment newInstance(int position) {
		WodeTieziFragment fragment = new WodeTieziFragment();

		return fragment;
	}

	public void setType(int type){
		this.type = type;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment rebuilt from saved state does not get setType called again, so type is
		// restored here; if the key is missing, the current value is kept.
		if (savedInstanceState != null)
			type = savedInstanceState.getInt("type", type);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("type", type);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// -1 is MATCH_PARENT for both width and height, so the wrapper fills its container.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(params);

		View view = inflater.inflate(R.layout.layout_list, container, false);

		lvList = (PullToRefreshListView) view.findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);

		initListViewListener();
		
		fl.addView(view);

		return fl;
	}

	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A load is already in flight, so the pull indicator is closed and the pull is
				// ignored.
				if (getThread_flag()){
					Utils.postRefreshComplete(lvList);
					return;
				}
				RefreshData();
			}
		});
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (totalItemCount > 0) {
					// True when fewer than three rows remain below the visible window; e.g. first
					// 5, visible 8, total 15 gives 16 > 15, so the next page is loaded.
					if (firstVisibleItem + visibleItemCount + 3 > totalItemCount) {
						if (isMore && !getThread_flag())
							GetMoreData();
					}
				}
			}
		});
		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
				// Positions are offset by one from the data lists, so pos 1 maps to index 0; pos 0
				// and out-of-range values give an index that is rejected below.
				final int i = pos - 1;
				if(type == 0){
					if (i < 0 || i >= arrItems1.size()) {
						return;
					}
					Intent it = new Intent(mContext,TopicDetailActivity.class);
					it.putExtra("topicId", arrItems1.get(i).id);
					startActivity(it);
				}
				else{
					if (i < 0 || i >= arrItems2.size()) {
						return;
					}
					Intent it = new Intent(mContext,TopicDetailActivity.class);
					it.putExtra("topicId", arrItems2.get(i).topicId);
					startActivity(it);
				}
			}
		});
	}

	
	@Override
	public void onResume() {
		super.onResume();
		if (type == 0) {
			// Loads only when the current list is empty, so coming back to the tab keeps rows
			// already loaded.
			if (arrItems1 == null || arrItems1.size() < 1) {
				arrItems1 = new ArrayList<TieziInfo>();
				RefreshData();
			}
		}
		else{
			if (arrItems2 == null || arrItems2.size() < 1) {
				arrItems2 = new ArrayList<ZuixinShequPinglunInfo>();
				RefreshData();
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void RefreshData() {
		// Set before the request so that scroll and pull events ignore further loads until the
		// handler clears it.
		setThread_flag(true);
		pageNum = 1;
		if (type == 0) {
			arrItems1.clear();
			// Notifies right after clearing so the ListView never holds a row count larger than
			// the emptied list.
			if (adapter1 != null) adapter1.notifyDataSetChanged();
		} else {
			arrItems2.clear();
			if (adapter2 != null) adapter2.notifyDataSetChanged();
		}
		getArrItems();
		// Closes the pull indicator without waiting for the reply; setAdapter1 and setAdapter2
		// close it again once data arrives.
		Utils.postRefreshComplete(lvList);
	}
	
	private void GetMoreData() {
		setThread_flag(true);
		// Advanced before the request; getArrItems and the handler step it back if the request
		// fails.
		pageNum++;
		getArrItems();
	}

	private Handler getArrItemsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Cleared before any branch runs, so success, server error, parse error and network
			// failure all allow the next load.
			setThread_flag(false);
			
			switch (msg.what) {
			case 0: // 成功
				HashMap<String,Object> result = (HashMap<String,Object>) msg.obj;
				
				try {
					// String concatenation makes a numeric 1 and a string "1" compare equal; a
					// missing key becomes "null" and takes the error branch.
					String status = result.get("resultCode")+"";
					
					if (status.equals("1")) {
						Gson gson = new Gson();
						// The data value is turned into JSON text with Gson and reparsed with
						// fastjson, giving a JSONObject whatever map or list types it held.
						JSONObject objJson = JSON.parseObject(gson.toJson(result.get("data")));
						
						JSONArray jArr = objJson.getJSONArray("list");
						for(int i = 0 ; i < jArr.size() ; i ++){
							if(type == 0)
								arrItems1.add(new TieziInfo((JSONObject) jArr.get(i)));
							else
								arrItems2.add(new ZuixinShequPinglunInfo((JSONObject) jArr.get(i)));
						}
						// Ten rows are taken as a full page; e.g. a page with 7 rows sets isMore
						// false, so onScroll stops asking for more.
						if(jArr.size() >= 10)
							isMore = true;
						else
							isMore = false;
						if(type == 0)
							setAdapter1();
						else
							setAdapter2();
					} else {
						// Steps the page back so the next scroll asks for the same page again.
						if (pageNum > 1) pageNum--;
						if (mContext == null) {
							return;
						}
						String detailStr = result.get("resultMsg")+"";
						// A missing resultMsg turns into the text "null", which is not shown.
						if(!detailStr.equals("null")){
							shortToast(detailStr+"");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				// Any message code other than 0 is treated as a network failure; the page is
				// stepped back as in the server-error case.
				if (pageNum > 1) pageNum--;
				if (mContext == null) {
					return;
				}
				shortToast("网路不给力!");
				break;
			}
		}
	};
	
	public void getArrItems() {
		// With no network the handler will never run, so this path steps the page back and clears
		// the flag itself.
		if (!ServerUrl.isNetworkConnected(mContext)) {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
			if (pageNum > 1) pageNum--;
			setThread_flag(false);
			return;
		}
		try {
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("userId", myglobal.user.id);
			fields.put("curPage", Integer.toString(pageNum));
			// The endpoint follows type: the started-topics list for 0, the replies list
			// otherwise.
			if(type == 0)
				postMap("http://api.example:8080/mlwh-app/userInfo/getMyBbsTopicList.do", fields, getArrItemsHandler);
			else
				postMap("http://api.example:8080/mlwh-app/userInfo/getMyBbsReplyList.do", fields, getArrItemsHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setAdapter1() {
		// The first successful load creates and attaches the adapter; later loads only notify it,
		// because the list objects it reads stay the same.
		if (adapter1 == null) {
			adapter1 = new ListAdapter1();
			actualListView.setAdapter(adapter1);
		} else {
			adapter1.notifyDataSetChanged();
		}
		Utils.postRefreshComplete(lvList);
	}

	private void setAdapter2() {
		if (adapter2 == null) {
			adapter2 = new ListAdapter2();
			actualListView.setAdapter(adapter2);
		} else {
			adapter2.notifyDataSetChanged();
		}
		Utils.postRefreshComplete(lvList);
	}
	
	/**
	 * 我发起的
	 */
	private class ListAdapter1 extends BaseAdapter {
		/**
		 * Built from getActivity() when the adapter is created, which happens only in the handler
		 * after the fragment has a view.
		 */
		LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		public int getCount() {
			return arrItems1.size();
		}

		public Object getItem(int i) {
			// Returns null; click handling reads arrItems1 directly instead of going through the
			// adapter.
			return null;
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_wode_tiezi_item, null);
				holder = new ViewHolder();
				
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.ivTouxiang = (ImageView) convertView.findViewById(R.id.touxiang);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			TieziInfo info = arrItems1.get(position);
			
			showImageByLoader(info.pubuserHead, holder.ivTouxiang, optionsUser, 3);
			holder.tvName.setText(info.pubuserName);
			holder.tvContent.setText(info.homeContent);
			holder.tvTitle.setText(info.title);
			holder.tvTime.setText(info.pubTime);
			holder.tvCount.setText(info.replyCount+"");
			// An esseState of 1 puts a 20 dp square icon in front of the title; any other value
			// shows the plain title.
			if(info.esseState == 1){
				 SpannableStringBuilder style=new SpannableStringBuilder("MARK");  
				 Drawable drawable = getResources().getDrawable(R.drawable.jing);
				 int width = Utils.convertDipToPixels(mContext,20.0F);
				 int height = width;
				 drawable.setBounds(0, 0, width, height);
				 // The span covers indexes 0 to 4, the whole "MARK" placeholder, so those four
				 // characters are drawn as the icon; the title text is appended after it.
				 style.setSpan(new ImageSpan(drawable,android.text.style.ImageSpan.ALIGN_BOTTOM),0,4,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);  
				 style.append(info.title); 
				
				holder.tvTitle.setText(style);
			}
			else{
				holder.tvTitle.setText(info.title);
			}
			return convertView;
		}
	}
	
	class ViewHolder{
		TextView tvTitle,tvName,tvContent,tvTime,tvCount;
		ImageView ivTouxiang;
	}
	
	
	/**
	 * 评论的
	 */
	private class ListAdapter2 extends BaseAdapter {
		LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		public int getCount() {
			return arrItems2.size();
		}

		public Object getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return i;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder2 holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_wode_dongtai_shequ_pinglunde_item, null);
				holder = new ViewHolder2();
				
				holder.ivTouxiang = (ImageView) convertView.findViewById(R.id.touxiang);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvPinglunle = (TextView) convertView.findViewById(R.id.tvPinglunle);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvTopicTitle = (TextView) convertView.findViewById(R.id.tvTopicTitle);
				holder.tvTopicContent = (TextView) convertView.findViewById(R.id.tvTopicContent);
				holder.llTopic = (LinearLayout) convertView.findViewById(R.id.llTopic);
				holder.lldetail = (LinearLayout) convertView.findViewById(R.id.lldetail);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder2) convertView.getTag();
			}
			
			final ZuixinShequPinglunInfo info = arrItems2.get(position);
			
			// A new listener is set on each bind because the row view is recycled and must open
			// the topic of its current position.
			holder.llTopic.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it = new Intent(mContext,TopicDetailActivity.class);
					it.putExtra("topicId", info.topicId);
					startActivity(it);
				}
			});
			
			showImageByLoader(info.headImgUrl, holder.ivTouxiang, optionsUser, 3);
			
			holder.tvPinglunle.setText("评论了 《" + info.topicTitle + "》");
			holder.tvTime.setText(Utils.getChatDateTime2(info.pubTime));
			holder.tvContent.setText(info.content);
			// The detail block is hidden on every bind, so a recycled row never shows it.
			holder.lldetail.setVisibility(View.GONE);
			
			return convertView;
		}
	}
	
	class ViewHolder2{
		TextView tvPinglunle, tvTopicTitle, tvTopicContent, tvName, tvTime, tvContent;
		ImageView ivTouxiang;
		LinearLayout llTopic, lldetail;
	}

}
