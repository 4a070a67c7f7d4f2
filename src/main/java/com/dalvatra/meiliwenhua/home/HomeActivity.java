/*
 * Main library screen: a tab strip over a ViewPager with one fragment per book kind from
 * Utils.getBookKind. onResume shows the user's avatar when logged in, otherwise a default icon,
 * and starts page analytics, which onPause ends. The user icon sends an app-local broadcast for
 * whichever receiver shows the menu. The back key is kept from closing the screen.
 */
package com.dalvatra.meiliwenhua.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.BookKindInfo;
import com.dalvatra.meiliwenhua.ui.PagerSlidingTabStrip;

import java.util.ArrayList;

public class HomeActivity extends BaseFragmentActivity {

	private int selTab = 0;
	private MyPagerAdapter adapter;
	private PagerSlidingTabStrip tabs;
	private ViewPager pager;
	/**
	 * Filled once in initView before the adapter is attached; the adapter reads titles, count and
	 * kind ids from it.
	 */
	ArrayList<BookKindInfo> bookKindList = new ArrayList();
	
	ImageView ivUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initView();
	}

	private void initView() {
		findViewById(R.id.ivUser).setOnClickListener(this);
		findViewById(R.id.ivSearch).setOnClickListener(this);
		ivUser = (ImageView) findViewById(R.id.ivUser);
		
		// Clearing first keeps entries from doubling if initView ever runs again.
		bookKindList.clear();
		bookKindList.addAll(Utils.getBookKind(mContext));
		
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		int pageMargin = Utils.convertDipToPixels(this, 4f);
		pager.setPageMargin(pageMargin);
		// Bound after setAdapter, since the strip builds its tabs from the pager's adapter.
		tabs.setViewPager(pager);
		tabs.setIndicatorTxtColor(getResources().getColor(R.color.text_color_pink));
		tabs.setSelectTextColor(selTab);
		pager.setCurrentItem(selTab, false);
		// A limit equal to the number of kinds keeps every fragment alive, since no page is
		// farther than that from the current one.
		pager.setOffscreenPageLimit(bookKindList.size());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (isLogin()) {
			showImageByLoader(myglobal.user.headImgUrl, ivUser, optionsUser, 3);
		} else {
			ivUser.setImageResource(R.drawable.icon_user_def);
		}
		
		// Paired with onPageEnd in onPause so each visit is tracked as one page view.
		MobclickAgent.onPageStart("图书馆首页");
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("图书馆首页");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivSearch:
			//TODO 搜索
			shortToast("search");
			break;

		case R.id.ivUser:
			showMenu();
			break;
			
		default:
			break;
		}
	}
	
	public void showMenu() {
		// LocalBroadcastManager delivers only inside this app process, to receivers registered for
		// this action.
		Intent theIntent = new Intent("com.dalvatra.meiliwenhua.showmenu");
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.sendBroadcast(theIntent);
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super stops the default back handling, so this screen is
		// not finished by the back key.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

    public class MyPagerAdapter extends FragmentPagerAdapter {

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

        /*获得页标题*/
        @Override
		public CharSequence getPageTitle(int position) {
            return bookKindList.get(position).name;
        }

        @Override
		public int getCount() {
            return bookKindList.size();
        }

        @Override
		public Fragment getItem(int position) {
        	// The kind id picks the fragment type; an id matching none of the five branches leaves
        	// frag null.
        	Fragment frag = null;
        	if ("5".equals(bookKindList.get(position).id)) {
        		//资讯
    			frag = NewsFragment.newInstance(position);
    		} else if ("1".equals(bookKindList.get(position).id)) {
    			//书籍
    			frag = BookFragment.newInstance(position);
    		} else if ("2".equals(bookKindList.get(position).id)) {
    			//期刊
    			frag = MagazineFragment.newInstance(position);
    		} else if ("4".equals(bookKindList.get(position).id)) {
    			//原创
    			frag = OriginalFragment.newInstance(position);
    		} else if ("3".equals(bookKindList.get(position).id)) {
    			//动漫
    			frag = ComicsFragment.newInstance(position);
    		}

            return frag;
        }

    }

}
