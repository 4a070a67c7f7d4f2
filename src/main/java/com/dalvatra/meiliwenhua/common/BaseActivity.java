package com.dalvatra.meiliwenhua.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.main.LoginActivity;

import java.io.File;
import java.util.HashMap;

/**
 * Base of the family-B screens: shared application state, HTTP, image loading, toasts and a
 * waiting dialog. It is a support FragmentActivity, not an AppCompat one, so subclasses may still
 * call requestWindowFeature after super.onCreate.
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener {

	protected Context mContext;
	protected MyGlobal myglobal;
	protected FinalHttp finalHttp;
	protected ImageLoader imageLoader;
	protected Handler httpHandler;

	protected DisplayImageOptions options;			// 一般图片
	protected DisplayImageOptions optionsUser;		// 头像
	protected DisplayImageOptions optionsBook;		// 书籍封面
	protected DisplayImageOptions optionsEmpty;		// 无占位图

	private boolean thread_flag = false;			// 请求进行中
	private ProgressDialog waitingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		myglobal = (MyGlobal) getApplication();
		initGlobal(this, myglobal);

		finalHttp = FinalHttp.getInstance();
		httpHandler = new Handler();
		imageLoader = ImageLoader.getInstance();

		options = createOptions(R.drawable.home_load_img);
		optionsUser = createOptions(R.drawable.icon_user_def);
		optionsBook = createOptions(R.drawable.home_load_img);
		optionsEmpty = createOptions(0);
	}

	@Override
	protected void onDestroy() {
		hideWaitingView();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Fills the screen size and the cache folders of the application the first time a family-B
	 * screen starts; nothing else sets them.
	 */
	static void initGlobal(Activity activity, MyGlobal global) {
		if (global.SCR_WIDTH == 0 || global.SCR_HEIGHT == 0 || global.SCR_DENSITY == 0) {
			DisplayMetrics dm = activity.getResources().getDisplayMetrics();
			global.SCR_WIDTH = dm.widthPixels;
			global.SCR_HEIGHT = dm.heightPixels;
			global.SCR_DENSITY = dm.density;
		}
		if (Utils.isEmpty(MyGlobal.cache_path) || Utils.isEmpty(MyGlobal.temp_path)) {
			File root = activity.getExternalCacheDir();
			if (root == null) {
				root = activity.getCacheDir();
			}
			File cache = new File(root, "mlwh");
			File temp = new File(root, "temp");
			cache.mkdirs();
			temp.mkdirs();
			MyGlobal.cache_path = cache.getAbsolutePath();
			MyGlobal.temp_path = temp.getAbsolutePath();
		}
	}

	/**
	 * Memory and disk cache on; placeholder shown while loading, for an empty url and on failure.
	 * With placeholder 0 the view is just cleared, so a recycled row shows no old picture.
	 */
	static DisplayImageOptions createOptions(int placeholder) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true);
		if (placeholder != 0) {
			builder.showImageOnLoading(placeholder)
					.showImageForEmptyUri(placeholder)
					.showImageOnFail(placeholder);
		} else {
			builder.resetViewBeforeLoading(true);
		}
		return builder.build();
	}

	public void shortToast(String msg) {
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows one modal progress dialog; a second call while it is up does nothing.
	 */
	public void showWaitingView() {
		if (isFinishing()) {
			return;
		}
		if (waitingView == null) {
			waitingView = new ProgressDialog(this);
			waitingView.setMessage("请稍候...");
			waitingView.setIndeterminate(true);
			waitingView.setCanceledOnTouchOutside(false);
		}
		if (!waitingView.isShowing()) {
			waitingView.show();
		}
	}

	/**
	 * Safe when nothing is shown.
	 */
	public void hideWaitingView() {
		if (waitingView != null && waitingView.isShowing()) {
			try {
				waitingView.dismiss();
			} catch (Exception e) {
			}
		}
	}

	public boolean getThread_flag() {
		return thread_flag;
	}

	public void setThread_flag(boolean flag) {
		thread_flag = flag;
	}

	public boolean isLogin() {
		return myglobal.user != null && !Utils.isEmpty(myglobal.user.id);
	}

	public void goLoginPage() {
		startActivity(new Intent(mContext, LoginActivity.class));
	}

	/**
	 * Asynchronous form POST; the reply reaches the handler as what 0 with a HashMap, a failure
	 * with another what.
	 */
	public void postMap(String url, HashMap<String, String> map, Handler handler) {
		finalHttp.postMap(url, map, handler);
	}

	public void uploadMap(String url, HashMap<String, String> map, HashMap<String, File> files, Handler handler, int timeout) {
		finalHttp.uploadMap(url, map, files, handler, timeout);
	}

	/**
	 * kind names the picture (1 goods, 2 banner/thumb, 3 avatar, 4 cover, 5 video, 6 news); the
	 * options already carry its placeholder.
	 */
	public void showImageByLoader(String url, ImageView iv, DisplayImageOptions opt, int kind) {
		imageLoader.displayImage(url, iv, opt);
	}
}
