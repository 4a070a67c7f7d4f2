/*
 * Shows the user's posts on two tabs. A ViewPager is fed by the inner FragmentPagerAdapter, and a
 * PagerSlidingTabStrip is bound to the pager for the tab titles. onCreate inflates the layout,
 * initView sets the title bar and fills arrTabs, then initFragmentPager wires the adapter, tab
 * strip and starting page. The adapter reads arrTabs for its count and titles, so arrTabs must be
 * filled before the adapter is attached. Each page is a WodeTieziFragment whose type equals its
 * position.
 */
package com.dalvatra.meiliwenhua.wode;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.ui.PagerSlidingTabStrip;

import java.util.ArrayList;

/**	
 * 我的帖子页面
 */
public class WodeTieziActivity extends BaseFragmentActivity {

	/**
	 * Index of the tab shown first; it is passed both to the strip's selected text colour and to
	 * setCurrentItem so the two agree.
	 */
	private int selTab = 0;						// 当前选中的tab
	ArrayList<String> arrTabs = new ArrayList<String>();
	private MyPagerAdapter adapter;
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_tiezi);

		initView();
	}
	
	private void initView() {
		TextView tvTopTitle = (TextView) findViewById(R.id.tvTopTitle);
		tvTopTitle.setText("我的帖子");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		// Tabs are added in index order, so position 0 is "我发起的" and position 1 is "我评论的",
		// matching the types set in getItem.
		for (int i = 0; i < 2; i++) {
			if (i == 0){
				arrTabs.add("我发起的");
			}
			else if (i == 1){
				arrTabs.add("我评论的");
			}
		}
		initFragmentPager();
	}

	private void initFragmentPager() {
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());

		pager.setAdapter(adapter);

		// Gap of 4 dp between pages, converted to pixels for the current screen density.
		final int pageMargin = Utils.convertDipToPixels(this, 4.0F);
		pager.setPageMargin(pageMargin);

		tabs.setViewPager(pager);
		tabs.setIndicatorTxtColor(getResources().getColor(R.color.text_color_pink));

		tabs.setSelectTextColor(selTab);
		pager.setCurrentItem(selTab, false);

		// A limit equal to the tab count (2) keeps both fragments alive, so switching tabs does
		// not tear down a page and reload its list.
		pager.setOffscreenPageLimit(arrTabs.size());
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return arrTabs.get(position);
		}

		@Override
		public int getCount() {
			return arrTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Only positions 0 and 1 produce a fragment; getCount returns arrTabs.size(), which is
			// 2, so no other position is requested.
			Fragment frag = null;

			if (position == 0){
				frag = WodeTieziFragment.newInstance(position);
				((WodeTieziFragment) frag).setType(0);
			}
			else if (position == 1){
				frag = WodeTieziFragment.newInstance(position);
				((WodeTieziFragment) frag).setType(1);
			}
			
			return frag;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back arrow is handled; it closes the screen.
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		default:
			break;
		}
	}

	
}
