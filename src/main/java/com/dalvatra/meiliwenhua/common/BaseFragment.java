/*
 * onAttach fills every shared member. It sets up application state through
 * BaseActivity.initGlobal, takes the FinalHttp and ImageLoader singletons, and builds seven
 * DisplayImageOptions with BaseActivity.createOptions. Subclasses then use postMap,
 * showImageByLoader, shortToast and a waiting dialog bound to the host activity, and onDestroy
 * hides that dialog. thread_flag is only stored and returned here, so subclasses can set and read
 * it.
 */
package com.dalvatra.meiliwenhua.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.main.LoginActivity;

import java.util.HashMap;

/**
 * Base of the family-B support fragments, with the same shared members as BaseActivity. mContext is
 * the host activity from onAttach on and stays set after the fragment is detached, so late
 * handlers and onDestroy can still use it.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

	protected Context mContext;
	protected MyGlobal myglobal;
	protected FinalHttp finalHttp;
	protected ImageLoader imageLoader;

	protected DisplayImageOptions options;
	protected DisplayImageOptions optionsUser;
	protected DisplayImageOptions optionsBook;
	protected DisplayImageOptions optionsEmpty;
	protected DisplayImageOptions optionsLogo;
	protected DisplayImageOptions optionsNews;
	protected DisplayImageOptions optionsVideo;

	private boolean thread_flag = false;
	private ProgressDialog waitingView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Both mContext and myglobal come from the host activity, whose getApplication is cast to
		// MyGlobal.
		Activity activity = getActivity();
		mContext = activity;
		myglobal = (MyGlobal) activity.getApplication();
		// This is the same static set-up the screens run. Screen size and cache folders are filled
		// only while they are still unset, so the first fragment to attach does the work if no
		// family-B screen has run yet.
		BaseActivity.initGlobal(activity, myglobal);

		finalHttp = FinalHttp.getInstance();
		imageLoader = ImageLoader.getInstance();

		// All of these use home_load_img except optionsUser, which uses the default avatar.
		// optionsEmpty has no placeholder and clears the view before loading.
		options = BaseActivity.createOptions(R.drawable.home_load_img);
		optionsUser = BaseActivity.createOptions(R.drawable.icon_user_def);
		optionsBook = BaseActivity.createOptions(R.drawable.home_load_img);
		optionsEmpty = BaseActivity.createOptions(0);
		optionsLogo = BaseActivity.createOptions(R.drawable.home_load_img);
		optionsNews = BaseActivity.createOptions(R.drawable.home_load_img);
		optionsVideo = BaseActivity.createOptions(R.drawable.home_load_img);
	}

	@Override
	public void onDestroy() {
		// The dialog is dismissed before the fragment is destroyed, so it is not left showing over
		// the host.
		hideWaitingView();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	}

	public void shortToast(String msg) {
		// Before the first attach there is no context, so the toast is skipped. The application
		// context is used so the toast does not hold on to the activity.
		if (mContext == null) {
			return;
		}
		Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	public void showWaitingView() {
		// This does nothing when the fragment has no host or the host is finishing. The dialog is
		// created on the first call with the host as its context and then reused, and a second
		// call while it is showing has no effect.
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (waitingView == null) {
			waitingView = new ProgressDialog(activity);
			waitingView.setMessage("请稍候...");
			waitingView.setIndeterminate(true);
			waitingView.setCanceledOnTouchOutside(false);
		}
		if (!waitingView.isShowing()) {
			waitingView.show();
		}
	}

	public void hideWaitingView() {
		// This is safe when the dialog was never created or is already hidden, and any exception
		// from dismiss is swallowed.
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
		// A user counts as logged in only when a user object is present and its id is not blank.
		return myglobal.user != null && !Utils.isEmpty(myglobal.user.id);
	}

	public void goLoginPage() {
		startActivity(new Intent(mContext, LoginActivity.class));
	}

	public void postMap(String url, HashMap<String, String> map, Handler handler) {
		// The call goes to the shared FinalHttp, and the reply arrives on the given handler.
		finalHttp.postMap(url, map, handler);
	}

	/**
	 * The picture, its placeholder and its caching all come from opt.
	 */
	public void showImageByLoader(String url, ImageView iv, DisplayImageOptions opt, int kind) {
		imageLoader.displayImage(url, iv, opt);
	}
}
