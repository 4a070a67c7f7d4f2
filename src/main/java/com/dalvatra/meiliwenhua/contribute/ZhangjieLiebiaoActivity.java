/*
 * Shows the chapters of one product, whose id arrives as the "prodId" intent extra, and lets the
 * author add, edit, submit or delete them. Each load clears arrItems, posts to the server through
 * postMap, and getArrItemsHandler fills the list from the reply on the UI thread. Tapping a row
 * stores its index and id in selPos and selId, then opens an action sheet. Its result leads to the
 * editor or to a confirm dialog that posts a submit or delete request. Those handlers patch
 * arrItems in place at selPos, so selPos must still point at the same row until the reply arrives.
 */
package com.dalvatra.meiliwenhua.contribute;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import com.dalvatra.meiliwenhua.data.ActionItem;
import com.dalvatra.meiliwenhua.data.ZhangjieItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ZhangjieLiebiaoActivity extends BaseActivity {
	ListAdapter adapter = null;
	ArrayList<ZhangjieItem> arrItems = new ArrayList<ZhangjieItem>();
	PullToRefreshListView lvList;
	ListView actualListView;
	
	/**
	 * Sent as "id" when loading the list, and as "prodId" to the editor and to the submit and
	 * delete requests.
	 */
	String prodId = "";
	/**
	 * Set together with selPos on a row tap; edit, submit and delete do nothing while either selId
	 * or prodId is the empty string.
	 */
	String selId = "";
	int selPos = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ct_zhangjieliebiao);
		prodId = getIntent().getStringExtra("prodId");
		initView();
		RefreshData();
	}
	private void initView() {
		TextView tvTopTitle = (TextView)findViewById(R.id.tvTopTitle);
		tvTopTitle.setText("章节列表");
		findViewById(R.id.ivTopBack).setOnClickListener(this);;
		findViewById(R.id.btnAdd).setOnClickListener(this);;
		
		lvList = (PullToRefreshListView)findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// While getThread_flag() is true, the pull gesture is only closed and no second
				// load is started.
				if (getThread_flag()==true) {
					Utils.postRefreshComplete(lvList);
				} else {
					RefreshData();
				}
			}
		});

		actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// The inner ListView counts the pull-to-refresh header as row 0, so a tap at pos 1
				// maps to arrItems index 0; the range check drops header and footer taps.
				pos = pos-1;
				if (pos>=0 && pos<arrItems.size()) {
					if(arrItems.get(pos).okState.equals("2")){	// 审核中の时候禁止编辑
						shortToast("审核中");
					}else{
						selPos = pos;
						selId = arrItems.get(selPos).id;
						onSheetActivity();
					}
				}
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAdd: {
				Intent it = new Intent(mContext, ZhangjieBianjiActivity.class);
				it.putExtra("prodId", prodId);
				// The "0" id and empty fields open the editor for a new chapter; onEditActivity
				// fills the same keys from the selected row. Both use request 300, which
				// onActivityResult answers by reloading.
				it.putExtra("zjId", "0");
				it.putExtra("zjTitle", "");
				it.putExtra("zjContent", "");
				it.putExtra("okState", "");
				it.putExtra("failCause", "");
				startActivityForResult(it, 300);
			}
			break;
		case R.id.ivTopBack: {
				finish();
			}
			break;
		}
	}
	/**
	 * setAdapter runs before the asynchronous reply arrives: it shows the just-cleared list and
	 * closes the refresh indicator, and the handler calls it again once the data is in.
	 */
	private void RefreshData() {
		getArrItems();
		setAdapter();
	}
	
	/**
	 *	获取章节列表
	 */
	public void getArrItems() {
		if(ServerUrl.isNetworkConnected(mContext)) {
			try {
				// Items are cleared here, not in RefreshData, and RefreshData then notifies the
				// adapter. Clearing here means every reload starts from an
				// empty list. With no network, the list is left untouched.
				arrItems.clear();
				showWaitingView();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("id", prodId);	//产品ID
				// A user who is not logged in is sent as "0".
				params.put("userId", isLogin()?myglobal.user.id:"0");		/**用户ID*/
				postMap("http://api.example:8080/mlwh-app/library/getOriginalChapterList.do", params, getArrItemsHandler);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null) shortToast("网络连接不可用");
		}
	}
	/**
	 * A what of 0 means a reply arrived, with a map in obj; only resultCode "1" appends rows, and
	 * any other code shows resultMsg. Every other what value is treated as a network failure.
	 */
	private Handler getArrItemsHandler = new Handler() {
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch(msg.what){
			case 0 :{
				HashMap<String,Object> resultMap = (HashMap<String, Object>) msg.obj;
				try{
					String resultCode = ""+resultMap.get("resultCode");
					if("1".equals(resultCode)){
						Gson gson = new Gson();
						// The reply's "data" value is re-serialized with Gson and parsed with
						// fastjson, so each element becomes the JSONObject that the ZhangjieItem
						// constructor takes.
						JSONArray jsonArray = JSON.parseArray(gson.toJson(resultMap.get("data")));
						for(int i=0;i<jsonArray.size();i++){
							arrItems.add(new ZhangjieItem((JSONObject) jsonArray.get(i)));
						}
						
						setAdapter();
					}
					else {
						if (mContext != null) {
							String resultMsg = ""+resultMap.get("resultMsg");
							shortToast(resultMsg);
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
			}
				break;
			default:{
				if (mContext != null) {
					shortToast("网路不给力!");
				}
			}
			break;
			}
		}
	};
	
	/**
	 * The first call creates the adapter and attaches it; later calls only notify it, because the
	 * adapter reads arrItems live. Each call also ends any running pull-to-refresh.
	 */
	private void setAdapter()
	{
		if (adapter == null) {
			adapter = new ListAdapter();
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		Utils.postRefreshComplete(lvList);
	}
	
	private class ListAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		public ListAdapter() {
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
				convertView = mInflater.inflate(R.layout.activity_ct_item_zhangjie ,null);
				holder = new ViewHolder();
				holder.ivPhoto = (ImageView)convertView.findViewById(R.id.ivPhoto);
				holder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
				holder.tvContent = (TextView)convertView.findViewById(R.id.tvContent);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			if (position >= arrItems.size())
				convertView = null;
			else {
				ZhangjieItem info = arrItems.get(position);
				// 阿拉伯数字转成中文小写数字
				String mZJ = ZhangjieLiebiaoActivity.intToZH(Utils.getIntFromString(info.sort));
				holder.tvTitle.setText("第"+mZJ+"章");
				holder.tvContent.setText(info.title);
				if(info.okState.equals("0")){
					holder.ivPhoto.setImageResource(R.drawable.icon_ct_state0);
				}else if(info.okState.equals("1")){
					holder.ivPhoto.setImageResource(R.drawable.icon_ct_state1);
				}else if(info.okState.equals("2")){
					holder.ivPhoto.setImageResource(R.drawable.icon_ct_state2);
				}else if(info.okState.equals("3")){
					holder.ivPhoto.setImageResource(R.drawable.icon_ct_state3);
				}else if(info.okState.equals("4")){
					holder.ivPhoto.setImageResource(R.drawable.icon_ct_state4);
				}
			}
			
			return convertView;
		}
	}
	class ViewHolder {
		ImageView ivPhoto;
		TextView tvTitle, tvContent;
	}
	
	/**
	 * The chosen ActionItem id (1000 edit, 1001 submit, 1002 delete) comes back as the "selected"
	 * extra under request 421.
	 */
	public void onSheetActivity(){
		Intent it = new Intent(this, ActionSheetActivity.class);
		ArrayList<ActionItem> actionList = new ArrayList<ActionItem>();
		actionList.add(new ActionItem(1000, "编 辑", 0));
		actionList.add(new ActionItem(1001, "提 交", 0));
		actionList.add(new ActionItem(1002, "删 除", 1));
		it.putParcelableArrayListExtra("actionList", actionList);
		it.putExtra("actionList", actionList);
		startActivityForResult(it, 421);
	}
	
	/**
	 * Copies the selected chapter's fields into the editor, so the edit screen starts from the
	 * cached row rather than a fresh server read.
	 */
	private void onEditActivity(){
		if (!prodId.equals("") && !selId.equals("")) {
			Intent it = new Intent(mContext, ZhangjieBianjiActivity.class);
			it.putExtra("prodId", prodId);
			it.putExtra("zjId", arrItems.get(selPos).id);
			it.putExtra("zjTitle", arrItems.get(selPos).title);
			it.putExtra("zjContent", arrItems.get(selPos).content);
			it.putExtra("okState", arrItems.get(selPos).okState);
			it.putExtra("failCause", arrItems.get(selPos).failCause);
			startActivityForResult(it, 300);
		}
	}
	
	/*
	 * 把阿拉伯数字转成中文小写数字
	 * */
	public static String intToZH(int i){
		String str = "";
		String[] arrZh = {"零","一","二","三","四","五","六","七","八","九"};
		String[] arrUnit = {"","十","百","千","万","十" ,"百" ,"千" ,"亿","十"};
		StringBuffer intStr = new StringBuffer(String.valueOf(i));
		intStr = intStr.reverse();
		int NextIndex=0;
		
		for(int n=0;n<intStr.length();n++){
			int index = Integer.valueOf(intStr.substring(n, n+1)); 
			if(n != 0)
				NextIndex = Integer.valueOf(intStr.substring(n-1, n)); 
			if(n == 0){
				// A zero units digit adds nothing unless the whole number is 0, which returns 零;
				// so 10 yields 一十.
				if(index == 0 && intStr.length() != 1)
					continue;
				else
					str = arrZh[index];
			}else if(n == 1 || n == 2 || n == 3 || n == 5 || n == 6  || n == 7 || n == 9){
				if(index != 0){
					str = arrZh[index] + arrUnit[n] + str;
				}else{
					// A zero adds 零 only when the place below it was non-zero. Runs of zeros
					// therefore collapse to one 零, and trailing zeros add none.
					if(NextIndex != 0){
						str = arrZh[index] + str;
					}
				}
			}else if(n == 4 || n == 8){
				str = arrUnit[n] + str;
				if(NextIndex != 0 && index == 0 || index != 0)
					str = arrZh[index] + str;
			}
		}
		return str;
	}
	
	/* 子Activity返回时*/
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Cancelled child screens are ignored entirely, and the super call is also made only on
		// RESULT_OK.
		if (resultCode==RESULT_OK) { 
			switch (requestCode) {
			case 300:
				RefreshData();
				break;
			case 421:
				// A missing extra defaults to 0, which matches no action.
				int selected = data.getIntExtra("selected", 0);
				if (selected == 1000) {			// 编辑
					onEditActivity();
				} else if (selected == 1001) {	// 提交
					// The action id is passed as the dialog type, so the confirm button knows
					// whether to submit or delete.
					showConfirmDlg("确认要提交吗？", "确认", "取消", 1001);
				} else if (selected == 1002) { // 删除
					showConfirmDlg("确认要删掉吗？", "删掉", "取消", 1002);
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void onSubmitZhangjie() {
		if (!prodId.equals("") && !selId.equals("")) {
			if (ServerUrl.isNetworkConnected(mContext)) {
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("userId", myglobal.user.id);
					params.put("prodId", prodId);
					params.put("id", selId);
					postMap("http://api.example:8080/mlwh-app/library/submitOriginalChapter.do", params, itemSubmitHandler);
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				if (mContext != null) shortToast("网络连接不可用");
			}
		}
	}
	/**
	 * A successful submit marks the row as okState "2" locally instead of reloading. The row then
	 * shows the state-2 icon, and later taps only show the 审核中 toast.
	 */
	private Handler itemSubmitHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0 :{
				HashMap<String,Object> resultMap = (HashMap<String, Object>) msg.obj;
				try{
					String resultCode = ""+resultMap.get("resultCode");
					String resultMsg = ""+resultMap.get("resultMsg");
					if("1".equals(resultCode)){
						shortToast("提交成功！");
						
						arrItems.get(selPos).okState = "2";
						setAdapter();
					} else shortToast(resultMsg);
				} catch(Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
			} break;
			default:{
				if (mContext != null) {
					shortToast("网路不给力!");
				}
			} break;
			}
		}
	};
	
	private void onDeleteZhangjie() {
		if (!prodId.equals("") && !selId.equals("")) {
			if (ServerUrl.isNetworkConnected(mContext)) {
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("userId", myglobal.user.id);
					params.put("prodId", prodId);
					params.put("id", selId);
					postMap("http://api.example:8080/mlwh-app/library/deleteOriginalChapter.do", params, itemDeleteHandler);
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				if (mContext != null) shortToast("网络连接不可用");
			}
		}
	}
	private Handler itemDeleteHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0 :{
				HashMap<String,Object> resultMap = (HashMap<String, Object>) msg.obj;
				try{
					String resultCode = ""+resultMap.get("resultCode");
					String resultMsg = ""+resultMap.get("resultMsg");
					if("1".equals(resultCode)){
						shortToast("删除成功！");
						// Removes by index, because selPos is an int; the row must not have moved
						// since the tap.
						arrItems.remove(selPos);
						setAdapter();
					} else shortToast(resultMsg);
				} catch(Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
			} break;
			default:{
				if (mContext != null) {
					shortToast("网路不给力!");
				}
			} break;
			}
		}
	};
	/**
	 * The dialog is shown before its window content is set, which the custom layout needs. The
	 * window is then sized to 80% of the screen width and 30% of its height, using myglobal's
	 * screen values. OK runs the action for the given type and closes the dialog; cancel only
	 * closes it.
	 */
	private void showConfirmDlg(String msg, String strOk, String strCancel, final int type) {
		final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.alertdialoginfo);
		
		WindowManager.LayoutParams lp = window.getAttributes();  
		lp.height = (int)(myglobal.SCR_HEIGHT * 0.3);
		lp.width = (int)(myglobal.SCR_WIDTH * 0.8);
		window.setAttributes(lp);
		
		TextView tvInfo = (TextView)window.findViewById(R.id.info);
		tvInfo.setText(msg);
		// 确定
		TextView btnOK = (TextView)window.findViewById(R.id.ok);
		btnOK.setText(strOk);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (type==1001) {
					onSubmitZhangjie();
				} else if (type==1002) {
					onDeleteZhangjie();
				}
				dlg.cancel();
			}
		});
		// 取消
		TextView btnCancel = (TextView)window.findViewById(R.id.cancel);
		btnCancel.setText(strCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
			}
		});
	 }
}
