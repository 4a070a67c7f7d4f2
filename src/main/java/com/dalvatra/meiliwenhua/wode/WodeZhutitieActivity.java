/*
 * Shows a topic post as a pull-to-refresh list with a header view for the post body, one row per
 * reply, and a chat bar whose sent text replaces the header text. Rows are backed by arrItems,
 * which only ever holds empty strings, so its size alone decides how many rows appear. RefreshData
 * resets the list to two rows. GetMoreData, triggered by scrolling near the end, appends ten rows
 * once per reset. Both end in setAdapter, which creates the adapter on first use and afterwards
 * only notifies it, then ends the pull-refresh state.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.SmileUtils;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.ui.Chatbar;

import java.util.ArrayList;

/**
 * 
 主题帖子详情页
 * 
 */
public class WodeZhutitieActivity extends BaseFragmentActivity implements Chatbar.OnChatBarListener {

	PullToRefreshListView lvList;
	ListView actualListView;
	/**
	 * Set to 0 by RefreshData; GetMoreData increments it before checking, so only the first load
	 * after a reset (page 1) adds rows.
	 */
	int pageNum = 1;// /当前第几页
	boolean isMore = true;
	/**
	 * TextView inside the list header; onSendText writes the chat bar's text here.
	 */
	TextView tvcontent;
	Chatbar chatBar;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_zhutitie);
		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		
		initView();
		initListViewListener();

	}

	public void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("主题帖");
		lvList = (PullToRefreshListView) findViewById(R.id.lvList);
		actualListView = lvList.getRefreshableView();
		lvList.setScrollingWhileRefreshingEnabled(true);
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        View v = inflater.inflate(R.layout.layout_wode_zhutitie_header, null);  
        tvcontent=(TextView) v.findViewById(R.id.tvContent);
        // Added here, before RefreshData sets any adapter, so the header sits ahead of the reply
        // rows.
        actualListView.addHeaderView(v);

		findViewById(R.id.ivTopBack).setOnClickListener(this);
		chatBar= (Chatbar) findViewById(R.id.secChatBar);
		chatBar.setOnChatBarSendListener(this);
		chatBar.initMyView();

	}

	void initListViewListener() {
		lvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// While getThread_flag() is true the pull indicator is just closed, with no
				// reload.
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
				if (totalItemCount > 0) {
					// Loads more once the last visible row is within three of the end, for example
					// total 12, first 6 and 4 visible gives 6+4+3=13 > 12.
					if (firstVisibleItem + visibleItemCount + 3 > totalItemCount) {
						if (isMore && !getThread_flag()) {
							GetMoreData();
						}
					}
				}

			}

		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.ivEditPinglun:
			// Opens the comment editor with no extras; each row's edit icon reaches this case
			// through the adapter.
			Intent it=new Intent(this,WodeZhutitiePinglunActivity.class);
			
			startActivity(it);
			break;

		default:
			break;
		
		}
	}

	ListAdapter adapter = null;

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when the list is empty, so coming back from the comment screen keeps the
		// rows already shown.
		if (null == arrItems || arrItems.size() < 1) {
			arrItems=new ArrayList<String>();
			RefreshData();
		}

	}
	@Override
	public void onDestroy() {
		super.onDestroy();

	}
	ArrayList<String> arrItems = new ArrayList<String>();

	private void RefreshData() {
		pageNum = 0;
		arrItems.clear();
		for (int i = 0; i < 2; i++) {
			arrItems.add("");
		}
		setAdapter();
	}

	private void GetMoreData() {
		pageNum++;
		// Example: after a reset pageNum goes from 0 to 1 and ten rows are added (2 to 12); the
		// next call makes it 2 and adds nothing until RefreshData runs again.
		if (pageNum <= 1) {
			for (int i = 0; i < 10; i++) {
				arrItems.add("");
			}
			setAdapter();
		}
	}

	private void setAdapter() {
		if (null == adapter) {
			adapter = new ListAdapter();
			actualListView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
		// Ends the pull indicator whether the call came from a pull, a scroll load or onResume.
		Utils.postRefreshComplete(lvList);
	}
	
// 适配类	
	private class ListAdapter extends BaseAdapter {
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

		/**
		 * Inflates a row and caches its views in a ViewHolder on first use, then reuses the holder
		 * for recycled views; no field is filled from arrItems, and only the edit icon gets the
		 * activity as its click listener.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.layout_wode_zhutitie_item, null);
				holder = new ViewHolder();
				holder.ivImage = (ImageView) convertView
						.findViewById(R.id.touxiang);
				holder.llHuida = (LinearLayout) convertView
						.findViewById(R.id.llhuida);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tvName);
				holder.tvLevel = (TextView) convertView
						.findViewById(R.id.tvlevel);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.ivEditPinglun = (ImageView) convertView.findViewById(R.id.ivEditPinglun);
				holder.tvLou=(TextView) convertView.findViewById(R.id.tvlou);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.ivEditPinglun.setOnClickListener(WodeZhutitieActivity.this);

			return convertView;
		}
	}

 class ViewHolder {
	 ImageView ivImage;
	 LinearLayout llHuida;
	 TextView tvName;
	 TextView tvLevel;
	 TextView tvContent;
	 TextView tvTime;
	 ImageView ivEditPinglun;
	 TextView tvLou;

	}

@Override
public void onChatBarClose() {
	
}

@Override
public void onSendText(String content) {
	// Passes the sent text and the header's text size to SmileUtils.getSmiledText and shows the
	// result in the header.
	tvcontent.setText(SmileUtils.getSmiledText(this, content, tvcontent
			.getTextSize()));
}

@Override
public void onSizeChanged(boolean flag, int h, int oldw, int oldh, int chathin) {
	
}

@Override
public void onChangeChatBarBottom(int bottom) {
	  
	
}

}
