/*
 * Shows one submission's detail: it loads the item's fields into a list header, then pages its
 * comments into a pull-to-refresh list, loading more as the user scrolls. Commenting, replying and
 * liking post to the server and then reload or patch the comment rows. Rating opens another
 * screen, and local broadcasts bring back score, login and reply changes. The read button opens
 * the EPUB, downloading it first if no local copy exists. Comment paging and like requests share
 * the base class's thread flag, so only one of them runs at a time, and selPos carries the tapped
 * row between a tap and its server reply.
 */
package com.dalvatra.meiliwenhua.contribute;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.GridShareActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.BookInfo;
import com.dalvatra.meiliwenhua.data.ReplyInfo;
import com.dalvatra.meiliwenhua.home.ReplyActivity;
import com.dalvatra.meiliwenhua.wode.WodeDongtaiActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.geometerplus.android.fbreader.FBReader;
import com.dalvatra.meiliwenhua.util.DownloadUtil;
import org.geometerplus.android.fbreader.meiliwenhua.libraryChapterListDTO;

/**
 * 征文详情
 */
public class zwProdDetailActivity extends BaseActivity implements OnClickListener{
	/**
	 * Request codes sent to ReplyActivity so onActivityResult can tell a top-level comment from a
	 * reply to an existing comment.
	 */
	public static final int GET_PINGLUN_CONT = 421;
	public static final int GET_REPLY_CONT = 422;
	
	PullToRefreshListView lvList;
	ListView actualListView;
	/**
	 * One-based page index sent as curPage. It is raised before a next-page request and lowered
	 * again when that request fails.
	 */
	int pageNum = 1;
	/**
	 * Cleared when a page returns fewer than 10 comments, which stops scroll-triggered loading
	 * until the next refresh fills a full page.
	 */
	boolean isMore = true;
	ListAdapter adapter=null;
	/**
	 * Backing list for the adapter. A refresh clears it, and each loaded page appends to it.
	 */
	ArrayList<ReplyInfo> arrItems = new ArrayList<ReplyInfo>();
	
