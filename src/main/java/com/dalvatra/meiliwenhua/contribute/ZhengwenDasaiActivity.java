/*
 * Hosts two contest-list fragments in a ViewPager and keeps the two tab labels in step with it.
 * Tapping a tab moves the pager. Every page change, by swipe or by tap, calls selectTab to mark
 * the matching label. The call to selectTab(0) at start marks the first tab before any change
 * event arrives.
 */
package com.dalvatra.meiliwenhua.contribute;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;

/**
 * 征文大赛: two tabs, the open contests (zwActionFragment) and the completed ones
 * (zwCompleteFragment).
 */
public class ZhengwenDasaiActivity extends BaseFragmentActivity {
	private ViewPager pager;
	private TextView tvTab0, tvTab1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhengwen_dasai);

		((TextView) findViewById(R.id.tvTopTitle)).setText("征文大赛");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		tvTab0 = (TextView) findViewById(R.id.tvTab0);
		tvTab1 = (TextView) findViewById(R.id.tvTab1);
		tvTab0.setOnClickListener(this);
		tvTab1.setOnClickListener(this);

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		// With only two pages, a limit of 2 keeps the other page loaded whichever one is shown.
		pager.setOffscreenPageLimit(2);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		selectTab(0);
	}

	private void selectTab(int position) {
		tvTab0.setSelected(position == 0);
		tvTab1.setSelected(position == 1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tvTab0:
			pager.setCurrentItem(0);
			break;
		case R.id.tvTab1:
			pager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Must match the two tabs that selectTab and onClick handle.
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			// Position 0 is the open-contest list and any other position is the completed list.
			// getCount limits positions to 0 and 1.
			if (position == 0)
				return zwActionFragment.newInstance(position);
			return zwCompleteFragment.newInstance(position);
		}
	}
}
