/*
 * Shows a paged, pull-to-refresh list of comments for one item, identified by the id passed in the
 * intent. A logged-in user can post a comment, reply to a comment, toggle a like on a comment and
 * expand a comment's nested replies. Loading runs RefreshData or GetMoreData, then getData, then
 * postMap, then getDataHandler, which appends parsed ReplyInfo rows to arrItems and calls
 * setAdapter to redraw. List loads and like requests share the inherited thread flag, so they
 * start only while it is clear, and handlers or failure paths clear it. A local broadcast receiver
 * reloads after login and swaps in updated comments sent by other screens.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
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
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.ReplyInfo;
import com.dalvatra.meiliwenhua.wode.WodeDongtaiActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ReplyListActivity extends BaseActivity implements View.OnClickListener {
	PullToRefreshListView lvList;
	ListView actualListView;
	MyBroadcastReceiver myReceiver;
	String strTitle = "";
	String id = "";
	String pid = "";
	/**
	 * One-based page number sent as curPage. It is reset to 1 on refresh and raised by one before
	 * each load-more request.
	 */
	int pageNum = 1;		//页数
	/**
	 * Set from the size of the last page received. It stops the scroll listener from asking for
	 * pages past the end.
	 */
	boolean isMore = true;
	ListAdapter adapter = null;
	/**
	 * Backing rows for ListAdapter. The string positions kept in selPos and zanPos index into this
	 * list.
	 */
	ArrayList<ReplyInfo> arrItems = new ArrayList<ReplyInfo>();
	/**
	 * String form of the row position chosen for a reply, or empty when none is pending.
	 * onActivityResult reads it and then clears it.
	 */
	String selPos = "";
	/**
	 * Row position of the like request in flight. It is cleared when the response is handled or
	 * the request fails.
	 */
	String zanPos = "";
	
	/**
	 * Request codes for ReplyActivity. 421 means a top-level comment on the item and 422 means a
	 * reply to the comment at selPos.
	 */
	public static final int GET_PINGLUN_CONT = 421;
	public static final int GET_REPLY_CONT = 422;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_reply_list);
		
		strTitle = getIntent().getStringExtra("PAGE_TITLE");
		id = getIntent().getStringExtra("BOOK_IDX");
		// Parent id, sent as pid with every list request.
		pid = getIntent().getStringExtra("PARENT_IDX");

		initView();
		initListViewListener();
				
		// The receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
		// this app reach it. It must be unregistered in onDestroy, or the manager keeps a
		// reference to this activity after it closes.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.replycomplete"); 
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.logincomplete"); 
		//注册广播  
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter); 
	}

	@Override
	protected void onDestroy() {
		if (myReceiver != null && myReceiver != null) {
	    	LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
	    }

		super.onDestroy();
	}
	
	private void initView() {	
		TextView tvTitle = (TextView)findViewById(R.id.tvTopTitle);
		tvTitle.setText(strTitle);
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.ivReply).setOnClickListener(this);;

		lvList = (PullToRefreshListView)findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		// Lets the user keep scrolling while a pull-to-refresh load is running.
		lvList.setScrollingWhileRefreshingEnabled(true);
	}
	
	void initListViewListener(){
		//刷新全部控件时的监听器
        lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
             
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            	// While a load is already running, the pull only stops its animation and starts no
            	// second request.
            	if (getThread_flag()) {
					Utils.postRefreshComplete(lvList);
	        	} else {
	        		RefreshData();
	        	}
            }
        });
        lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Loads the next page once the visible rows come within three rows of the end. For
				// example, with 10 rows, the first visible at 2 and 6 visible, 2+6+3=11 > 10, so a
				// load starts. Requiring totalItemCount > 0 keeps an empty list from triggering
				// it.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount + 3 > totalItemCount && isMore && !getThread_flag()) {
					GetMoreData();
				}
				
			}
		});
	}

	//获取数据
	@Override
	public void onResume() {
		super.onResume();
		
		// Only the first resume, or a resume with an empty list, loads page 1. Later resumes keep
		// the rows already loaded.
		if (arrItems == null || arrItems.size() < 1) {
			arrItems = new ArrayList<ReplyInfo>();
			
			RefreshData();
		}
	}
		
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivReply: reply(); break;
			case R.id.ivTopBack: {
				finish();
				break;
			}

			default:
				break;
		}
	}
	
	//评论
	private void reply() {
		if (!isLogin()) {
			goLoginPage();
		} else {
			Intent it = new Intent(mContext, ReplyActivity.class);
			startActivityForResult(it, GET_PINGLUN_CONT);			
		}
	}
	
	//刷新
	private void RefreshData() {
		if (!getThread_flag()) {
			setThread_flag(true);
			pageNum = 1;
			// Rows are cleared and the adapter is notified before the request goes out, so the
			// list never shows old rows alongside new ones.
			arrItems.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			getData();
		}
	}
	
	//加载更多
	private void GetMoreData() {
		if (!getThread_flag()) {
			setThread_flag(true);
			if (isMore) {
				pageNum++;
				getData();
			}
		}
	}
	
	private void endGetData() {
		// Undoes the page increment made by GetMoreData, so the next scroll asks for the same page
		// again. Page 1 stays at 1.
		if (pageNum > 1)
			pageNum--;
		setThread_flag(false);
		Utils.postRefreshComplete(lvList);
	}
	
	private void setAdapter() {
		// The adapter is created on the first successful load. Later loads only notify it, because
		// it reads arrItems directly.
		if (adapter == null) {
			adapter = new ListAdapter();
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		Utils.postRefreshComplete(lvList);
	}
	
	private void getData() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String,String> fields = new HashMap<String,String>();
				fields.put("id", id);
				// A guest is sent as user id "0".
				fields.put("userId", isLogin()?myglobal.user.id:"0");
				fields.put("curPage", ""+pageNum);
				fields.put("pid", pid);
				
				postMap("http://server.example:8080/mlwh-app/library/commentList.do", fields, getDataHandler);
			} catch (Exception e) {
				e.printStackTrace();
				endGetData();
			}
		} else {
			if (mContext != null)
				shortToast("网络连接不可用");
			endGetData();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// A cancelled ReplyActivity returns no RESULT_OK, so nothing is posted.
		if (resultCode == RESULT_OK) {
			if (requestCode == GET_PINGLUN_CONT) {			//回复
				String replyCont = data.getStringExtra("RESULT_TEXT");
				// A pid of "0" posts the text as a top-level comment on the item.
				setReply(id, replyCont, "0");
			} else if (requestCode == GET_REPLY_CONT) {		//回复评论的回复
				// selPos was set by the row's reply button. The comment at that row becomes the
				// pid, so the text is posted as a reply to it.
				if (Utils.isValid(selPos)) {
					String replyCont = data.getStringExtra("RESULT_TEXT");
					setReply(id, replyCont, arrItems.get(Utils.getIntFromString(selPos)).id);
					selPos = "";
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	//回复
	private void setReply(String proId, String strCont, String pid){
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				// The waiting view is hidden in setReplyHandler once the response arrives.
				showWaitingView();
				
				HashMap<String,String> fields = new HashMap<String,String>();
				fields.put("prodId", proId);
				fields.put("userId", myglobal.user.id);
				fields.put("pid", pid);
				fields.put("content", strCont);
	
				postMap("http://server.example:8080/mlwh-app/library/prodComment.do", fields, setReplyHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null)
				shortToast("网络连接不可用");
		}
	}
	//点赞
	private void setReplyZan(String pos){
		if (!isLogin()) {
			goLoginPage();
		} else if (!getThread_flag()) {
			setThread_flag(true);
			zanPos = pos;
			
			if (ServerUrl.isNetworkConnected(mContext)) {
				try {
					HashMap<String,String> fields = new HashMap<String,String>();
					fields.put("commentId", arrItems.get(Utils.getIntFromString(pos)).id);
					fields.put("userId", myglobal.user.id);
					// Sends the opposite of the current like state. A row with isZan "1" sends
					// mark "0" to unlike, and any other value sends "1".
					fields.put("mark", "1".equals(arrItems.get(Utils.getIntFromString(pos)).isZan)?"0":"1");
		
					postMap("http://server.example:8080/mlwh-app/library/praiseToComment.do", fields, setReplyZanHandler);
				} catch (Exception e) {
					e.printStackTrace();
					zanPos = "";
					setThread_flag(false);
				}
			} else {
				if (mContext != null)
					shortToast("网络连接不可用");
				zanPos = "";
				setThread_flag(false);
			}
		}
	}	
	
	//使用Handler更新界面
	private Handler getDataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The flag is cleared first, so a pull or scroll can start the next load even if
			// parsing fails below.
			setThread_flag(false);
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = result.get("resultCode")+"";
					if ("1".equals(status)) {
						Gson gson=new Gson();
						// The response data map is turned back into JSON with Gson, then parsed by
						// fastjson to reach the "comment" array.
						JSONArray commentList = JSON.parseObject(gson.toJson(result.get("data"))).getJSONArray("comment");
						for (int i = 0; i < commentList.size(); i++) {
							ReplyInfo tmp = new ReplyInfo((JSONObject)commentList.get(i));
							arrItems.add(tmp);
						}
						
						// A page with fewer than 10 comments is treated as the last one. For
						// example, 7 rows sets isMore to false and scrolling stops fetching.
						if (commentList.size() >= 10)
							isMore = true;
						else
							isMore = false;
						
						setAdapter();
					} else {
						// Restores pageNum and clears the flag, so the failed page can be
						// requested again.
						endGetData();
						if (mContext == null)
							return;
						String message = result.get("resultMsg")+"";						
						shortToast(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				endGetData();
				if (mContext != null)
					shortToast("网路不给力!");
				break;
			}
		}
	};

	private Handler setReplyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The waiting view is hidden whatever the outcome.
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = result.get("resultCode")+""; 
					if ("1".equals(status)) {
						// Reloads from page 1 so the new comment shows up, then tells other
						// screens about it. This activity's own receiver also gets the broadcast,
						// but finds no PARENT_INFO extra and changes nothing.
						RefreshData();
						
						Intent theIntent = new Intent("com.dalvatra.meiliwenhua.replycomplete");
						theIntent.putExtra("prodId", id);
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
					} else {
						if (mContext == null)
							return;
						String message = result.get("resultMsg")+"";						
						shortToast(message);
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

	private Handler setReplyZanHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = result.get("resultCode")+""; 
					if ("1".equals(status)) {
						Gson gson=new Gson();
						JSONObject data = JSON.parseObject(gson.toJson(result.get("data")));
						
						// Flips the local like state and takes the new count from the server's
						// praiseCount. No full reload is needed.
						arrItems.get(Utils.getIntFromString(zanPos)).isZan = "1".equals(arrItems.get(Utils.getIntFromString(zanPos)).isZan)?"0":"1";
						arrItems.get(Utils.getIntFromString(zanPos)).goodNum = data.getString("praiseCount");
						
						setAdapter();
						
						shortToast("操作成功！");

						// Sent without extras, so this activity's own receiver ignores it.
						Intent theIntent = new Intent("com.dalvatra.meiliwenhua.replycomplete");
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
					} else {
						if (mContext != null) {
							String message = result.get("resultMsg")+"";						
							shortToast(message);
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
			
			// Runs on every branch, releasing the flag and position taken in setReplyZan.
			zanPos = "";
			setThread_flag(false);
		}
	};

	public class MyBroadcastReceiver extends BroadcastReceiver {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	    	  if (intent!=null && intent.getAction() != null) {
			    	// After login the list is reloaded, so the request carries the logged-in
			    	// user's id instead of "0".
			    	if (intent.getAction().equals("com.dalvatra.meiliwenhua.logincomplete")) {
			    		RefreshData();
			    	} else if (intent.getAction().equals("com.dalvatra.meiliwenhua.replycomplete")) {
				    	// When a ReplyInfo arrives in PARENT_INFO, the first row with the same id
				    	// is replaced and redrawn. A broadcast without it, or one whose id matches
				    	// no row, changes nothing.
				    	ReplyInfo tmp = (ReplyInfo)intent.getSerializableExtra("PARENT_INFO");  
			    		if (tmp != null) {
			    			for (int i = 0; i < arrItems.size(); i++) {
			    				if (arrItems.get(i).id.equals(tmp.id)) {
			    					arrItems.set(i, tmp);
			    		    		setAdapter();
			    					return;
			    				}
			    			}
			    		}
	    			}
	    	  }
	    }
	}
	
	private class ListAdapter extends BaseAdapter{
		LayoutInflater mInflater;
		
		public ListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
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
			ViewHolder holder;
			// Recycled rows reuse the child views cached in their ViewHolder tag instead of
			// looking them up again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_reply_item, null);
				
				holder = new ViewHolder();
				holder.ivPhoto = (ImageView)convertView.findViewById(R.id.ivPhoto);
				holder.tvName = (TextView)convertView.findViewById(R.id.tvName);
				holder.tvTime = (TextView)convertView.findViewById(R.id.tvTime);
				holder.tvContent = (TextView)convertView.findViewById(R.id.tvContent);
				holder.llPinglun = (LinearLayout)convertView.findViewById(R.id.llPinglun);
				holder.llZan = (LinearLayout)convertView.findViewById(R.id.llZan);
				holder.tvZan = (TextView)convertView.findViewById(R.id.tvZan);
				holder.ivZan = (ImageView)convertView.findViewById(R.id.ivZan);
				holder.llReply = (LinearLayout)convertView.findViewById(R.id.llReply);
				holder.tvReply = (TextView)convertView.findViewById(R.id.tvReply);
				holder.llReplyList = (LinearLayout)convertView.findViewById(R.id.llReplyList);
				holder.tvIsReply = (TextView)convertView.findViewById(R.id.tvIsReply);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			ReplyInfo info = arrItems.get(position);
			showImageByLoader(info.headImgUrl, holder.ivPhoto, optionsUser, 3);
	        
	        holder.tvName.setText(info.userName);
	        holder.tvTime.setText(Utils.getChatDateTime(info.addTime));
	        holder.tvContent.setText(info.content);
	        holder.tvZan.setText(info.goodNum);
	        holder.tvReply.setText(info.replayCount);
	        // The poster's user id is kept on the photo view, so the click listener can open that
	        // user's page.
	        holder.ivPhoto.setTag(arrItems.get(position).userId);
	        holder.ivPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isLogin()) {
						goLoginPage();
					} else {
						Intent it = new Intent(mContext, WodeDongtaiActivity.class);
						it.putExtra("userId", v.getTag().toString());
						startActivity(it);
					}
				}
			});
	        
	        //更多回复
	        if ("1".equals(info.genduo)) {
	        	holder.llReplyList.setVisibility(View.VISIBLE);
				holder.tvIsReply.setText("收起评论");
			} else {
				holder.llReplyList.setVisibility(View.GONE);
				holder.tvIsReply.setText("更多评论");
			}
	        // Row positions are stored as string tags, because one listener instance is rebuilt
	        // per bind and reads the position back from the clicked view.
	        holder.llPinglun.setTag(""+position);
	        // The expand toggle is hidden for comments without nested replies.
	        if (info.rereplyList.size() < 1) {
	        	holder.llPinglun.setVisibility(View.GONE);
			} else {
				holder.llPinglun.setVisibility(View.VISIBLE);
			}
	        holder.llPinglun.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selPos = v.getTag().toString();
					// Flips the row's expanded state and redraws the list.
					if ("1".equals(arrItems.get(Utils.getIntFromString(selPos)).genduo)) {
						arrItems.get(Utils.getIntFromString(selPos)).genduo = "0";
					} else {
						arrItems.get(Utils.getIntFromString(selPos)).genduo = "1";
					}
					setAdapter();
				}
			});
	        holder.llZan.setTag(""+position);
	        holder.ivZan.setSelected("1".equals(info.isZan));
	        holder.llZan.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setReplyZan(v.getTag().toString());
				}
			});
	        holder.llReply.setTag(""+position);
	        holder.llReply.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!isLogin()) {
						goLoginPage();
					} else {
						// Remembers the row, so the result with code GET_REPLY_CONT can be posted
						// as a reply to that comment.
						selPos = v.getTag().toString();
						Intent it = new Intent(mContext, ReplyActivity.class);
						startActivityForResult(it, GET_REPLY_CONT);
					}
				}
			});
	        // A recycled row may still hold nested views from another comment, so they are removed
	        // before this comment's replies are added.
	        holder.llReplyList.removeAllViews();
	        for (int i = 0; i < info.rereplyList.size(); i++) {
	        	View v = mInflater.inflate(R.layout.layout_rereply_item, null);
	        	
	        	ReplyInfo reInfo = info.rereplyList.get(i);
	    		showImageByLoader(reInfo.headImgUrl, (ImageView)v.findViewById(R.id.ivPhoto), optionsUser, 3);
    			((TextView)v.findViewById(R.id.tvName)).setText(reInfo.userName);
    			((TextView)v.findViewById(R.id.tvTime)).setText(Utils.getChatDateTime(reInfo.addTime));
    			((TextView)v.findViewById(R.id.tvContent)).setText(reInfo.content);
    			// Each nested reply's photo carries its own author's id for the profile click.
    			v.findViewById(R.id.ivPhoto).setTag(info.rereplyList.get(i).userId);
    			v.findViewById(R.id.ivPhoto).setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					if (!isLogin()) {
    						goLoginPage();
    					} else {
    						Intent it = new Intent(mContext, WodeDongtaiActivity.class);
    						it.putExtra("userId", v.getTag().toString());
    						startActivity(it);
    					}
    				}
    			});
    			
    			holder.llReplyList.addView(v);
			}
	        
			return convertView;
		}
	}
	   
	/**
	 * Cache of one row's child views, stored as the row's tag by getView.
	 */
	class ViewHolder {
        ImageView ivPhoto;
        TextView tvName;
        TextView tvTime;
        TextView tvContent;
        LinearLayout llPinglun;
        LinearLayout llZan;
        TextView tvZan;
        ImageView ivZan;
        LinearLayout llReply;
        TextView tvReply;
        LinearLayout llReplyList;
        TextView tvIsReply;
    }
}