	String id,name,content,headImgUrl,state,grade,pay,pid,sort;
	String avgMark, commentCount, userMark, zhangjieid;
	/**
	 * Adapter position of the row whose reply or like is pending, stored as a decimal string. It
	 * is reset to "" once the result is handled, and Utils.isValid is used to check that one is
	 * set.
	 */
	String selPos = "";
	MyBroadcastReceiver myReceiver;
	private boolean apiType = false;//false:全部数据；true:评分更新
	private List<libraryChapterListDTO> zhangjieDtos = new ArrayList<libraryChapterListDTO>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ct_zwprod_detail);
		
		// The same id is sent as prodId for the detail and as id for the comment list, and it is
		// also used when posting and sharing.
		id = getIntent().getStringExtra("IDX");
		// Sent unchanged as pid with every comment-list request.
		pid = "0";
		apiType = false;
		
		// Views must be bound before getMainData, because its handler adds the header to
		// actualListView.
		initView();
		initListView();
		getMainData();
		
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.replycomplete");
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.logincomplete");
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.pingfencomplete");
		myReceiver = new MyBroadcastReceiver();
		
		// Registered against the local broadcast manager and removed again in onDestroy, so
		// broadcasts reach only this live instance.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}
	
	@Override
	protected void onDestroy() {
		if(myReceiver != null){
			if(myReceiver != null){
				LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
			}
		}
		super.onDestroy();
	}
	
	private void initView(){
		((TextView)findViewById(R.id.tvTopTitle)).setText("详情");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.ivReply).setOnClickListener(this);
		findViewById(R.id.tvRead).setOnClickListener(this);
	}
	
	private void setData(){
		// Built only on the first detail load. Rating updates later refresh the score views kept
		// below instead of inflating a new header.
		View v = getLayoutInflater().inflate(R.layout.layout_zwprod_detail, null);
		showImageByLoader(headImgUrl, (ImageView)v.findViewById(R.id.ivPhoto), optionsBook, 4);
		((TextView)v.findViewById(R.id.tvTitle)).setText(name);
		((TextView)v.findViewById(R.id.tvCont)).setText(content);
		
		// Kept as fields so setPinfenData can refresh the score after a rating change without
		// rebuilding the header.
		ivScore = (ImageView)v.findViewById(R.id.ivScore);
		tvScore = (TextView)v.findViewById(R.id.tvScore);
		tvScoreCount = (TextView)v.findViewById(R.id.tvScoreCount);
		
		setPinfenData();
		v.findViewById(R.id.rlPingfen).setOnClickListener(this);
		v.findViewById(R.id.rlFenxiang).setOnClickListener(this);
		
		actualListView.addHeaderView(v);
		
		setAdapter();
	}
	
	private ImageView ivScore;
	private TextView tvScore;
	private TextView tvScoreCount;
	
	private void setPinfenData(){
		// The average mark is parsed, rounded to the nearest whole number and used as an index
		// into BookInfo.sores. For example, "3.6" becomes 4 and selects sores[4].
		ivScore.setImageResource(BookInfo.sores[Math.round(Utils.getFloatFromString(avgMark))]);
		tvScore.setText(avgMark);
		tvScoreCount.setText("("+commentCount+"人评分)");
	}

	void initListView()	{
		lvList = (PullToRefreshListView)findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		
		// Lets the user keep scrolling while a refresh is running.
		lvList.setScrollingWhileRefreshingEnabled(true);		
		lvList.setOnRefreshListener(new OnRefreshListener<ListView>(){
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// When a request is already running, the pull only ends the spinner, so no second
				// load overlaps the first.
				if(getThread_flag())
					Utils.postRefreshComplete(lvList);
				else
					RefreshData();
			}
		});
		
		lvList.setOnScrollListener(new OnScrollListener(){
			public void onScrollStateChanged(AbsListView view, int scrollState){}
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// Prefetches the next page when the last visible row is within three of the end.
				// For example, first 5, visible 8 and total 15 gives 5+8+3=16>15, so a load starts
				// unless paging has ended or a request is running.
				if(totalItemCount > 0 && (firstVisibleItem + visibleItemCount+3 > totalItemCount) && isMore && !getThread_flag())
					GetMoreData();				
			}
		});
	}	
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Runs right after onCreate, so this is what starts the first comment load. It also
		// reloads when the screen returns with an empty list.
		if(arrItems == null || arrItems.size() < 1){
			arrItems = new ArrayList<ReplyInfo>();					
			RefreshData();
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent it;
		
		switch(v.getId()){
			case R.id.ivTopBack:
				finish();
				break;
			case R.id.ivReply:
				onReplyActivity();
				break;
			case R.id.rlPingfen:
				it = new Intent(mContext, zwSetPingfenActivity.class);
				it.putExtra("headImgUrl", headImgUrl);
				it.putExtra("name", name);
				it.putExtra("avgMark", avgMark);
				it.putExtra("userMark", userMark);
				it.putExtra("id", id);
				it.putExtra("commentCount", commentCount);
				startActivity(it);
				break;
			case R.id.rlFenxiang:
				it = new Intent(mContext, GridShareActivity.class);
				it.putExtra("title", getString(R.string.app_name));
				it.putExtra("content", name);
				it.putExtra("imageURL", headImgUrl);
				it.putExtra("linkURL", "http://app.example:8080/mlwh-app/share/fenxiang.do?func=sentence&id="+id);
				it.putExtra("call_type", GridShareActivity.SHARE_NORMAL);
				startActivity(it);
				break;
			case R.id.tvRead:
				// Reading needs a logged-in user. Otherwise the login page opens and nothing is
				// downloaded.
				if(!isLogin()){
					goLoginPage();
					return;
				}
				
				onViewEpubfile();
				break;
			default:break;
		}
	}
	
	private void onReplyActivity(){
		if(!isLogin()){
			goLoginPage();
		}
		else{
			Intent it = new Intent(mContext, ReplyActivity.class);
			startActivityForResult(it, GET_PINGLUN_CONT);			
		}
	}
	
	/********************************************* 主数据 ********************************************/
	private void getMainData(){
		if(ServerUrl.isNetworkConnected(mContext)){
			try{
				showWaitingView();
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("prodId", id);
				// Guests are sent as userId "0".
				fields.put("userId", isLogin()? myglobal.user.id:"0");
				
				postMap("http://app.example:8080/mlwh-app/write/getSentenceProdDetail.do", fields, getMainDataHandler);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		else{
			if(mContext != null){
				shortToast("网络连接不可用");
			}
		}
	}
	
	private Handler getMainDataHandler = new Handler() {
		public void handleMessage(Message msg) {
        	hideWaitingView();
			
			switch (msg.what) {
				case 0:	// successful
					HashMap<String,Object> result=(HashMap<String,Object>) msg.obj;
					
					try{
						String status = ""+result.get("resultCode");
						if ("1".equals(status)){
							Gson gson = new Gson();
							// The response data is turned back into JSON with Gson and parsed with
							// fastjson, which gives a JSONObject that can be read by key.
							JSONObject data = JSON.parseObject(gson.toJson(result.get("data")));
							if(data != null){
								JSONObject prodInfo = data.getJSONObject("prodInfo");
								JSONArray comment = data.getJSONArray("comment");
								name = prodInfo.getString("name");
								content = prodInfo.getString("content");
								userMark = prodInfo.getString("userMark");
								headImgUrl = prodInfo.getString("headImgUrl");
								state = prodInfo.getString("state");
								grade = prodInfo.getString("grade");
								pay = prodInfo.getString("pay");
								name = prodInfo.getString("name");
								avgMark = prodInfo.getString("avgMark");
								commentCount = prodInfo.getString("commentCount");
								epubFile = prodInfo.getString("contentEpubFile");
								
								// After a rating broadcast only the score views change. The header
								// is never added twice.
								if(apiType)	setPinfenData();
								else	setData();
							}
						}
						else{
							if(mContext != null){
								String message = ""+result.get("resultMsg");
								shortToast(message);
							}
						}
					}catch(Exception ex){
						ex.printStackTrace();
						shortToast("抱歉数据异常");
					}
					break;
				default:
					if(mContext != null){
						shortToast("网路不给力!");
					}
					break;
			}
		}
	};
	
	/********************************************* 评论列表数据 ********************************************/
	private void RefreshData(){
		// The flag check drops the refresh while another request runs. Clearing the rows and
		// notifying the adapter before the request keeps stale comments off screen.
		if(!getThread_flag()){
			setThread_flag(true);
			pageNum = 1;
			arrItems.clear();			
			if(adapter != null)	adapter.notifyDataSetChanged();
			getData();				
		}
	}
	
	private void GetMoreData(){
		if(!getThread_flag()){
			setThread_flag(true);
			// The page is raised before the request, and getData or its handler lowers it again on
			// failure, so a retry asks for the same page.
			pageNum++;
			getData();				
		}
	}
	
	private void setAdapter(){		
		if(adapter==null){							
			adapter = new ListAdapter();
			actualListView.setAdapter(adapter);					
		}
		else	adapter.notifyDataSetChanged();
		
		// Every adapter update also ends the pull-to-refresh animation.
		Utils.postRefreshComplete(lvList);
	}
	
	private void getData(){
		if(ServerUrl.isNetworkConnected(mContext)){
			try{
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("id", id);
				fields.put("userId",isLogin()? myglobal.user.id:"0");
				fields.put("curPage",""+pageNum);
				fields.put("pid", pid);
				
				postMap("http://app.example:8080/mlwh-app/write/commentList.do", fields, getDataHandler);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		else{
			setThread_flag(false);
			// When offline, the flag is released and the page rolled back, because no handler will
			// run to do it.
			if(pageNum > 1)	pageNum--;
			if(mContext != null){
				shortToast("网络连接不可用");
			}
		}
	}
	
	// 创建Handler处理消息
	private Handler getDataHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The flag is released on every reply. On any failure a page above 1 is rolled back so
			// the next scroll retries it.
			setThread_flag(false);
			if(msg.what != 0 && pageNum > 1)	pageNum--;
			
			switch (msg.what) {
				case 0:	// successful
					HashMap<String,Object> result=(HashMap<String,Object>) msg.obj;
					
					try{
						String status = ""+result.get("resultCode");
						if ("1".equals(status)){
							ReplyInfo tmp;
							Gson gson = new Gson();
							JSONObject data = JSON.parseObject(gson.toJson(result.get("data")));
							JSONArray comment = data.getJSONArray("comment");
							for(int i=0;i<comment.size();i++){
								tmp = new ReplyInfo((JSONObject)comment.get(i));
								arrItems.add(tmp);
							}
							
							// A page of exactly 10 keeps paging on, so a list of 10 comments
							// triggers one more request. That request returns 0 items and then
							// ends paging.
							if(comment.size()<10)  isMore = false;
							else			     isMore = true;
							
							setAdapter();
						}
						else{
							if(mContext != null){
								String message = ""+result.get("resultMsg");
								shortToast(message);
							}
						}
					}catch(Exception ex){
						ex.printStackTrace();
						
						shortToast("抱歉数据异常");
					}
					break;
				default:
					if(mContext != null){
						shortToast("网路不给力!");
					}
					break;
			}
		}
	};
	
	@Override
	protected void  onActivityResult  (int  requestCode, int resultCode, Intent data) {
		// Only confirmed results post anything. A cancelled reply screen leaves selPos as it was.
		if(resultCode == RESULT_OK){
			if(requestCode == GET_PINGLUN_CONT){
				String replyCont = data.getStringExtra("RESULT_TEXT");
				// pid "0" posts a top-level comment on the item.
				setReply(id, replyCont, "0");
			}	
			else if(requestCode == GET_REPLY_CONT){
				if(Utils.isValid(selPos)){
					String replyCont = data.getStringExtra("RESULT_TEXT");
					// The parent comment id comes from the row saved in selPos when the reply
					// button was tapped, and selPos is cleared afterwards.
					setReply(id, replyCont, arrItems.get(Utils.getIntFromString(selPos)).id);
					selPos = "";
				}				
			}
			
			super.onActivityResult(requestCode, resultCode, data);
		}		
	}
	
	/**
	 * 讨论：添加评论
	 * @param proId: prodId商品ID
	 * @param strCont: content内容
	 * @param pid:  Pid父级ID
	 */
	private void setReply(String proId, String strCont, String pid){
		if(ServerUrl.isNetworkConnected(mContext)){
			try{
				showWaitingView();
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("prodId", proId);
				// Assumes a logged-in user. Both callers reach this only after ReplyActivity,
				// which is opened only behind isLogin checks.
				fields.put("userId", myglobal.user.id);
				fields.put("pid", pid);
				fields.put("content", strCont);
				
				postMap("http://app.example:8080/mlwh-app/write/sentenprodComment.do", fields, setReplyHandler);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		else{
			if(mContext != null){
				shortToast("网络连接不可用");
			}
		}
	}
	
	// 创建Handler处理消息
	private Handler setReplyHandler = new Handler() {
		public void handleMessage(Message msg) {
			hideWaitingView();
			
			switch (msg.what) {
				case 0:	// successful
					HashMap<String,Object> result=(HashMap<String,Object>) msg.obj;
					
					try{
						String status = ""+result.get("resultCode");
						if ("1".equals(status)){
							// Reloads from page one and then broadcasts without PARENT_INFO. This
							// activity's own receiver therefore also calls RefreshData, which does
							// nothing while the first reload still holds the thread flag.
							RefreshData();
							
							//本地广播，通知评论已完成
							Intent theIntent=new Intent("com.dalvatra.meiliwenhua.replycomplete");							
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(theIntent);
						}
						else{
							if(mContext != null){
								String message = ""+result.get("resultMsg");
								shortToast(message);
							}
						}
					}catch(Exception ex){
						ex.printStackTrace();
						shortToast("抱歉数据异常");
					}
					break;
				default:
					if(mContext != null){
						shortToast("网路不给力!");
					}
					break;
			}
		}
	};
	
	/**
	 * 讨论：评论点赞/取消赞
	 * @param pos: 评论在列表中的位置
	 */
	private void setReplyZan(String pos){
		if(!isLogin()){
			goLoginPage();
			return;
		}
		
		// Likes share the thread flag with page loading, so a tap during a load is ignored.
		if(getThread_flag())		return;
		
		setThread_flag(true);
		selPos = pos;
		if(ServerUrl.isNetworkConnected(mContext)){
			try{
				HashMap<String, String> fields = new HashMap<String, String>();
				fields.put("commentId", arrItems.get(Utils.getIntFromString(pos)).id);
				fields.put("userId", myglobal.user.id);
				// Sends "0" to remove a like when the row is already liked ("1"), and "1"
				// otherwise.
				fields.put("mark", "1".equals(arrItems.get(Utils.getIntFromString(pos)).isZan)?"0":"1");
				
				postMap("http://app.example:8080/mlwh-app/write/praiseToComment.do", fields, setReplyZanHandler);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		else{
			setThread_flag(false);
			if(mContext != null){
				shortToast("网络连接不可用");
			}
		}
	}
	
	// 创建Handler处理消息
	private Handler setReplyZanHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:	// successful
					HashMap<String,Object> result=(HashMap<String,Object>) msg.obj;
					
					try{
						String status = ""+result.get("resultCode");
						if ("1".equals(status)){
							Gson gson = new Gson();
							JSONObject data = JSON.parseObject(gson.toJson(result.get("data")));
							// The like state is flipped locally, not read from the response. Only
							// the count comes from the server's praiseCount.
							arrItems.get(Utils.getIntFromString(selPos)).isZan = ("1".equals(arrItems.get(Utils.getIntFromString(selPos)).isZan)?"0":"1");
							arrItems.get(Utils.getIntFromString(selPos)).goodNum = data.getString("praiseCount");
							setAdapter();
							shortToast("操作成功！");
						}
						else{
							if(mContext != null){
								String message = ""+result.get("resultMsg");
								shortToast(message);
							}
						}
					}catch(Exception ex){
						ex.printStackTrace();
						shortToast("抱歉数据异常");
					}
					break;
				default:
					if(mContext != null){
						shortToast("网路不给力!");
					}
					break;
			}
			
			// Runs after every outcome, so a failed like never leaves selPos set or the list
			// locked.
			selPos = "";
			setThread_flag(false);
		}
	};
	
	/**
	 * Holds one comment row's views so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder{
		ImageView ivPhoto;		
		TextView tvName,tvTime,tvContent,tvZan,tvReply, tvIsReply;
		LinearLayout llPinglun,llZan,llReply, llReplyList;
		ImageView ivZan;
	}
	
	private class ListAdapter extends BaseAdapter{
		LayoutInflater mInflater;
		
		public ListAdapter()	{
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
		}
		
		@Override
		public int getCount() {
			return arrItems.size();
		}
		
		@Override
		public Object getItem(int position) {
			// Always returns null. Rows are read straight from arrItems by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}		

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder; 
			if(convertView == null){ 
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
			}else{  
				holder = (ViewHolder)convertView.getTag();  
			} 
			
			ReplyInfo info = arrItems.get(position);
			showImageByLoader(info.headImgUrl, holder.ivPhoto, optionsUser,3);
			holder.tvName.setText(info.userName);
			holder.tvTime.setText(Utils.getChatDateTime(info.addTime));
			holder.tvContent.setText(info.content);
			holder.tvZan.setText(info.goodNum);
			holder.tvReply.setText(info.replayCount);
			// The click handler reads the user id back from the view tag, because the listener is
			// replaced on every bind.
			holder.ivPhoto.setTag(arrItems.get(position).userId);
			holder.ivPhoto.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(!isLogin()){
						goLoginPage();
						return;
					}
					
					Intent it = new Intent(mContext, WodeDongtaiActivity.class);
					it.putExtra("userId", v.getTag().toString());
					startActivity(it);					
				}
			});
			
			// genduo "1" marks a row whose nested replies are expanded. The toggle below flips it
			// and rebinds the list.
			if("1".equals(info.genduo)){
				holder.llReplyList.setVisibility(View.VISIBLE);
				holder.tvIsReply.setText("收起评论");
			}
			else{
				holder.llReplyList.setVisibility(View.GONE);
				holder.tvIsReply.setText("更多评论");
			}
			
			// Positions are stored as strings in the tags and parsed back with
			// Utils.getIntFromString in the handlers.
			holder.llPinglun.setTag(""+position);
			// The expand toggle is hidden when a comment has no nested replies.
			if(info.rereplyList.size()<1)	holder.llPinglun.setVisibility(View.GONE);
			else							holder.llPinglun.setVisibility(View.VISIBLE);
			holder.llPinglun.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					selPos = v.getTag().toString();
					
					if("1".equals(arrItems.get(Utils.getIntFromString(selPos)).genduo))
						arrItems.get(Utils.getIntFromString(selPos)).genduo = "0";
					else
						arrItems.get(Utils.getIntFromString(selPos)).genduo = "1";
					
					setAdapter();					
				}		   
			}); 
			
			holder.llZan.setTag(""+position);
			holder.ivZan.setSelected("1".equals(info.isZan));
			holder.llZan.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					setReplyZan(v.getTag().toString());					
				}		   
			});
			
			holder.llReply.setTag(""+position);
			holder.llReply.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(!isLogin()){
						goLoginPage();
						return;
					}
					
					selPos = v.getTag().toString();
					Intent it = new Intent(mContext, ReplyActivity.class);
					startActivityForResult(it, GET_REPLY_CONT);
				}
			});
			
			// A recycled row may still hold another comment's replies, so the nested views are
			// cleared and rebuilt on each bind.
			holder.llReplyList.removeAllViews();
			for(int i=0; i<info.rereplyList.size(); i++){
				View v = mInflater.inflate(R.layout.layout_rereply_item, null);
				ReplyInfo reInfo = info.rereplyList.get(i);
				showImageByLoader(reInfo.headImgUrl, (ImageView)v.findViewById(R.id.ivPhoto), optionsUser, 3);
				((TextView)v.findViewById(R.id.tvName)).setText(reInfo.userName);
				((TextView)v.findViewById(R.id.tvTime)).setText(Utils.getChatDateTime(reInfo.addTime));
				((TextView)v.findViewById(R.id.tvContent)).setText(reInfo.content);
				
				v.findViewById(R.id.ivPhoto).setTag(info.rereplyList.get(i).userId);
				v.findViewById(R.id.ivPhoto).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						if(!isLogin()){
							goLoginPage();
							return;
						}
						
						Intent it = new Intent(mContext, WodeDongtaiActivity.class);
						it.putExtra("userId", v.getTag().toString());
						startActivity(it);					
					}
				});
				
				holder.llReplyList.addView(v);
			}
			
			return convertView;
		}
	}
	
	public class MyBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			if(intent != null && intent.getAction() != null){
				if(intent.getAction().equals("com.dalvatra.meiliwenhua.logincomplete")){
					RefreshData();
				}
				else if(intent.getAction().equals("com.dalvatra.meiliwenhua.replycomplete")){
					// A reply screen can send back the updated parent comment. It replaces the row
					// with the same id, and a broadcast without it reloads the whole list.
					ReplyInfo tmp = (ReplyInfo)intent.getSerializableExtra("PARENT_INFO");
					if (tmp == null) {
						RefreshData();
						return;
					}
					for(int i=0; i<arrItems.size(); i++)
						if(arrItems.get(i).id.equals(tmp.id)){
							arrItems.set(i, tmp);
							
							setAdapter();
							break;
						}
				}
				else if(intent.getAction().equals("com.dalvatra.meiliwenhua.pingfencomplete")){
					// Switches later detail loads to score-only updates. The flag is never reset,
					// so every later load also only updates the score.
					apiType = true;
					getMainData();
				}					
			}
		}
	}
	
	/***************************************   下载 EPUB 文件、打开EPUB文件  ********** ********************************/
	String epubFile;
	/**
	 * Set by viewEpubFile and read again by epubHandler once the download finishes.
	 */
	private String download = "";
	
	private void onViewEpubfile(){
		if(epubFile == null || epubFile.equals("")){
			shortToast("征文详情文件不存在！");
			return;
		}
		
		// The local name is the URL's last path segment up to its first dot. For example,
		// ".../files/abc.v2.epub" gives "abc".
		String[] temp = epubFile.split("/");
		String[] temp1 = temp[temp.length-1].split("\\.");
		
		viewEpubFile(epubFile, temp1[0]);
	}
	
	private void viewEpubFile(String fileName, String name){
		// The cached copy lives at <external storage>/meiliwenhua/<name>/<name>.epub, so an
		// existing file opens without downloading again.
		download = Environment.getExternalStorageDirectory() + "/meiliwenhua/" + name +"/"+ name + ".epub";
		File f2=new File(download);
		if(!f2.exists()) {// 不存在，下载
			DownloadUtil.sava(fileName, name, name, epubHandler);
		}
		else{
			openBook(download);
		}
	}
	
	private Handler epubHandler = new Handler(){
		public void handleMessage(Message msg) {
			hideWaitingView();
			
			switch (msg.what) {
				// Code 10 is the download-complete message, and the book then opens from the
				// cached path. Any other code shows the network error toast.
				case 10:
					openBook(download);
					break;
				default:
					if(mContext != null){
						shortToast("网路不给力!");
					}
					break;
			}
		}
	};
	
	public void openBook(String path){
		// Opens the book at position 0 with an empty chapter list.
		FBReader.openBook(mContext, path, 0, "0", "", "", new ArrayList<libraryChapterListDTO>(), 0);
	}
}
