/*
 * Shows one parent comment as a list header and pages its replies from the server into a
 * pull-to-refresh list, and lets the user like that comment or post a reply to it. onResume starts
 * a load when the list is empty; RefreshData and GetMoreData call getData, whose handler appends
 * rows, decides whether more pages exist, updates the adapter and broadcasts the parent with its
 * first three replies. The BaseActivity thread flag stops refresh, load-more and like requests
 * from overlapping; getDataHandler and setReplyZanHandler clear it. Posting a reply goes through
 * ReplyActivity, onActivityResult, setReply and setReplyHandler, which bumps the reply count and
 * reloads page 1.
 */
package com.dalvatra.meiliwenhua.contribute;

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
import com.dalvatra.meiliwenhua.home.ReplyActivity;
import com.dalvatra.meiliwenhua.wode.WodeDongtaiActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 	投稿评论列表回复界面类
 * 	
 * */

public class zwRereplyListActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Request codes; GET_REPLY_CONT works out to 422 and is the one used with
	 * startActivityForResult.
	 */
	public static final int GET_PINGLUN_CONT      = 421;
	public static final int GET_REPLY_CONT        = GET_PINGLUN_CONT + 1;

	/**
	 * id is sent as "id" and "prodId", pid as "pid"; userId is only the profile opened from the
	 * header photo.
	 */
	String   strTitle = "",           id = "",           pid = "", userId = "", isZan = "";
	/**
	 * One-based page sent as curPage; RefreshData resets it to 1 and GetMoreData increments it.
	 */
	int     pageNum = 1 ;
	/**
	 * Turned false by getDataHandler once a page returns fewer than 10 rows, which stops onScroll
	 * from loading more.
	 */
	boolean isMore = true;
	PullToRefreshListView lvList;
	ListView actualListView;
	
	ListAdapter adapter = null;	
	/**
	 * Backs ListAdapter; RefreshData clears it and each loaded page is appended to it.
	 */
	ArrayList<ReplyInfo>   arrItems  = new ArrayList<ReplyInfo>();
	View vHeader;
	/**
	 * Must be present in the intent: initView, both handlers and setReplyList all read it without
	 * a null check.
	 */
	ReplyInfo parentInfo;
	MyBroadcastReceiver myReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_rereply_list);
		
		strTitle    = getIntent().getStringExtra("PAGE_TITLE");
		id = getIntent().getStringExtra("BOOK_IDX");
		pid = getIntent().getStringExtra("PARENT_IDX");		
		// Filled in from the extras before initView, which needs strTitle and parentInfo.
		parentInfo      = (ReplyInfo) getIntent().getSerializableExtra("PARENT_INFO");
		userId = getIntent().getStringExtra("USER_IDX");
		isZan = getIntent().getStringExtra("IS_ZAN");
		initView();
		initListViewListener();
		
		// 创建一个IntentFilter
		IntentFilter myIntentFilter = new IntentFilter();
		// 添加一个用于接收登录指令的附加值
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.logincomplete");
		
		// 注册广播
		myReceiver = new MyBroadcastReceiver();
		// Registered on the local broadcast manager and removed in onDestroy.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}
	
	// 移除广播
	@Override
	protected void onDestroy() {
		if (myReceiver != null) {
			if (myReceiver != null) {
				LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
			}
		}
		
		super.onDestroy();
	}
	
	// 消息广播接收类
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {            
            if(intent != null && intent.getAction() != null){
            	// 登录完成指令
            	if(intent.getAction().equals("com.dalvatra.meiliwenhua.logincomplete")){
            		// After a login the list reloads, so getData sends the real user id instead of
            		// "0".
            		RefreshData();
                }                
            }
        }            
    }
	
	private void initView(){
		TextView tvTitle = (TextView) findViewById(R.id.tvTopTitle);
		tvTitle.setText(strTitle);
			
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		
		// 评论列表
		lvList       = (PullToRefreshListView) this.findViewById(R.id.lvList);
		// The header is added to this inner ListView; the list's own rows come only from arrItems.
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);		
		
		// header view		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header reuses the reply item layout and is filled from parentInfo, not from the list
		// data.
		vHeader = inflater.inflate(R.layout.layout_reply_item, null);
		
		showImageByLoader(parentInfo.headImgUrl, (ImageView) vHeader.findViewById(R.id.ivPhoto), optionsUser, 3);
		((TextView) vHeader.findViewById(R.id.tvName)).setText(parentInfo.userName);
		((TextView) vHeader.findViewById(R.id.tvTime)).setText(Utils.getChatDateTime(parentInfo.addTime));
		((TextView) vHeader.findViewById(R.id.tvContent)).setText(parentInfo.content);		
		((TextView) vHeader.findViewById(R.id.tvZan)).setText(parentInfo.goodNum);
		((TextView) vHeader.findViewById(R.id.tvReply)).setText(parentInfo.replayCount);
		
		// 评论点击动作
		vHeader.findViewById(R.id.llPinglun).setOnClickListener(this);
		// 点赞点击动作
		vHeader.findViewById(R.id.llZan).setOnClickListener(this);
		// 头像点击事件
		vHeader.findViewById(R.id.ivPhoto).setOnClickListener(this);
		// The like icon is selected only when isZan is exactly "1".
		vHeader.findViewById(R.id.ivZan).setSelected("1".equals(parentInfo.isZan));		
		// add header view
		actualListView.addHeaderView(vHeader);
	}
	
	void initListViewListener() {
		
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// While another request runs, only the refresh indicator is closed and no new load
				// starts.
				if (getThread_flag())
				{
					Utils.postRefreshComplete(lvList);
				}
				else
					RefreshData();
			}
		});
		
		lvList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Starts loading the next page when fewer than three rows remain below the visible
				// range: with first 5, visible 6 and total 13, 5+6+3=14 > 13 triggers GetMoreData.
				if ( totalItemCount > 0 && (firstVisibleItem + visibleItemCount + 3) > totalItemCount && isMore ) {
					if (!getThread_flag())
						GetMoreData();
				}
			}
		});
	}
	
	public void onResume(){
		super.onResume();
		
		// Only an empty list reloads on resume, so coming back from ReplyActivity or a profile
		// keeps the loaded pages.
		if((arrItems != null && arrItems.size() > 0)){
			
		}
		else {
			arrItems = new ArrayList<ReplyInfo>();		
			RefreshData();
		}
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivPhoto:
				if (!isLogin()) goLoginPage();
				else {
					Intent it = new Intent(mContext, WodeDongtaiActivity.class);
					// Opens the profile from the USER_IDX extra, not from parentInfo.
					it.putExtra(	"userId",  userId	);
					startActivity(it);
				}
				break;
			case R.id.llZan:
				setReplyZan();
				break;
			case R.id.llPinglun:		
				if (!isLogin())
					goLoginPage();
				else
				{
					Intent it = new Intent(mContext, ReplyActivity.class);
					// The entered text comes back in onActivityResult under GET_REPLY_CONT.
					startActivityForResult(it, GET_REPLY_CONT);				
				}
				break;
			case R.id.ivTopBack:
				finish();
				break;
		}
	}
	
	/**
	 * Handles the like response: what 0 carries the result map, any other value shows the network
	 * toast. The thread flag set in setReplyZan is cleared after every outcome.
	 */
	private Handler setReplyZanHandler = new Handler()  
	{
		public void handleMessage(Message msg)  
        { 
            switch (msg.what) 
            {
	            case 0:
	            	HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
	                try 
	                {  
	                	String status = result.get("resultCode") + "";
                    	
                    	if("1".equals(status)){
                    		Gson gson = new Gson();
                    		
                    		// The data object is serialised with Gson and parsed again with
                    		// fastjson so praiseCount can be read as a string.
                    		JSONObject data = JSON.parseObject(gson.toJson(result.get("data")));
                        	// 0 - 取消点赞； 1 - 点赞
                    		parentInfo.isZan = "1".equals(parentInfo.isZan) ? "0" : "1";
                    		parentInfo.goodNum = data.getString("praiseCount");
                    		((TextView) vHeader.findViewById(R.id.tvZan)).setText(parentInfo.goodNum);                    		
                    		vHeader.findViewById(R.id.ivZan).setSelected("1".equals(parentInfo.isZan));
	                    	zwRereplyListActivity.this.shortToast("操作成功！");
	                    	                    
	                    	// 发送广播
	        		        Intent theIntent = new Intent("com.dalvatra.meiliwenhua.replycomplete");
	        		        // Other screens get the updated parent through the replycomplete
	        		        // broadcast.
	        		        theIntent.putExtra("PARENT_INFO", parentInfo);
	        		        LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
                    	}
                    	else{         
                    		// 判断是否后台向前台报警
                            if(mContext != null){
                            	String message = result.get("resultMsg") + "";
	                            zwRereplyListActivity.this.shortToast(message);
                            }
                    	}                            	
                    } 
                    catch (Exception e) 
	                { 
	                    e.printStackTrace();
	                    zwRereplyListActivity.this.shortToast("抱歉数据异常");  
	                }
                break;
	            default:
	            	// 判断是否后台向前台报警
					if(mContext != null)  
						zwRereplyListActivity.this.shortToast("网路不给力!");
					
                break;
            }
            
            setThread_flag(false);
        }
    };
    
    /**
     * Handles the reply post: the waiting view is hidden first so it closes on every outcome; this
     * handler does not touch the thread flag.
     */
    private Handler setReplyHandler = new Handler()  
    {
		public void handleMessage(Message msg)  
        { 
			zwRereplyListActivity.this.hideWaitingView();
			
            switch (msg.what) 
            {
	            case 0:
	            	HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
	                try 
	                {  
	                	String status = result.get("resultCode") + "";
                    	
                    	if("1".equals(status)){
                    		// 评论数增加1，刷新列表
                    		parentInfo.replayCount = (Utils.getIntFromString(parentInfo.replayCount) + 1) + "";
                    		((TextView) vHeader.findViewById(R.id.tvReply)).setText(parentInfo.replayCount);
                    		
	                    	// Reloads from page 1 so the new reply shows up.
	                    	RefreshData();
                    	}
                    	else{         
                    		// 判断是否后台向前台报警
                            if(mContext != null){
                            	String message = result.get("resultMsg") + "";
	                            zwRereplyListActivity.this.shortToast(message);
                            }
                    	}                            	
                    } 
                    catch (Exception e) 
	                { 
	                    e.printStackTrace();
	                    zwRereplyListActivity.this.shortToast("抱歉数据异常");  
	                }
                break;
	            default:
	            	// 判断是否后台向前台报警
					if(mContext != null)  
						zwRereplyListActivity.this.shortToast("网路不给力!");				  
                break;
            } 
        }
    };
    
    /**
     * Likes or unlikes the parent comment; it needs a login and does nothing while another request
     * holds the thread flag.
     */
    private void setReplyZan(){
		if (!isLogin())
			goLoginPage();
		else
		{	
			if (!getThread_flag())
			{
				setThread_flag(true);
					
				// When offline no handler will run, so the flag is cleared here.
				if (ServerUrl.isNetworkConnected(mContext)) {
					try {					
				        // mark: 1点赞  0取消
		 	    		HashMap<String, String> fields = new HashMap<String, String>();
		 	    		fields.put("commentId", parentInfo.id);
						fields.put("userId", myglobal.user.id);
						// Sends the opposite of the current state: isZan "1" sends mark "0" to
						// cancel, and anything else sends "1".
						fields.put("mark", "1".equals(parentInfo.isZan) ? "0" : "1");
						postMap("http://api.example:8080/mlwh-app/write/praiseToComment.do", fields, setReplyZanHandler);
		            }
					catch (Exception e) {
		                e.printStackTrace();
		            }
				} else {
					setThread_flag(false);
					// 判断是否后台向前台报警
					if(mContext != null)
						this.shortToast("网络连接不可用");
				}
			}			
		}
	}
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
            // Only RESULT_OK results are handled; the reply text arrives in the RESULT_TEXT extra.
            if (resultCode == RESULT_OK) {	
            	switch (requestCode) {
	 	            case GET_REPLY_CONT:
	 	            	String replyCont = data.getStringExtra("RESULT_TEXT");          
	 	            	// The reply is posted under this work (id) and this parent comment (pid).
	 	            	setReply(id, replyCont, pid);
	 	            	break;
            	}
                super.onActivityResult(requestCode, resultCode, data); 
        }
    } 
      
	private void setReply(String proId, String strCont, String pid){
	    	if (ServerUrl.isNetworkConnected(mContext)) {
	            try {
	 	    		// setReplyHandler hides this waiting view.
	 	    		showWaitingView();
	 
	 	    		HashMap<String, String> fields = new HashMap<String, String>();
	 	    		fields.put("prodId", proId);
					fields.put("userId", myglobal.user.id);
					fields.put("pid", pid);
					fields.put("content", strCont);
					
					postMap("http://api.example:8080/mlwh-app/write/sentenprodComment.do", fields, setReplyHandler);
	            }catch (Exception e) {
	                e.printStackTrace();
	            }
	        }
	        else{
	 			// 判断是否后台向前台报警
	 			if(mContext != null)
	 				this.shortToast("网络连接不可用");
	 		}
    }
    	
    /**
     * 刷新，重新获取新数据
     */
    private void RefreshData() {
    	if (!getThread_flag())
    	{
    		setThread_flag(true);
	    	// Page 1 is set and the rows are cleared, with the adapter notified, before the
	    	// request, so old rows disappear at once.
	    	pageNum = 1;
			arrItems.clear();	    
			if (adapter != null) adapter.notifyDataSetChanged();
			
			getData();
    	}
    }
    
    /**
     * 获取更多分页数据
     */
    private void GetMoreData() {
    	if (!getThread_flag())
    	{
    		setThread_flag(true);
			if (isMore) {
				// The page number goes up before the request: after page 1 has loaded, this asks
				// for curPage 2.
				pageNum ++;
				getData();  
			}
    	}
    }
    
    /**
     * Creates the adapter on the first successful load and only notifies it after that; it also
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
	
	private Handler getDataHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// The flag and the refresh indicator are reset first, so they reset on success, on
			// server error and on network failure.
			setThread_flag(false);
			Utils.postRefreshComplete(lvList);
			
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = result.get("resultCode") + "";
	
					if ("1".equals(status)) {					
						Gson gson = new Gson();
						
						JSONObject data = JSON.parseObject(gson.toJson(result.get("data")));
						// Replies are read from the "comment" array and appended after any rows
						// already loaded.
						JSONArray arrJsonBooks = data.getJSONArray("comment");
						for (int i = 0; i < arrJsonBooks.size(); i++) {
							ReplyInfo tmp = new ReplyInfo((JSONObject)arrJsonBooks.get(i));
							arrItems.add(tmp);
						}
						// A short page is taken as the last one: 7 rows sets isMore to false,
						// while 10 rows leaves it true.
						if(arrJsonBooks.size() < 10) isMore = false;	
						else	isMore = true;
						
						setAdapter();
						// Runs after every successful page, so the broadcast summary follows the
						// current list.
						setReplyList();
					} else {
						// 判断是否后台向前台报警
						if (mContext != null) {
							String message = result.get("resultMsg") + "";
							zwRereplyListActivity.this.shortToast(message);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					zwRereplyListActivity.this.shortToast("抱歉数据异常");
				}
				break;
	
			default:
				// 判断是否后台向前台报警
				if (mContext != null)
					zwRereplyListActivity.this.shortToast("网路不给力!");
				break;
			}
		}
	};
	
	private void getData() {
		if (ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
	 	    	fields.put("id", id);
	 	    	// Users who are not logged in are sent as userId "0".
	 	    	fields.put("userId", isLogin() ? myglobal.user.id : "0");
	 	    	fields.put("curPage", pageNum + "");
	 	    	fields.put("pid", pid);
				
				postMap("http://api.example:8080/mlwh-app/write/commentList.do", fields, getDataHandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else{
			// No response will come when offline, so the flag and the refresh indicator are reset
			// here.
			setThread_flag(false);
			Utils.postRefreshComplete(lvList);
			// 判断是否后台向前台报警
			if(mContext != null)
				this.shortToast("网络连接不可用");
		}
	}
	
	/**
	 * Copies the first min(3, size) replies into parentInfo.rereplyList, for example 5 rows give 3
	 * and 2 rows give 2, then broadcasts the parent.
	 */
	private void setReplyList(){
		parentInfo.rereplyList.clear();
		for(int i = 0; i < (arrItems.size() > 3 ? 3 : arrItems.size()); i ++){
			parentInfo.rereplyList.add(arrItems.get(i));
		}
		
		// 发送广播
        Intent theIntent = new Intent("com.dalvatra.meiliwenhua.replycomplete");
        theIntent.putExtra("PARENT_INFO", parentInfo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(theIntent);
	}
		
	/**
	 * Builds one row per entry in arrItems and reuses row views through the ViewHolder tag.
	 */
	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public ListAdapter() {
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
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_rereply_item, null);
				
				holder = new ViewHolder();
				holder.ivPhoto = (ImageView) convertView.findViewById(R.id.ivPhoto);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);				

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}			
			
			ReplyInfo info = arrItems.get(position);
			showImageByLoader(info.headImgUrl, holder.ivPhoto, optionsUser, 3);
			holder.tvName.setText(info.userName);
			holder.tvTime.setText(Utils.getChatDateTime(info.addTime));
			holder.tvContent.setText(info.content);
			
			// The row's user id is stored on the photo view, so the click listener reads the id of
			// the row currently bound even after the view is recycled.
			holder.ivPhoto.setTag(arrItems.get(position).userId);
			holder.ivPhoto.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if (!isLogin()) goLoginPage();
					else {
						Intent it = new Intent(mContext, WodeDongtaiActivity.class);
						it.putExtra(	"userId",  v.getTag().toString()	);
						startActivity(it);
					}
				}				
			});

			return convertView;
		}
	}

	/**
	 * Caches the row's child views so getView looks them up only when it inflates a new row.
	 */
	class ViewHolder {
		ImageView ivPhoto;
		TextView tvName;
		TextView tvTime;
		TextView tvContent;
	}
}
