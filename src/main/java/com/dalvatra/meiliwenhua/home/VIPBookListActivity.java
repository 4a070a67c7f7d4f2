/*
 * Hosts a three-tab pager whose titles come from tabTitle, each page a BookListSingleLineFragment.
 * Every page is built with its tab position, the fixed getType 3 and the catId and typeId fields.
 * The SEL_TAB extra picks the starting tab, and the tab strip is bound to the pager so tapping a
 * title and swiping stay in step.
 */
package com.dalvatra.meiliwenhua.home;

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

public class VIPBookListActivity extends BaseFragmentActivity {
	/**
	 * catId and typeId are not set in this class, so each fragment receives them as null.
	 */
	String catId;
	String typeId;
	int getType;
	String title;

	private int selTab = 0;
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	private MyPagerAdapter adapter;

	String[] tabTitle = { "图书", "杂志", "漫画" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_book_list);
		this.selTab = getIntent().getIntExtra("SEL_TAB", 0);
		// The same getType value is passed to all three pages; only the position differs between
		// them.
		getType = 3;
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("VIP专区");
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		this.tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		this.pager = (ViewPager) findViewById(R.id.pager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());

		this.pager.setAdapter(this.adapter);

		int pageMargin = Utils.convertDipToPixels(this, 4);
		this.pager.setPageMargin(pageMargin);

		// The strip is bound after the pager has its adapter, so the titles from getPageTitle are
		// available.
		this.tabs.setViewPager(this.pager);
		this.tabs.setIndicatorTxtColor(this.getResources().getColor(R.color.text_color_pink));
		this.tabs.setSelectTextColor(selTab);
		// false jumps straight to the chosen tab with no scroll animation; selTab must be 0, 1 or
		// 2 to match the three tabs.
		this.pager.setCurrentItem(selTab, false);
		// A limit equal to the tab count keeps all three pages alive, so switching tabs does not
		// rebuild their fragments.
		this.pager.setOffscreenPageLimit(tabTitle.length);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack: {
			finish();
			break;
		}
		default:
			break;
		}
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitle[position];
		}

		@Override
		public int getCount() {
			return tabTitle.length;
		}

		@Override
		public Fragment getItem(int position) {
			// The three branches are identical, so the position argument is the only thing that
			// separates the tabs; a position outside 0 to 2 would return null, but getCount keeps
			// the pager within 3.
			Fragment frag = null;
			if (position == 0) {
				frag = BookListSingleLineFragment.newInstance(position, getType, catId, typeId);
			} else if (position == 1) {
				frag = BookListSingleLineFragment.newInstance(position, getType, catId, typeId);
			} else if (position == 2) {
				frag = BookListSingleLineFragment.newInstance(position, getType, catId, typeId);
			}
			return frag;
		}

	}
}
