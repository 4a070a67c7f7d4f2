/*
 * Shows one parent comment as a fixed list header and loads its replies page by page from the
 * server into a pull-to-refresh list. Pulling down calls RefreshData, which restarts at page 1,
 * and scrolling near the end calls GetMoreData for the next page; both go through getData, whose
 * response arrives on getDataHandler. A single busy flag from BaseActivity
 * (getThread_flag/setThread_flag) lets only one list load or like request run at a time, and every
 * request path clears it when it ends. Each successful like or page load updates parentInfo and
 * broadcasts it. A login-complete broadcast triggers a reload so the request carries the signed-in
 * user's id.
 */
package com.dalvatra.meiliwenhua.home;

import android.annotation.SuppressLint;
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

/**
 * Shows one comment as a header with its replies paged below. Likes and reply-list changes on that
 * comment are broadcast as com.dalvatra.meiliwenhua.replycomplete.
 */
public class RereplyListActivity extends BaseActivity implements View.OnClickListener {


	/**
	 * GET_REPLY_CONT equals the literal 422 that onClick passes to startActivityForResult, so
	 * onActivityResult matches the reply editor's result through this constant.
	 */
	public static final int GET_PINGLUN_CONT 		= 421;
	public static final int GET_REPLY_CONT 			= 422;
	
	String strTitle 		= "";
	
	/**
	 * id and pid come from intent extras. getData sends them as id and pid, and setReply sends
	 * them as prodId and pid, so both requests target the same comment thread.
	 */
	String id 				= "";
	String pid 				= "";
	String userId 			= "";
	String isZan 			= "";
	
	PullToRefreshListView 	lvList;
	ListView 				actualListView;
	
	/**
	 * Must arrive non-null in the intent, because initView and both response handlers dereference
	 * it without a check.
	 */
	ReplyInfo				parentInfo;
	
	/**
	 * pageNum is 1-based and is sent as curPage. isMore turns false once a page returns fewer than
	 * 10 replies, which stops the scroll listener from requesting more.
	 */
	int 					pageNum = 1;
	boolean 				isMore 	= true;
	ListAdapter 			adapter = null;
	
	/**
	 * Backing list read directly by ListAdapter. It holds only replies, because the parent comment
	 * is the separate header view.
	 */
	ArrayList<ReplyInfo> 	arrItems;
	
	View vHeader;
	
