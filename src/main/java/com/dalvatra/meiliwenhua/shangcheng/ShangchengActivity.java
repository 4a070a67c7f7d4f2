/*
 * Shows the shop screen: a title bar with back and search, a row of five tabs and a ViewPager
 * holding one ShangchengFragment. A tab tap doesn't switch pages here. It broadcasts the tab index
 * locally under the settab action and closes this screen, so whichever receiver listens for that
 * action handles the switch. Exiting with back takes two presses within three seconds; the second
 * press broadcasts a finish action before closing.
 */
package com.dalvatra.meiliwenhua.shangcheng;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.common.Utils;

public class ShangchengActivity extends BaseFragmentActivity {
	
	/**
	 * True only during the three seconds after a first back press; a second press in that window
	 * exits.
	 */
	boolean isFinish = false;
	boolean bFinish = false;
	private ViewPager pager;
	private MyPagerAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shangcheng);
		
		initView();
	}
	
	private void initView() {
		// The activity itself listens for clicks on all these views, and onClick dispatches by
		// view id.
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		((TextView)findViewById(R.id.tvTopTitle)).setText("商城");
		((ImageView)findViewById(R.id.ivTopRight)).setImageResource(R.drawable.home_title_image_a);
		findViewById(R.id.ivTopRight).setVisibility(View.VISIBLE);
		findViewById(R.id.ivTopRight).setOnClickListener(this);
		
		// Only the first tab's icon and title start in the selected state.
		findViewById(R.id.ivTabIcon1).setSelected(true);
		findViewById(R.id.ivTabTitle1).setSelected(true);
		
		findViewById(R.id.rlTab1).setOnClickListener(this);
		findViewById(R.id.rlTab2).setOnClickListener(this);
		findViewById(R.id.rlTab3).setOnClickListener(this);
		findViewById(R.id.rlTab4).setOnClickListener(this);
		findViewById(R.id.rlTab5).setOnClickListener(this);
		
		pager = (ViewPager)findViewById(R.id.pager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		// The 4 dp gap between pages is converted to pixels for the current screen by Utils.
		int pageMargin = Utils.convertDipToPixels(this, 4.0f);
		pager.setPageMargin(pageMargin);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.ivTopBack:
				finish();
				break;
			case R.id.rlTab1:
				setTab(0);
				break;
			case R.id.rlTab2:
				setTab(1);
				break;
			case R.id.rlTab3:
				setTab(2);
				break;
			case R.id.rlTab4:
				setTab(3);
				break;
			case R.id.rlTab5:
				setTab(4);
				break;
			case R.id.ivTopRight:
				// isFastDoubleClick filters out a quick second tap, so a double tap doesn't open
				// two sousuo screens.
				if(!ButCommonUtils.isFastDoubleClick()) {
					Intent it = new Intent(mContext, sousuo.class);
					startActivity(it);
				}
				break;
		}
	}
	/**
	 * pos 0 to 4 maps to rlTab1 to rlTab5; the index travels as TAB_IDX, and this screen closes
	 * right after sending it.
	 */
	private void setTab(int pos) {
		Intent theIntent = new Intent("com.dalvatra.meiliwenhua.settab");
		theIntent.putExtra("TAB_IDX", pos);
		LocalBroadcastManager.getInstance(this).sendBroadcast(theIntent);
		this.finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean consumed = false;
		// Only the down event of the back key is handled here; every other key goes to the
		// superclass.
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) 
		{
			if(isFinish) {
				bFinish = true;
				Intent theIntent = new Intent("com.dalvatra.meiliwenhua.finish");
				LocalBroadcastManager.getInstance(this).sendBroadcast(theIntent);
				finish();
			} else {
				Toast.makeText(this, "再按一次退出"+getString(R.string.app_name), Toast.LENGTH_SHORT).show();
				isFinish = true;
				// The Handler runs the reset on the main thread after 3000 ms. For example,
				// presses at 0 s and 2 s exit, but a press at 4 s shows the toast again.
				new Handler().postDelayed(new Runnable() {
				    @Override
				    public void run() {
				        isFinish = false;
				    }
				}, 3000);
			}
		}
		else 
			consumed = super.onKeyDown(keyCode, event);
		
		return consumed;
	}
	
	/**
	 * Holds a single page: getCount is 1, so getItem is only asked for position 0, which gets the
	 * ShangchengFragment; any other position would return null.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {
	    public MyPagerAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public CharSequence getPageTitle(int position) {
	        return "";
	    }

	    @Override
	    public int getCount() {
	        return 1;
	    }

	    @Override
	    public Fragment getItem(int position) {
	    	Fragment frag = null;
			if(position == 0)
				frag = ShangchengFragment.newInstance(position);
	        return frag;
	    }
	}
}
