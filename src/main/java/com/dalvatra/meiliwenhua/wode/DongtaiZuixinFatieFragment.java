/*
 * Shows a paged, pull-to-refresh list of TieziInfo posts for the user id given through setUserId;
 * tapping a row opens TopicDetailActivity for that post. RefreshData restarts from page 1 and
 * GetMoreData asks for the next page near the end of the scroll. Both set the base class's thread
 * flag and call getArrItems, whose reply getArrItemsHandler parses into arrItems before setAdapter
 * refreshes the list. arrItems is shared by the handler, which appends to it, and by ListAdapter
 * and the click listener, which read it.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.HashMap;

public class DongtaiZuixinFatieFragment extends BaseFragment {
	
	PullToRefreshListView lvList;
	ListView actualListView;
	int pageNum = 1;
	/**
	 * Set false when a page returns fewer than 10 rows; unlike pageNum, failures leave it
	 * unchanged.
	 */
	boolean isMore = true;
	
	ListAdapter adapter = null;
	ArrayList<TieziInfo> arrItems = new ArrayList<TieziInfo>();
	
	/**
	 * Recomputed in every onResume by comparing user_id with the signed-in user's id.
	 */
	boolean isWode; //TRUE 表示自己，FALSE 表示其它信息
	String user_id;
	
	/**
	 * The type argument is not read; callers configure the instance through setUserId.
	 */
	public static DongtaiZuixinFatieFragment newInstance(int type) {
		DongtaiZuixinFatieFragment fl = new DongtaiZuixinFatieFragment();
		return fl;
	}
	
	/**
	 * Should be called before the fragment resumes, since the first load in onResume sends user_id
	 * as userId.
	 */
	public void setUserId(String uid) {
		this.user_id = uid;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The inflated list is wrapped in a FrameLayout that fills its parent, and that frame is
		// the view returned.
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		FrameLayout fl = new FrameLayout(getActivity());
		fl.setLayoutParams(params);

		View view = inflater.inflate(R.layout.layout_list, container, false);
		
		lvList = (PullToRefreshListView) view.findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		// Listeners are attached only after lvList and actualListView are assigned above.
		initListViewListener();
		fl.addView(view);
		return fl;
	}
	
	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull during a pending load only completes the indicator, so two requests never
				// run at once from here.
				if (getThread_flag()) {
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
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: firstVisibleItem 20, visibleItemCount 6, totalItemCount 28 gives 29 >
				// 28, so the next page is requested before the last row is reached.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount + 3 > totalItemCount) {
					if (isMore && !getThread_flag())
						GetMoreData();
				}
			}
		});

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// Positions are shifted by one before indexing arrItems, and the bounds check
				// ignores any position that falls outside it, such as 0; position 3 opens arrItems
				// entry 2.
				int nReselPos = pos - 1;
				if (nReselPos < 0 || nReselPos >= arrItems.size())return;
				
				Intent it = new Intent(mContext, TopicDetailActivity.class);
				it.putExtra("topicId", arrItems.get(nReselPos).id);
				startActivity(it);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		if(user_id != null && user_id.compareTo(myglobal.user.id) == 0) 
			isWode = true;
		else
			isWode = false;
		
		// Loads only while the list is empty, so resuming keeps the pages already shown.
		if (arrItems == null || arrItems.size() < 1) {
			arrItems = new ArrayList<TieziInfo>();
			RefreshData();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void RefreshData() {
		if (getThread_flag()) {
			return;
		}
		setThread_flag(true);
		pageNum = 1;
		arrItems.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		getArrItems();
	}

	private void GetMoreData() {
		if (!isMore)
			return;
		setThread_flag(true);
		pageNum++;
		getArrItems();
	}

	public void getArrItems() {
		if (!ServerUrl.isNetworkConnected(mContext)) {
			if (mContext != null) {
				shortToast("网络连接不可用");
			}
			setThread_flag(false);
			onLoadFailed();
			return;
		}
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userId", user_id);
			params.put("curPage", Integer.toString(pageNum));
			// No waiting view is shown for this request, and the handler does not hide one.
			postMap("http://app.example:8080/mlwh-app/userInfo/getUserBbsTopicList.do", params, getArrItemsHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Handler getArrItemsHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// The flag is cleared before parsing, so a scroll can start the next page as soon as
			// this reply is handled.
			setThread_flag(false);
			switch (msg.what) {
			case 0:
				HashMap<String, Object> getList = (HashMap<String, Object>) msg.obj;
				try {
					String resultCode = "" + getList.get("resultCode");
					if ("1".equals(resultCode)) {
						Gson gson = new Gson();
						// The data map is serialised back to JSON with Gson so fastjson can parse
						// it.
						JSONObject result = JSON.parseObject(gson.toJson(getList.get("data")));
						JSONArray data = result.getJSONArray("list");
						
						for (int i = 0; i < data.size(); ++i) {
							JSONObject temp = (JSONObject) data.get(i);
							arrItems.add(new TieziInfo(temp));
						}
						
						// With 10 rows per page, fewer than 10 marks the last page; exactly 10
						// allows one more request, which may come back empty.
						if(data.size() < 10)
							isMore = false;
						else 
							isMore = true;
					} else {
						if (mContext != null) {
							String msgs = "" + getList.get("resultMsg");
							// A missing resultMsg becomes the text null through concatenation and
							// is not shown as a toast.
							if(!"null".equals(msgs))
								DongtaiZuixinFatieFragment.this.shortToast(msgs);
						}
						onLoadFailed();
						break;
					}
					setAdapter();
				} catch (Exception ex) {
					ex.printStackTrace();
					shortToast("抱歉数据异常");
					// A parse error also rolls back the page, so the same page is asked for on the
					// next scroll.
					onLoadFailed();
				}
				break;

			default:
				if (mContext != null) {
					DongtaiZuixinFatieFragment.this.shortToast("网路不给力!");
				}
				onLoadFailed();
				break;
			}
		}
	};

	/**
	 * Example: page 3 fails, pageNum returns to 2 and isMore stays true, so the next scroll near
	 * the end requests page 3 again.
	 */
	private void onLoadFailed() {
		if (pageNum > 1)
			pageNum--;
		Utils.postRefreshComplete(lvList);
	}

	private void setAdapter() {
		if (adapter == null) {
			adapter = new ListAdapter();
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		Utils.postRefreshComplete(lvList);
	}

	class ViewHolder {
		protected TextView tvName;
		protected TextView tvTitle;
		protected TextView tvContent;
		protected TextView tvTime;
		protected TextView tvCount;
		protected ImageView ivTouxiang;
	}

	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public ListAdapter() {
			mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

			TieziInfo info = arrItems.get(position);
			
			showImageByLoader(info.pubuserHead, holder.ivTouxiang, optionsUser, 3);
			holder.tvName.setText(info.pubuserName);
			
			holder.tvContent.setText(info.homeContent);

			holder.tvTitle.setText(info.title);
			holder.tvTime.setText(info.pubTime);
			holder.tvCount.setText("" + info.replyCount);
			
			// For esseState 1 the title is rebuilt with a badge in front of it; any other value
			// keeps the plain title.
			if(info.esseState == 1) {
				// "MARK" placeholder is replaced by the essence badge image
				SpannableStringBuilder style=new SpannableStringBuilder("MARK");  
		        Drawable image=getResources().getDrawable(R.drawable.jing); 
		        // The same sz is used for width and height, so the badge is square.
		        int sz = Utils.convertDipToPixels(mContext, 20.0F);
		        image.setBounds(0, 0, sz, sz); 
		        // The span covers indexes 0 to 4, the four placeholder characters, and its
		        // exclusive end keeps the title appended after it as plain text.
		        style.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BOTTOM), 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);  
		        style.append(info.title);
		        holder.tvTitle.setText(style);
			}
			else {
				holder.tvTitle.setText(info.title);
			}
			
			return convertView;
		}
	}
}