	MyBroadcastReceiver myReceiver;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rereply_list);
		
		arrItems = new ArrayList<ReplyInfo>();
		
		strTitle 	= getIntent().getStringExtra("PAGE_TITLE");
		id 			= getIntent().getStringExtra("BOOK_IDX");
		pid 		= getIntent().getStringExtra("PARENT_IDX");
		// The like handler and setReplyList mutate this deserialized object and broadcast it back
		// under the same PARENT_INFO key.
		parentInfo 	= (ReplyInfo)getIntent().getSerializableExtra("PARENT_INFO");
		userId 		= getIntent().getStringExtra("USER_IDX");
		isZan 		= getIntent().getStringExtra("IS_ZAN");
		
		initView();
		initListViewListener();
		
		// Only login completion is listened for here. The receiver is unregistered in onDestroy
		// through the same LocalBroadcastManager.
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.logincomplete");

		myReceiver = new MyBroadcastReceiver(); 
		LocalBroadcastManager.getInstance(mContext).registerReceiver(
				myReceiver,
			     myIntentFilter);
	}
	
	@Override
	protected void onDestroy() {
		if(myReceiver != null) {
			if(myReceiver != null) {
			    LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
			}
		}
		super.onDestroy();
	}
	
	private void initView() {
		
		((TextView)findViewById(R.id.tvTopTitle)).setText(strTitle);
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		
		lvList = (PullToRefreshListView)findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header is inflated without a parent and attached with addHeaderView, while the
		// adapter is set only after the first page loads. On older Android versions headers must
		// be added before setAdapter, so this order matters there.
		vHeader = inflater.inflate(R.layout.layout_reply_item, null);
		
		showImageByLoader(parentInfo.headImgUrl, (ImageView)vHeader.findViewById(R.id.ivPhoto), optionsUser, 3);
		((TextView)vHeader.findViewById(R.id.tvName)).setText(parentInfo.userName);
		((TextView)vHeader.findViewById(R.id.tvTime)).setText(Utils.getChatDateTime(parentInfo.addTime));
		((TextView)vHeader.findViewById(R.id.tvContent)).setText(parentInfo.content);
		((TextView)vHeader.findViewById(R.id.tvZan)).setText(parentInfo.goodNum);
		((TextView)vHeader.findViewById(R.id.tvReply)).setText(parentInfo.replayCount);
		
		vHeader.findViewById(R.id.llPinglun).setOnClickListener(this);
		vHeader.findViewById(R.id.llZan).setOnClickListener(this);
		vHeader.findViewById(R.id.ivPhoto).setOnClickListener(this);
		
		
		// The like icon's selected state mirrors parentInfo.isZan, where "1" means liked.
		vHeader.findViewById(R.id.ivZan).setSelected("1".equals(parentInfo.isZan));
		
		actualListView.addHeaderView(vHeader);
		
	}
	
	void initListViewListener() {

		
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {
				
				// When another request holds the busy flag, the refresh spinner is just dismissed
				// instead of starting a second load.
				if(getThread_flag()) {
					
					Utils.postRefreshComplete(lvList);
					
				} else {
					RefreshData();
				}

			}
			
		});
		
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// 判断滚动到底部  
	            if (totalItemCount > 0 && 
	            		(firstVisibleItem + visibleItemCount + 3) > totalItemCount ) {
	            	if(isMore)
	            		if(!getThread_flag())
	            			GetMoreData();
	            }

			}
			
		});
		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Loads only on a resume where the list is still empty, so returning from another screen
		// keeps the pages already loaded.
		if(arrItems == null ||
				arrItems.size() < 1) {
			
			arrItems = new ArrayList<ReplyInfo>();
			
			RefreshData();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		
		Intent it;
		switch(v.getId()) {
		
			case R.id.ivTopBack:
				finish();
				break;
				
			case R.id.llZan:
				setReplyZan();
				break;
				
			case R.id.llPinglun:
				if(!isLogin()) {
					goLoginPage();
				} else {
					it = new Intent(mContext, ReplyActivity.class);
					// The typed reply comes back in onActivityResult as RESULT_TEXT.
					startActivityForResult(it, 422);
				}
				break;
				
			case R.id.ivPhoto:
				if(!isLogin()) {
					
					goLoginPage();
					
				} else {
					
					it = new Intent(mContext, WodeDongtaiActivity.class);
					it.putExtra("userId", userId);
					startActivity(it);
					
				}
				break;
				
		}
		
	}
	
	/********************************************
	 * UI事件处理
	 ********************************************/
	private void setReplyZan() {

		if(!isLogin()) {
			
			goLoginPage();
			return;
			
		}
		
		if(getThread_flag()) {
			return;
		}
		
		// Set before posting. It is cleared in setReplyZanHandler, in the catch block below, or in
		// the no-network branch, so no path leaves it set.
		setThread_flag(true);
		
		if(ServerUrl.isNetworkConnected(mContext)) {
			try {
				
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("commentId", 	parentInfo.id);
				fields.put("userId", 		myglobal.user.id);
				// Sends the opposite of the current state: if isZan is "1" it sends mark "0"
				// (unlike), otherwise "1".
				fields.put("mark", 			"1".equals(parentInfo.isZan) ? "0" : "1");
				
				postMap("http://huahuo.example:8080/mlwh-app/library/praiseToComment.do", 
						fields, setReplyZanHandler);
				
			}catch(Exception e) {
				e.printStackTrace();
				setThread_flag(false);
			}
			
		} else {
			if(mContext != null) {
				shortToast("网络连接不可用");
			}
			setThread_flag(false);
		}
				
	}
	
	@SuppressLint("HandlerLeak")
	private Handler setReplyZanHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 0:

				// msg.what 0 carries the parsed response map. Any other value is handled as a
				// network failure in the default branch.
				HashMap<String, Object> resultEntry = (HashMap<String, Object>) msg.obj;

				try {

					String resultCode = "" + resultEntry.get("resultCode");

					if ("1".equals(resultCode)) {

						Gson gson = new Gson();

						JSONObject theObj = JSON.parseObject(gson.toJson(resultEntry.get("data")));
						
						// The local state flips only after the server reports success. The
						// displayed count comes from the server's praiseCount rather than a local
						// increment.
						parentInfo.isZan	= "1".equals(parentInfo.isZan) ? "0" : "1"; 
						
						parentInfo.goodNum	= theObj.getString("praiseCount");
						((TextView)vHeader.findViewById(R.id.tvZan)).setText(parentInfo.goodNum);
						
						vHeader.findViewById(R.id.ivZan).setSelected("1".equals(parentInfo.isZan));
						shortToast("操作成功！");
						
						// Lets other screens showing this comment pick up the new like state and
						// count.
						Intent theIntent = new Intent("com.dalvatra.meiliwenhua.replycomplete");
						theIntent.putExtra("PARENT_INFO", parentInfo);
						LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);

					} else {
						if (mContext != null) {
							String msgStr = "" + resultEntry.get("resultMsg");
							shortToast(msgStr);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");

				}
				break;

			default:
				if(mContext != null) {
					shortToast("网路不给力!");
				}
				break;
			}

			// Runs after every branch, so the busy flag is released even after a parse error or a
			// server error.
			setThread_flag(false);
		}

	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Cancelled or failed results are ignored.
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
			
			case GET_REPLY_CONT:
				String replyCont = data.getStringExtra("RESULT_TEXT");
				// The new reply is attached under pid, the same parent this screen lists.
				setReply(id, replyCont, pid);
				break;
				
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	}
	
	private void setReply(String proId, String strCont, String pid) {

		if(ServerUrl.isNetworkConnected(mContext)) {
			
			try {
				
				// Hidden as the first step of setReplyHandler, whatever the outcome.
				showWaitingView();
				
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("prodId", 	proId);
				fields.put("userId", 	myglobal.user.id);
				fields.put("pid", 		pid);
				fields.put("content", 	strCont);
				
				postMap("http://huahuo.example:8080/mlwh-app/library/prodComment.do", 
						fields, setReplyHandler);
				
			}catch(Exception e) {
				e.printStackTrace();
			}
			
		} else {
			if(mContext != null) {
				shortToast("网络连接不可用");
			}
		}	
		
	}
	
	
	@SuppressLint("HandlerLeak")
	private Handler setReplyHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			
			hideWaitingView();
			
			switch (msg.what) {
			case 0:

				HashMap<String, Object> resultEntry = (HashMap<String, Object>) msg.obj;

				try {

					String resultCode = "" + resultEntry.get("resultCode");

					if ("1".equals(resultCode)) {

						// Example: replayCount "5" becomes "6". RefreshData then reloads from page
						// 1 so the new reply appears in the list.
						parentInfo.replayCount	= "" + (Utils.getIntFromString(parentInfo.replayCount) + 1); 
						
						((TextView)vHeader.findViewById(R.id.tvReply)).setText(parentInfo.replayCount);
						
						RefreshData();
						
					} else {
						if (mContext != null) {
							String msgStr = "" + resultEntry.get("resultMsg");
							shortToast(msgStr);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");

				}
				break;

			default:
				if(mContext != null) {
					shortToast("网路不给力!");
				}
				break;
			}

		}

	};
	
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent != null && 
					intent.getAction() != null) {
			
				// After login, the reload makes getData send the user's id instead of "0".
				if (intent.getAction().equals("com.dalvatra.meiliwenhua.logincomplete")) {
					
					RefreshData();
					return;
							
				}
				
			}
		}
	}
	
	/********************************************
	 * 获取资料
	 ********************************************/
	private void RefreshData() {
		
		// Starts again from page 1 and empties the list. The busy flag set here is cleared when
		// the load ends.
		if(!getThread_flag()) {
			
			setThread_flag(true);
			
			// Clears the list and notifies the adapter before the request, so stale rows disappear
			// while page 1 loads.
			pageNum = 1;
			arrItems.clear();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
			
			getData();
			
		}
		
	}
	
	private void GetMoreData() {
		
		if(!getThread_flag()) {
			
			setThread_flag(true);
			
			if(isMore) {
				
				// Advanced before the request. If the request fails, getDataFailed steps it back;
				// for example, a failed page 3 leaves pageNum at 2 so the next scroll retries page
				// 3.
				pageNum ++;
				
				getData();
				
			}
		}
		
	}
	
	/**
	 * Creates and attaches the adapter on the first successful load and only notifies it
	 * afterwards.
	 */
	private void setAdapter () {
		if(adapter == null) {
    		adapter = new ListAdapter();
    		actualListView.setAdapter(adapter);
    	} else {
    		adapter.notifyDataSetChanged();
    	}
		// Always ends the pull-to-refresh spinner once data is shown.
		Utils.postRefreshComplete(lvList);
	}
	
	/**
	 * Shared failure path: releases the busy flag, undoes the page advance, and stops the spinner.
	 */
	private void getDataFailed() {
		setThread_flag(false);
		// The floor keeps page 1 from ever going to 0.
		if(pageNum > 1) {
			pageNum --;
		}
		Utils.postRefreshComplete(lvList);
	}
	
	private void getData() {
		
		if(ServerUrl.isNetworkConnected(mContext)) {
			
			try {
				
				HashMap<String, String> fields = new HashMap<String, String>();
				
			    fields.put("id", 		id);
				// Anonymous requests send userId "0".
				fields.put("userId", 	isLogin() ? myglobal.user.id : "0");
				fields.put("curPage", 	"" + pageNum);
				fields.put("pid", 		pid);
				
				postMap("http://huahuo.example:8080/mlwh-app/library/commentList.do", fields, getDataHandler);
				
			}catch(Exception e) {
				e.printStackTrace();
				getDataFailed();
			}
			
		} else {
			if(mContext != null) {
				shortToast("网络连接不可用");
			}
			getDataFailed();
		}
				
	}
	
	@SuppressLint("HandlerLeak")
	private Handler getDataHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			
			// Released before parsing, so the branches below do not need to release it themselves.
			setThread_flag(false);
			
			switch (msg.what) {
			case 0:

				HashMap<String, Object> resultEntry = (HashMap<String, Object>) msg.obj;

				try {

					String resultCode = "" + resultEntry.get("resultCode");

					if ("1".equals(resultCode)) {

						Gson gson = new Gson();

						// The response data is turned into a JSON string with Gson and re-parsed
						// with fastjson to read its comment array.
						JSONArray obj_Array = JSON.parseObject(gson.toJson(resultEntry.get("data"))).getJSONArray("comment");

						ReplyInfo tmpInfo;
						
						for(int i=0;i<obj_Array.size();i++) {
							
							tmpInfo = new ReplyInfo((JSONObject)obj_Array.get(i));
							arrItems.add(tmpInfo);
							
						}
						
						// Treats 10 as the full page size. Example: 10 replies leaves isMore true,
						// 7 sets it false.
						if(obj_Array.size() < 10) {
							isMore = false;
						} else {
							isMore = true;
						}
						
						// setReplyList runs after the adapter update so the broadcast preview
						// matches what the list shows.
						setAdapter();
						setReplyList();
						
					} else {
						if (mContext != null) {
							String msgStr = "" + resultEntry.get("resultMsg");
							shortToast(msgStr);
						}
						getDataFailed();
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");

				}
				break;

			default:
				if(mContext != null) {
					shortToast("网路不给力!");
				}
				getDataFailed();
				break;
			}

		}

	};
	
	private void setReplyList() {
		
		// Rebuilds a preview of at most the first three replies. Example: 5 loaded gives items 0
		// to 2, and 2 loaded gives both.
		parentInfo.rereplyList.clear();
		for(int i=0;i<(arrItems.size() > 3 ? 3 : arrItems.size());i++) {
			
			parentInfo.rereplyList.add(arrItems.get(i));
			
		}
		
		// Sent after every successful page load, including page 2 and later, even though the
		// preview only covers the first three items.
		Intent theIntent = new Intent("com.dalvatra.meiliwenhua.replycomplete");
		theIntent.putExtra("PARENT_INFO", parentInfo);
		LocalBroadcastManager.getInstance(this).sendBroadcast(theIntent);
		
	}
	
	/********************************************
	 * ListView
	 ********************************************/
	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater;

		public ListAdapter() {
			super();
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Counts replies only. ListView offsets positions for the header itself.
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
			// A recycled row reuses its ViewHolder from the tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.layout_rereply_item, null);

				holder = new ViewHolder();
				
				holder.ivPhoto		= (ImageView)convertView.findViewById(R.id.ivPhoto);
				holder.tvName		= (TextView)convertView.findViewById(R.id.tvName);
				holder.tvTime		= (TextView)convertView.findViewById(R.id.tvTime);
				holder.tvContent	= (TextView)convertView.findViewById(R.id.tvContent);
				
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			ReplyInfo info = arrItems.get(position);

			showImageByLoader(info.headImgUrl, holder.ivPhoto, optionsUser, 3);
			
			holder.tvName.setText(info.userName);
			holder.tvTime.setText(Utils.getChatDateTime(info.addTime));
			holder.tvContent.setText(info.content);
			
			// The tag is rewritten on every bind because rows are recycled. The click listener
			// reads it at click time, so it always opens the profile of the reply currently shown.
			holder.ivPhoto.setTag(arrItems.get(position).userId);
        	
        	holder.ivPhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(!isLogin()) {
						
						goLoginPage();
						
					} else {
					
						Intent it = new Intent(mContext, WodeDongtaiActivity.class);
						it.putExtra("userId", v.getTag().toString());
						startActivity(it);
					
					}

				}
			});
        	
			return convertView;
		}
		
	}
	
	/**
	 * Holds the row's child views so binding a recycled row skips repeated lookups.
	 */
	class ViewHolder {
		ImageView 	ivPhoto;
		TextView 	tvName;
		TextView 	tvTime;
		TextView 	tvContent;
	}

}
