/*
 * Hosts two tabbed pages in a ViewPager driven by PagerSlidingTabStrip under a fixed title bar.
 * initView fills arrTabs with the two tab titles and then builds the pager. MyPagerAdapter takes
 * its page count and titles from arrTabs and maps each index to a fragment.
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

public class WodeZhengwenActivity extends BaseFragmentActivity {
	private ViewPager pager;
	private PagerSlidingTabStrip tabs;// 头部切换的工具类
	private MyPagerAdapter adapter;
	private int selTab = 0;
	ArrayList<String> arrTabs = new ArrayList<String>();// 分类类别

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_zhengwen);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("主题征文");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		// Adds exactly two titles, in order, which MyPagerAdapter.getItem must match index by
		// index.
		for (int i = 0; i < 2; i++) {
			if (i == 0)
				arrTabs.add("活动中");
			else if (i == 1)
				arrTabs.add("已结束");
		}
		initFragmentPager();
	}

	private void initFragmentPager() {
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
		// 获取 ViewPager
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		// A 4 dp gap between pages, converted to pixels for this screen.
		final int pageMargin = Utils.convertDipToPixels(this, 4);
		pager.setPageMargin(pageMargin);
		// 把ViewPager 交到 PagerSlidingTabStrip
		tabs.setViewPager(pager);
		// 切换栏修改颜色
		tabs.setIndicatorTxtColor(getResources().getColor(
				R.color.text_color_pink));
		tabs.setSelectTextColor(selTab);
		pager.setCurrentItem(selTab, false);
		// The limit equals the tab count, so both fragments stay alive and keep their loaded lists
		// while switching tabs.
		pager.setOffscreenPageLimit(arrTabs.size());// 加载所有的Fragment
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// 获取头部布局的名字
			return arrTabs.get(position);
		}

		@Override
		public int getCount() {
			// 头部的个数
			return arrTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment frag = null;
			// Index 0 is the active list, index 1 the finished list; any other index returns null.
			if (position == 0) {
				frag = WodeZhengwenActionFragment.newInstance(position);
			} else if (position == 1) {
				frag = WodeZhengwenCompleteFragment.newInstance(position);
			}
			return frag;
		}
	}

	@Override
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
