/*
 * Shows a community screen whose section categories are tabs of a ViewPager, each page a
 * CommFragment built from the category's position, id and the current sort mode. The tab list is
 * filled first from Utils.getSectionCatList, then refilled when the Utils.loadSectionCatList
 * callback runs, which refreshes the pager adapter and tab strip. A sort popup changes searchType
 * and a category grid popup jumps to a tab. Sort changes and the local new-topic broadcast both
 * call notifyDataSetChanged, which rebuilds the pages. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.dalvatra.meiliwenhua.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.PopUpItem;
import com.dalvatra.meiliwenhua.data.SectionCatInfo;
import com.dalvatra.meiliwenhua.ui.MyPopUpWindow;
import com.dalvatra.meiliwenhua.ui.PagerSlidingTabStrip;

import java.util.ArrayList;

public class CommActivity extends BaseFragmentActivity {

	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private MyPagerAdapter adapter;
	private int selTab = 0;
	/**
	 * Each mode maps to a popup tag by adding 1000, so mode 2 pairs with tag "1002".
	 */
	private int searchType = 0; // 0:默认；1:最新回复排序；2:按精华帖排序
	
	private TextView tvSearchType = null;
	
	/**
	 * Shared by the pager adapter, the grid adapter and the click guards, so any change here must
	 * be followed by refreshing both adapters.
	 */
	ArrayList<SectionCatInfo> arrTabs = new ArrayList<SectionCatInfo>(); 
	
	LinearLayout llTab;	// 头部
	GridView gvGrid;	// 分类列表

	GridAdapter gvAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_comm);
		// The receiver is registered before initView creates the adapter that its onReceive
		// refreshes.
		initBroadCast();
		initView();
	}

	MyBroadcastReceiver myReceiver;
	
	private void initBroadCast() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.newtopic");
		myReceiver = new MyBroadcastReceiver();
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}
	
	private void initView() {
		((TextView)findViewById(R.id.tvTopTitle)).setText("社区");
		
		tvSearchType = (TextView)findViewById(R.id.tvSearchType);
		
		((TextView)findViewById(R.id.tvSearchType)).setText("默认");
		findViewById(R.id.ivSearch).setOnClickListener(this);
		findViewById(R.id.ll_SearchType).setOnClickListener(this);
		findViewById(R.id.ivNewTopic).setOnClickListener(this);
		
		llTab = (LinearLayout)findViewById(R.id.llTab);
		
		// 栏目
		arrTabs.clear();
		// Fills the tabs from Utils.getSectionCatList before the pager is built, so pages can
		// exist before the loadSectionCatList callback runs.
		arrTabs.addAll(Utils.getSectionCatList(mContext));

		initFragmentPager();
		Utils.loadSectionCatList(mContext, new Runnable() {
			@Override
			public void run() {
				arrTabs.clear();
				arrTabs.addAll(Utils.getSectionCatList(mContext));
				adapter.notifyDataSetChanged();
				tabs.notifyDataSetChanged();
				// Keeps as many pages alive off screen as there are tabs; ViewPager raises a limit
				// below 1 to 1, so an empty list still works.
				pager.setOffscreenPageLimit(arrTabs.size());
			}
		});
	}

	private void initFragmentPager() {
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);

		adapter = new MyPagerAdapter(getSupportFragmentManager());

		pager.setAdapter(adapter);

		final int pageMargin = Utils.convertDipToPixels(this, 4.0F);
		pager.setPageMargin(pageMargin);

		tabs.setViewPager(pager);

		tabs.setIndicatorTxtColor(getResources().getColor(R.color.text_color_pink));
		// selTab is 0 here, so the first tab is highlighted and shown without animation.
		tabs.setSelectTextColor(selTab);
		pager.setCurrentItem(selTab, false);

		pager.setOffscreenPageLimit(arrTabs.size());
	}

	public class MyPagerAdapter extends FragmentStatePagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return arrTabs.get(position).name;
		}

		@Override
		public int getCount() {
			return arrTabs.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes each notifyDataSetChanged discard every page fragment
			// and rebuild it through getItem, which is how a new sort mode or tab list reaches the
			// pages.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public Fragment getItem(int position) {
			// searchType is read only when a fragment is created, so existing pages see a new mode
			// only after the adapter rebuilds them.
			return CommFragment.newInstance(position, arrTabs.get(position).id, searchType);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_SearchType:
				popupSearchType(v);
				break;
			case R.id.ivSearch:
				popupKindGrid();
				break;
			case R.id.ivNewTopic:
				startActivity(new Intent(this, NewTopicActivity.class));
				break;
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back key-down returns false without reaching super, so the activity's default back
		// handling never receives that key-down.
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	

	// 排序方式
	private void popupSearchType(View v) {
		ArrayList<PopUpItem> arrItems = new ArrayList<PopUpItem>();
		arrItems.add(new PopUpItem("默认", -1, "1000"));
		arrItems.add(new PopUpItem("最新回复排序", -1, "1001"));
		arrItems.add(new PopUpItem("按精华帖排序", -1, "1002"));

		MyPopUpWindow popupWindow = new MyPopUpWindow(mContext,
				LayoutInflater.from(mContext).inflate(R.layout.lyt_popup_black_right, null),
				(byte) 0, arrItems, new MyPopUpWindow.OnPopupLtn() {
					@Override
					public void onSelPopItem(String tag, byte popUpType) {
						// Choosing the mode already in use does nothing: with searchType 1 the
						// current tag is "1001", and picking "1001" skips the refresh.
						if(!tag.equals(String.valueOf(searchType + 1000))){
							if("1000".equals(tag)){
								searchType = 0;
								tvSearchType.setText("默认");
							}else if("1001".equals(tag)){
								searchType = 1;
								tvSearchType.setText("最新回复排序");
							}else if("1002".equals(tag)){
								searchType = 2;
								tvSearchType.setText("按精华帖排序");
							}
							setSearchType();
						}
					}
				});

		// Centers the popup under the clicked view: a 300 px view and a 200 px popup give an
		// offset of 50; a wider popup gives a negative offset and shifts it left.
		int xPos = (v.getWidth() - popupWindow.getViewWidth()) / 2;
		popupWindow.showAsDropDown(v, xPos, 0, false);
	}
	

	// 搜索/分类
	private void popupKindGrid() {
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.grid_section_kind, null);
		gvGrid = (GridView) contentView.findViewById(R.id.gvGrid);
		// The last argument makes the popup focusable, so it takes key and touch input while it is
		// shown.
		final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		// A non-null background lets the outside-touchable setting dismiss the popup when the user
		// taps outside it.
		popupWindow.setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.transparent)));
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("popup_demo", "onTouch : ");
				// 这里如果返回true的话，touch事件将被拦截 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
				return false;
			}
		});
		
		gvAdapter = new GridAdapter();
		gvGrid.setAdapter(gvAdapter);
		gvGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
				// Positions are checked against arrTabs, which the reload callback may have
				// replaced after the grid was shown.
				if(pos < 0 || pos >= arrTabs.size()){
					return;
				}
				setKind(pos);
				popupWindow.dismiss();
			}
		});

		// The grid opens at full width directly below the header row.
		popupWindow.showAsDropDown(llTab);
	}

	
	// 设切换搜索的类型
	private void setSearchType() {
		adapter.notifyDataSetChanged();	// 获取帖子数据刷新title
	}

	// 设切换板块
	private void setKind(int pos) {
		// Recording selTab makes the next grid popup highlight this category.
		selTab = pos;
		pager.setCurrentItem(pos, false);
	}
	
	private class GridAdapter extends BaseAdapter {

		LayoutInflater mInflater;
		
		public GridAdapter() {
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return arrTabs.size();
		}

		@Override
		public Object getItem(int position) {
			// No item object is returned; the click listener works from the position alone.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the ViewHolder stored in the tag, avoiding repeated findViewById
			// calls.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_section_kind, null);
				holder = new ViewHolder();
				holder.llTitle = (LinearLayout) convertView.findViewById(R.id.llTitle);
				holder.tvTitle 	= (TextView) convertView.findViewById(R.id.tvTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			SectionCatInfo info = arrTabs.get(position);
			
			holder.tvTitle.setText(info.name);

			if(position == selTab){
				holder.llTitle.setBackgroundResource(R.drawable.border_gray_0dp);
			}else{
				// Resource 0 clears the background, so a recycled row does not keep the highlight
				// of the tab it showed before.
				holder.llTitle.setBackgroundResource(0);
			}
			
			
			return convertView;
		}


		class ViewHolder {
			LinearLayout llTitle;
			TextView tvTitle;
		}
	}

	// 删除广播接收者
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initBroadCast so the destroyed activity stops receiving
		// new-topic broadcasts.
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(myReceiver);
	}
	
	public class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents with no action are ignored.
			if (intent != null && intent.getAction() != null) {
				if (intent.getAction().equals("com.dalvatra.meiliwenhua.newtopic")) {
					// 新帖子
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
}
