/*
 * Main tabbed screen. findViews sets the layout and finds the five tab buttons; initViews builds
 * five fragments and hands them, with the radio group, to FragmentTabAdapter, while HandlerButton
 * recolours whichever tab is checked. It also registers itself in MyApplication and listens for
 * local broadcasts that switch tabs or close it. When launched with a startType extra, it forwards
 * that start to a notification or shared-link screen. Pressing back twice within two seconds exits
 * the whole app.
 */
package com.dalvatra.meiliwenhua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.dalvatra.meiliwenhua.activity.faBiaoPingLun;
import com.dalvatra.meiliwenhua.common.FenxiangNotifyActivity;
import com.dalvatra.meiliwenhua.contribute.ContributeActivity;
import com.dalvatra.meiliwenhua.fragment.HomeFragment;
import com.dalvatra.meiliwenhua.fragment.jiFenDuiHuanFragment;
import com.dalvatra.meiliwenhua.fragment.mDouDuiHuanFragment;
import com.dalvatra.meiliwenhua.shangcheng.ShangchengFragment;
import com.dalvatra.meiliwenhua.fragment.SheQuFragment;
import com.dalvatra.meiliwenhua.push.NotifyActionActivity;
import com.dalvatra.meiliwenhua.util.HandlerButton;
import com.dalvatra.meiliwenhua.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {
	private RadioButton tab1;
	private RadioButton tab2;
	private RadioButton tab3;
	private RadioButton tab4;
	private RadioButton mdou;
	public ArrayList<RadioButton> homeTabs;
	public HandlerButton handlerButton;

	private RadioGroup rgs;
	public List<Fragment> fragments = new ArrayList<Fragment>();

	public static int position;
	private int selectedColor;
	private int unselectedColor;
	private boolean isExit = false;

	@Override
	protected void findViews() {
		setContentView(R.layout.mainactivity);
		tab1 = (RadioButton) findViewById(R.id.tab_rb_a);
		tab2 = (RadioButton) findViewById(R.id.tab_rb_b);
		tab3 = (RadioButton) findViewById(R.id.tab_rb_c);
		tab4 = (RadioButton) findViewById(R.id.tab_rb_d);
		mdou = (RadioButton) findViewById(R.id.mdou);
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void initViews() {

		// debug模式
		LogUtil.e("友盟开始");
		// Umeng debug logging is on and its automatic activity timing is off, since BaseActivity
		// reports pages by hand.
		MobclickAgent.setDebugMode(true);
		MobclickAgent.openActivityDurationTrack(false);
		MobclickAgent.updateOnlineConfig(this); // 启动在线参数

		// Fragment order sets the tab content order; homeTabs below lists its buttons in the same
		// order, with mdou third.
		fragments.add(new HomeFragment());
		fragments.add(ShangchengFragment.newInstance(0));
		fragments.add(new mDouDuiHuanFragment());
		fragments.add(new SheQuFragment());
		fragments.add(new jiFenDuiHuanFragment());
		LogUtil.e("mainactivty");
		selectedColor = this.getResources().getColor(R.color.title_color);
		unselectedColor = this.getResources().getColor(R.color.hometext);
		handlerButton = new HandlerButton(MainActivity.this);
		handlerButton.setSelectedAndUnselectedColor(selectedColor,
				unselectedColor);

		homeTabs = new ArrayList<RadioButton>();
		homeTabs.add(tab1);
		homeTabs.add(tab2);
		homeTabs.add(mdou);
		homeTabs.add(tab3);
		homeTabs.add(tab4);
		// Highlights the first tab at start, before any checked-change event has fired.
		handlerButton.handleRadioButton(tab1, homeTabs);

		rgs = (RadioGroup) findViewById(R.id.tabs_rg);

		FragmentTabAdapter tabAdapter = new FragmentTabAdapter(this, fragments,
				R.id.tab_content, rgs);
		tabAdapter
				.setOnRgsExtraCheckedChangedListener(new FragmentTabAdapter.OnRgsExtraCheckedChangedListener() {

					@Override
					public void OnRgsExtraCheckedChanged(RadioGroup radioGroup,
							int checkedId, int index) {
						LogUtil.e(checkedId + "   === " + index);

						// Maps the checked id back to its button so HandlerButton can colour it
						// selected and the rest unselected; unknown ids change nothing.
						switch (checkedId) {
						case R.id.tab_rb_a:
							handlerButton.handleRadioButton(tab1, homeTabs);
							break;
						case R.id.tab_rb_b:
							handlerButton.handleRadioButton(tab2, homeTabs);
							break;
						case R.id.mdou:
							handlerButton.handleRadioButton(mdou, homeTabs);
							break;
						case R.id.tab_rb_c:
							handlerButton.handleRadioButton(tab3, homeTabs);
							break;
						case R.id.tab_rb_d:
							handlerButton.handleRadioButton(tab4, homeTabs);
							break;
						}
					}
				});
		MyApplication.getInstance().mainActivity = this;
		IntentFilter filter = new IntentFilter("com.dalvatra.meiliwenhua.settab");
		filter.addAction("com.dalvatra.meiliwenhua.finish");
		// Registered through LocalBroadcastManager, so only broadcasts sent inside this app reach
		// tabReceiver; it is unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(tabReceiver, filter);
		// Started by a push or a shared link (through WelcomToYou): open its page over the main window.
		String startType = getIntent().getStringExtra("startType");
		if (startType != null) {
			String fromId = getIntent().getStringExtra("userId");
			// String.matches needs the whole value to match, so only these four exact types go to
			// NotifyActionActivity, e.g. startType GUANZHU with userId 42 sends the JSON type
			// GUANZHU, fromId 42.
			if (startType.matches("DASHANG|GUANZHU|QUGUAN|HUIFU")) {
				JSONObject push = new JSONObject();
				push.put("type", startType);
				push.put("fromId", fromId);
				startActivity(new Intent(this, NotifyActionActivity.class).putExtra("json", push.toJSONString()));
			} else {
				startActivity(new Intent(this, FenxiangNotifyActivity.class).setData(Uri.parse("meiliwenhua://goto/" + startType + "/" + fromId)));
			}
		}
	}

	// Family B's mall screen sends these: settab with TAB_IDX (its row 商城 书城 社区 投稿 我的), finish.
	private BroadcastReceiver tabReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Index 0 checks tab_rb_b, 1 tab_rb_a and 2 tab_rb_c; 3 opens ContributeActivity
			// instead, and 4 or negative values do nothing. A missing TAB_IDX reads as 0.
			int[] tabs = { R.id.tab_rb_b, R.id.tab_rb_a, R.id.tab_rb_c };
			int idx = intent.getIntExtra("TAB_IDX", 0);
			// The finish action is tested first, so any TAB_IDX it carries is ignored.
			if ("com.dalvatra.meiliwenhua.finish".equals(intent.getAction())) {
				finish();
			} else if (idx >= 0 && idx < tabs.length) {
				rgs.check(tabs[idx]);
			} else if (idx == 3) {
				startActivity(new Intent(MainActivity.this, ContributeActivity.class));
			}
		}
	};

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(tabReceiver);
		// Clears the shared reference only if it still points here, so a newer MainActivity
		// registered meanwhile keeps its entry.
		if (MyApplication.getInstance().mainActivity == this)
			MyApplication.getInstance().mainActivity = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resets the static flag in faBiaoPingLun each time this screen returns to the front.
		faBiaoPingLun.iffbtrue = false;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				isExit = true;
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				// The timer thread clears isExit after 2000 ms, so a second back press exits only
				// if it arrives within that window.
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						isExit = false;
						timer.cancel();
					}
				}, 2000);
			} else {
				MyApplication.getInstance().exit();
			}
		}
		// Returns false for every key, including back, without calling super.
		return false;
	}
}
