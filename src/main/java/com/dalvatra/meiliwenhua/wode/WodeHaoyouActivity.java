/*
 * Shows a two-page friends screen for the user whose id comes in the launching Intent: page 0
 * lists followed users, page 1 lists fans, and the tab titles carry the follow and fan counts also
 * passed as Intent extras. onCreate reads the extras and decides whether the screen belongs to the
 * signed-in user. initView then sets the title, builds the pager and registers a local broadcast
 * receiver. On the user's own screen, that receiver keeps the follow count in the first tab title
 * in step with friend changes sent from the child fragments, and it is unregistered in onDestroy.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.ui.PagerSlidingTabStrip;

public class WodeHaoyouActivity extends BaseFragmentActivity {

    private MyPagerAdapter adapter;
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;

    MyBroadcastReceiver myReceiver;

    // 用户id( 如果是我的, 那userId就是myglobal.user.id
    String user_id;

    // 初始显示第几个fragment
    int selPageId;

    // 是否是我的
    boolean isWode;

    // 关注
    String guanzhu;

    // 粉丝
    String fandom;

    /**
     * The adapter's page count comes from this value, and the offscreen limit of 2 below keeps
     * both pages alive at once.
     */
    final int pageCount = 2;
    /**
     * This is the tab highlighted first and the page shown before setPage moves to the page
     * requested in the Intent.
     */
    private int selTab = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wode_haoyou);
        Intent it = getIntent();

        selPageId = it.getIntExtra("pageId", 0);
        user_id = getIntent().getStringExtra("userId");

        guanzhu = it.getStringExtra("guanzhu");
        fandom = it.getStringExtra("fandom");

        // compareTo returns 0 only for equal ids. A missing userId extra leaves user_id null, and
        // this call then throws. isWode must be set before initView, because the title text
        // depends on it.
        if (user_id.compareTo(myglobal.user.id) == 0) {
            isWode = true;
        } else {
            isWode = false;
        }

        initView();

    }

    private void initView() {
        if (isWode) {
            ((TextView)findViewById(R.id.tvTopTitle)).setText("我的好友");
        }
        else {
            ((TextView)findViewById(R.id.tvTopTitle)).setText("他的好友");
        }
        findViewById(R.id.ivTopBack).setOnClickListener(this);
        initFragmentPager();
        initBroadcastReceiver();
    }

    private void initFragmentPager() {

        // Initialize the ViewPager and set an adapter
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
        adapter = new MyPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        // 4 dp is converted to pixels for the current screen density and used as the gap between
        // pages.
        int pageMargin = Utils.convertDipToPixels(this, 4);
        pager.setPageMargin(pageMargin);
        tabs.setViewPager(pager);
        tabs.setIndicatorTxtColor(getResources().getColor(R.color.text_color_pink));
        tabs.setSelectTextColor(selTab);

        // The pager jumps to selTab without animation so the tab strip and pager agree, and
        // setPage then moves to the pageId extra; for example, pageId 1 opens on the fans page.
        pager.setCurrentItem(selTab, false);
        pager.setOffscreenPageLimit(2);
        setPage(selPageId);
    }

    private void initBroadcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.dalvatra.meiliwenhua.wode.addfriendfromfensi");
        myIntentFilter.addAction("com.dalvatra.meiliwenhua.wode.addfriendfromguanzhu");
        myIntentFilter.addAction("com.dalvatra.meiliwenhua.wode.removefriend");

        myReceiver = new MyBroadcastReceiver();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
    }

    protected void onDestroy() {
        if (myReceiver != null && myReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are rebuilt from the current count strings each time they are requested, so a
            // count change followed by tabs.notifyDataSetChanged can show up in the title. A null
            // count is shown as the text null.
            return (position == 0) ? "关注(" + getGaunzhu() + ")" : "粉丝(" + getFandom() + ")";
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null, and getCount keeps the pager to those two.
            // The user id is passed in through a setter right after each fragment is created, so
            // the fragment knows whose list to load.
            Fragment frag = null;

            if (position == 0) {
                frag = WodeHaoyouGuanzhuFragment.newInstance(position);
                ((WodeHaoyouGuanzhuFragment)frag).setUserId(user_id);
            } else if (position == 1) {
                frag = WodeHaoyouFensiFragment.newInstance(position);
                ((WodeHaoyouFensiFragment)frag).setUserId(user_id);
            }
            return frag;
        }
    }

    private void setPage(int pageId) {
        pager.setCurrentItem(pageId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivTopBack:
                finish();
                break;
        }
    }

    public String getGaunzhu() {
        return this.guanzhu;
    }

    public String getFandom() {
        return this.fandom;
    }

    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Counts change only on the user's own screen. Adding a friend from either list raises
            // the follow count by one, and removing one lowers it; for example, "12" becomes "13".
            // parseInt throws if the guanzhu extra was missing or not a number.
            if (intent != null && intent.getAction() != null) {
                intent.getStringExtra("userId");
                if (isWode) {
                    if (intent.getAction().equals("com.dalvatra.meiliwenhua.wode.addfriendfromguanzhu")) {
                        guanzhu = Integer.toString(Integer.parseInt(guanzhu) + 1);
                        tabs.notifyDataSetChanged();
                        return;
                    }
                    if (intent.getAction().equals("com.dalvatra.meiliwenhua.wode.addfriendfromfensi")) {
                        guanzhu = Integer.toString(Integer.parseInt(guanzhu) + 1);
                        tabs.notifyDataSetChanged();
                        return;
                    }
                    if (intent.getAction().equals("com.dalvatra.meiliwenhua.wode.removefriend")) {
                        guanzhu = Integer.toString(Integer.parseInt(guanzhu) - 1);
                        tabs.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }
    }
}
