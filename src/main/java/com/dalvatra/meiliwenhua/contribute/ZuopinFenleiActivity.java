/*
 * Lets the user pick a work category from a server list and hands the choice back to the launching
 * screen. RefreshData clears arrItems and posts a list request; getArrItemsHandler parses the
 * reply into BookKind2Info rows that the adapter shows by name. Tapping a row puts the row's id
 * and name into the result and finishes the screen, and pull-to-refresh repeats the load.
 */
package com.dalvatra.meiliwenhua.contribute;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.dalvatra.meiliwenhua.data.BookKind2Info;

import java.util.ArrayList;
import java.util.HashMap;

public class ZuopinFenleiActivity extends BaseActivity {
	ListAdapter adapter = null;
	ArrayList<BookKind2Info> arrItems = new ArrayList<BookKind2Info>();
	PullToRefreshListView lvList;
	ListView actualListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ct_zuopinfenlei);
		initView();
		RefreshData();
	}
	private void initView() {
		TextView tvTopTitle = (TextView)findViewById(R.id.tvTopTitle);
		tvTopTitle.setText("分类");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		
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
				// Subtracts the pull-to-refresh header row, so tap position 1 selects arrItems
				// index 0.
				pos = pos-1;
				if (pos>=0 && pos<arrItems.size()) {
					// The launching intent is reused as the result, so its original extras return
					// to the caller along with "selId" and "content".
					Intent it = getIntent();
					it.putExtra("selId", arrItems.get(pos).id);
					it.putExtra("content", arrItems.get(pos).name);
					setResult(RESULT_OK, it);
					finish();
				}
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:  {
				finish();
			} break;
		}
	}
	/**
	 * The list is cleared before the network check, so with no connection setAdapter shows an
	 * empty list.
	 */
	private void RefreshData() {
		arrItems.clear();
		getArrItems();
		setAdapter();
	}
	
	/**
	 *	作品分类
	 */
	public void getArrItems() {
		if(ServerUrl.isNetworkConnected(mContext)) {
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("id", "4");
				postMap("http://api.example:8080/mlwh-app/library/libraryProdTypeList.do", params, getArrItemsHandler);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			if (mContext != null) shortToast("网络连接不可用");
		}
	}
	/**
	 * A what of 0 carries the reply map; resultCode "1" appends one BookKind2Info per element of
	 * "data", converted through Gson and fastjson. Other codes show resultMsg, and any other what
	 * shows a network error.
	 */
	private Handler getArrItemsHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0 :{
				HashMap<String,Object> resultMap = (HashMap<String, Object>) msg.obj;
				try{
					String resultCode = ""+resultMap.get("resultCode");
					if("1".equals(resultCode)){
						Gson gson = new Gson();
						JSONArray jsonArray = JSON.parseArray(gson.toJson(resultMap.get("data")));
						for(int i=0;i<jsonArray.size();i++){
							arrItems.add(new BookKind2Info((JSONObject) jsonArray.get(i)));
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
	 * Creates and attaches the adapter on the first call and only notifies it afterwards; either
	 * way the refresh indicator is closed.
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
				convertView = mInflater.inflate(R.layout.activity_ct_item_fenlei ,null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
				holder.tvContent = (TextView)convertView.findViewById(R.id.tvContent);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// Only the category name is shown; the title view in the row layout is always hidden.
			BookKind2Info info = arrItems.get(position);
			if (info != null) {
				holder.tvTitle.setVisibility(View.GONE);
				holder.tvContent.setText(info.name);
			}
			return convertView;
		}
	}
	class ViewHolder {
		TextView tvTitle, tvContent;
	}
}
