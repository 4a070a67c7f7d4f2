/*
 * Shows the user's orders as four swipeable tabs with a tab strip: unpaid, to ship, to receive,
 * and all. arrTabs is filled before the adapter is created, because the adapter's page count and
 * titles are read from it. Each page is a WodeDingdanFragment given an order type that depends on
 * its tab position.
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
import com.dalvatra.meiliwenhua.ui.WPagerSlidingTabStrip;

import java.util.ArrayList;

public class WodeDingdanActivity extends BaseFragmentActivity {
	private WPagerSlidingTabStrip tabs;
	private ViewPager pager;
	private MyPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_dingdan);
		initView();
	}

	/**
	 * Tab shown first; it is used both for the strip highlight and the pager's starting page.
	 */
	private int selTab = 0;
	ArrayList<String> arrTabs = new ArrayList<String>();

	private void initView() {
		// 设置标题
		((TextView) findViewById(R.id.tvTopTitle)).setText("我的订单");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		// Titles are added in a fixed order, because getItem maps each position to an order type
		// and must line up with these titles.
		for (int i = 0; i < 4; i++) {
			if (i == 0) {
				arrTabs.add("未付款");
			}
			if (i == 1) {
				arrTabs.add("待发货");
			}
			if (i == 2) {
				arrTabs.add("待收货");
			}
			if (i == 3) {
				arrTabs.add("全部");
			}
		}
		initFragmentPager();
	}

	private void initFragmentPager() {
		tabs = (WPagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());

		pager.setAdapter(adapter);

		// A 4 dp gap between pages, converted to pixels for the current screen density.
		final int pageMargin = Utils.convertDipToPixels(this, 4);
		pager.setPageMargin(pageMargin);

		tabs.setViewPager(pager);

		tabs.setSelectTextColor(selTab);
		pager.setCurrentItem(selTab, false);
		// The limit equals the tab count (4), which is at least the 3 other pages, so once created
		// every fragment stays alive while swiping.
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
			// Position to order type: 0→2, 1→1, 2→3, 3→4. For example, the "待发货" tab at position 1
			// loads type 1. A position outside 0–3 would return null.
			Fragment frag = null;
			if (position == 0) {
				frag = WodeDingdanFragment.newInstance(position);
				((WodeDingdanFragment) frag).setType(2);
			}
			if (position == 1) {
				frag = WodeDingdanFragment.newInstance(position);
				((WodeDingdanFragment) frag).setType(1);
			}
			if (position == 2) {
				frag = WodeDingdanFragment.newInstance(position);
				((WodeDingdanFragment) frag).setType(3);
			}
			if (position == 3) {
				frag = WodeDingdanFragment.newInstance(position);
				((WodeDingdanFragment) frag).setType(4);
			}
			return frag;
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		default:
			break;
		}
	}

}
