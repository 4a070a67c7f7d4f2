/*
 * Hosts the app's five bottom tabs and swaps the matching fragment into one container, with only
 * one highlighted tab. At startup it loads the home fragment and asks the server for version data,
 * offering an update when the revision differs. The static page field records the last chosen tab,
 * and onResume replays a click on it, so returning from another screen restores that tab. The cart
 * and personal tabs open only when the "isLogin" preference is true and a UserInfo row exists;
 * otherwise they open LoginActivity. Pressing back twice within two seconds exits the app.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.entity.VersionInfo;
import com.dalvatra.meiliwenhua.fragment.GerenzhongxinFragment;
import com.dalvatra.meiliwenhua.fragment.GouwucheFragment;
import com.dalvatra.meiliwenhua.fragment.HomeFragment;
import com.dalvatra.meiliwenhua.fragment.SousuoFragment;
import com.dalvatra.meiliwenhua.fragment.TushuguanFragment;
import com.dalvatra.meiliwenhua.update.UpdateHelper;
import com.dalvatra.meiliwenhua.update.VersionUpdateTools;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragmentActivity extends BaseActivity {
	private LinearLayout home, sousuo, tushuguan, gouwuche, personal_center;
	public static ImageView image1, image2, image3, image4, image5;
	public static TextView txt1, txt2, txt3, txt4, txt5;
	private static MainFragmentActivity instance;

	/**
	 * instance is assigned nowhere else in this class, so the object returned comes from new
	 * MainFragmentActivity(), not from the activity the system started.
	 */
	public static MainFragmentActivity getInstance() {
		if (instance == null) {
			synchronized (MainFragmentActivity.class) {
				if (instance == null) {
					instance = new MainFragmentActivity();
				}
			}
		}
		return instance;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		System.out.println("dddddddddddddddddddddddddddddddd");
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainfragment_activity);
		findViews();
		initViews();
	}

	protected void findViews() {
		home = (LinearLayout) findViewById(R.id.home);
		sousuo = (LinearLayout) findViewById(R.id.sousuo);
		personal_center = (LinearLayout) findViewById(R.id.personal_center);
		tushuguan = (LinearLayout) findViewById(R.id.tushuguan);
		gouwuche = (LinearLayout) findViewById(R.id.gouwuche);

		image1 = (ImageView) findViewById(R.id.image1);
		image2 = (ImageView) findViewById(R.id.image2);
		image3 = (ImageView) findViewById(R.id.image3);
		image4 = (ImageView) findViewById(R.id.image4);
		image5 = (ImageView) findViewById(R.id.image5);

		txt1 = (TextView) findViewById(R.id.text1);
		txt2 = (TextView) findViewById(R.id.text2);
		txt3 = (TextView) findViewById(R.id.text3);
		txt4 = (TextView) findViewById(R.id.text4);
		txt5 = (TextView) findViewById(R.id.text5);

		home.setOnClickListener(this);
		sousuo.setOnClickListener(this);
		personal_center.setOnClickListener(this);
		tushuguan.setOnClickListener(this);
		gouwuche.setOnClickListener(this);

	}

	/**
	 * finalDb and finalHttp must be set here before jianchagengxin uses finalHttp and before any
	 * tab click queries finalDb.
	 */
	protected void initViews() {
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		jianchagengxin();
		showFragmentContent(HomeFragment.getInstance());

	}

	/**
	 * Requests version data; the reply is handled by handler. Without a network it only shows a
	 * toast and skips the check.
	 */
	private void jianchagengxin() {
		if (NetworkUtil.isNetworkConnected(this)) {
			finalHttp.getMap("http://www.bookshop.example/profile/api/get_ecs_article_updates.php?type=1",
					handler);
		} else {
			Toast.makeText(this, "网络异常", 0).show();
		}
	}

	public void showFragmentContent(Fragment fragment) {
		FragmentManager manager = this.getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.setTransition(8192);
		ft.replace(R.id.fragment_layot, fragment);
		// commitAllowingStateLoss lets the swap run even after state has been saved, for example
		// during the clicks replayed from onResume.
		ft.commitAllowingStateLoss();
	}

	private boolean isLogin;
	private UserInfo userInfo;
	private FinalDb finalDb;
	private FinalHttp finalHttp;
	/**
	 * 0 means no tab to replay; 1 to 5 match home, search, library, cart and personal center.
	 * LoginActivity sets it to 1 on back.
	 */
	public static int page = 0;

	@Override
	public void onClick(View v) {
		// Login state is read again on each click, so a login completed on another screen takes
		// effect on the next tab press.
		isLogin = AppApplication.instance.mPreferences.getBoolean("isLogin", false);
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		switch (v.getId()) {
		case R.id.home:
			page = 1;
			showFragmentContent(HomeFragment.getInstance());
			changeBtnBg(image1, R.drawable.shouye_yes_ic, txt1);

			break;
		case R.id.sousuo:
			page = 2;
			showFragmentContent(SousuoFragment.getInstance());
			changeBtnBg(image2, R.drawable.sousuo_yes_ic, txt2);
			break;
		case R.id.tushuguan:
			page = 3;
			showFragmentContent(TushuguanFragment.getInstance());
			changeBtnBg(image3, R.drawable.tushuguan_yes_ic, txt3);
			break;
		case R.id.gouwuche:
			// page is set before the login check. Example: tapping cart while logged out sets page
			// to 4 and opens LoginActivity. A successful login finishes it, and onResume replays
			// the cart click, which now shows the cart. Backing out sets page to 1 instead, so the
			// home tab is shown.
			page = 4;
			if (isLogin && userInfo != null) {
				showFragmentContent(GouwucheFragment.getInstance());
				changeBtnBg(image4, R.drawable.gouwuche_yes_ic, txt4);
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.personal_center:
			page = 5;
			if (isLogin && userInfo != null) {
				showFragmentContent(GerenzhongxinFragment.getInstance());
				changeBtnBg(image5, R.drawable.person_yes_ic, txt5);
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * 改变按钮背景
	 */
	public static void changeBtnBg(ImageView img, int imgId, TextView txt) {
		// Resets all five icons and labels to their unselected look, then highlights only the
		// chosen pair. It uses the static views set in findViews.
		image1.setBackgroundResource(R.drawable.shouye_no_ic);
		image2.setBackgroundResource(R.drawable.sousuo_no_ic);
		image3.setBackgroundResource(R.drawable.tushuguang_no_ic);
		image4.setBackgroundResource(R.drawable.gouwuche_no_ic);
		image5.setBackgroundResource(R.drawable.person_no_ic);
				
		txt1.setTextColor(Color.rgb(108, 108, 108));
		txt2.setTextColor(Color.rgb(108, 108, 108));
		txt3.setTextColor(Color.rgb(108, 108, 108));
		txt4.setTextColor(Color.rgb(108, 108, 108));
		txt5.setTextColor(Color.rgb(108, 108, 108));

		img.setBackgroundResource(imgId);
		txt.setTextColor(Color.rgb(254, 101, 153));

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("mjq", page + "      ---------");
		// page is 0 on a fresh start, so nothing is replayed and the home fragment shown by
		// initViews stays.
		if (page == 1) {
			 home.performClick();
		} else if (page == 2) {
			 sousuo.performClick();
		} else if (page == 3) {
			 tushuguan.performClick();
		} else if (page == 4) {
			Log.e("mjq", page + "      ---rrrrrrrrrrr------");
			  gouwuche.performClick();
		} else if (page == 5) {
			// Page 5 is replayed only when isLogin is true, so a logged-out user is not sent to
			// LoginActivity again. Page 4 has no such check.
			isLogin = AppApplication.instance.mPreferences.getBoolean("isLogin", false);
			if (isLogin)
				 personal_center.performClick();

		}
	}

	private boolean isExit;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first press sets isExit and schedules a Timer to clear it after 2000 ms on the timer
		// thread. A second press before then calls exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				isExit = true;
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						isExit = false;
						timer.cancel();
					}
				}, 2000);
			} else {
				AppApplication.instance.exit();
			}
		}
		return false;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// The loading dialog is dismissed for every reply, whatever its what value.
			LoadingDialog.newInstance().dismiss();
			switch (msg.what) {
			case 0:
				if (msg.obj != null) {
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					System.out.println("versionInfo=" + result);
					// result is compared directly with "success", so it matches only when the
					// value is that exact String.
					if ("success".equals(result.get("result"))) {
						Gson gson = new Gson();
						// The generic map list under "data" is turned back into JSON and parsed
						// again as a list of VersionInfo.
						ArrayList<VersionInfo> versionInfos = gson.fromJson(
								gson.toJson(result.get("data")),
								new TypeToken<ArrayList<VersionInfo>>() {
								}.getType());
						if (versionInfos.size() > 0) {
							VersionInfo versionInfo = versionInfos.get(0);
							// Only the newest VersionInfo row is kept in the local database.
							finalDb.deleteAll(VersionInfo.class);
							finalDb.save(versionInfo);
							String newVersion = versionInfo.getRevision();
							String versionName = VersionUpdateTools
									.getVersionCode(MainFragmentActivity.this);
							System.out.println("当前版本"+newVersion);
							System.out.println("versionResult:" + versionName);
							// Any difference between the two strings offers an update, not only a
							// newer revision; for example "1.3" against "1.2" triggers it in
							// either direction.
							if (!newVersion.equals(versionName)) {
								UpdateHelper updateHelper = new UpdateHelper(false,"http://www.bookshop.example"+versionInfo.getFile_url(),false);
								updateHelper.checkVersion(newVersion, MainFragmentActivity.this);
							}
						}
					}
				}
				break;
			}
		};
	};

	/**
	 * The parameter shadows the static page field; each replayed click still sets that field
	 * itself.
	 */
	public void showPage(int page){
		switch(page){
		case 1:
			home.performClick();
			break;
		case 2:
			sousuo.performClick();
			break;
		case 3:
			tushuguan.performClick();
			break;
		case 4:
			gouwuche.performClick();
			break;
		case 5:
			personal_center.performClick();
			break;
		}
	}

}
