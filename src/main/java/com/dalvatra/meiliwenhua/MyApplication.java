/*
 * Application object that publishes itself as a static singleton and holds app-wide helpers:
 * shared preferences, lazily created FinalBitmap and FinalDb instances, and the FinalHttp
 * singleton. On exit it finishes every activity in the inherited allActivity list and kills the
 * process. It also formats a fraction as a percent string.
 */
package com.dalvatra.meiliwenhua;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalvatra.meiliwenhua.common.MyGlobal;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;

import java.util.LinkedList;
import java.util.List;

import org.geometerplus.android.fbreader.FBReaderApplication;

public class MyApplication extends MyGlobal {
	private FinalBitmap finalBitmap, finalhomeBitmap;
	private FinalDb finalDb;
	public static int pageSize = 10;// 列表中加载的数量

	private static MyApplication application;
	public SharedPreferences mPreferences;

	public static MyApplication getInstance() {
		return application;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line runs, so callers must not use it before the
		// application is created.
		application = this;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Created eagerly here, so getFinalBitmap normally returns this instance and builds one
		// itself only if the field is null.
		finalBitmap = FinalBitmap.create(this);// 初始化fianBitmap模块
		finalBitmap.configLoadingImage(R.drawable.home_load_img);
		finalBitmap.configLoadfailImage(R.drawable.home_load_img);
	}

	/**
	 * 获取FinalDb 保证整个应用程序只有一个db
	 * 
	 * @return FinalDb
	 */
	public FinalDb getFinalDb() {
		if (finalDb == null) {
			finalDb = FinalDb.create(getApplicationContext(), "mlwh_db", true);
		}
		return finalDb;
	}

	/**
	 * 获取FinalBitmap 保证整个应用程序只有一个bitmap
	 * 
	 * @return FinalBitmap
	 */
	public FinalBitmap getFinalBitmap(Context mContext) {
		if (finalBitmap != null) {
			return finalBitmap;
		}
		finalBitmap = FinalBitmap.create(mContext);
		finalBitmap.configLoadingImage(R.drawable.home_load_img);
		finalBitmap.configLoadfailImage(R.drawable.home_load_img);
		return finalBitmap;
	}

	/**
	 * 首页用
	 * 
	 * @return FinalBitmap
	 */
	public FinalBitmap getFinalHomeBitmap(Context mContext) {
		// Home images get their own loader with a different loading image and no failure image; a
		// configuration error is printed and the loader is still returned.
		if (finalhomeBitmap != null) {
			return finalhomeBitmap;
		}
		finalhomeBitmap = FinalBitmap.create(mContext);
		try {
			finalhomeBitmap.configLoadingImage(R.drawable.home_load);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return finalhomeBitmap;
	}

	/**
	 * 获取 ，保证获取的时候只有一个
	 * 
	 * @return FinalHttp
	 */
	public FinalHttp getFinalHttp() {
		return FinalHttp.getInstance();
	}

	// 写入sharepreference的接口功能
	public void save(String key, String value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(key, value);
		// commit writes synchronously on the calling thread; its success result is ignored.
		editor.commit();
	}

	public void save(String key, boolean value) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * 添加Activity时，便于应用推出时把相关的Activity都关闭掉
	 * 
	 * @param activity
	 */
	public void addActivity(Activity activity) {
		allActivity.add(activity);
	}

	/**
	 * Removes by list index, not by activity.
	 */
	public void removeActivity(int position) {
		allActivity.remove(position);
	}

	/**
	 * 退出应用，关闭所有Activity并结束进程
	 */
	public void exit() {
		// Finishes each listed activity first, then kills this process by its own pid.
		for (Activity activity : allActivity) {
			activity.finish();
		}
		// 杀死该应用进程
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
	
	public String setJinfdu(float jingdu) {
		// Multiplies by 100 and truncates toward zero, e.g. 0.456f gives 45 and "45%", and 1.0f
		// gives "100%".
		int bifenbi = (int)(jingdu*100);
		StringBuilder strglod = new StringBuilder(Integer.toString(bifenbi)).append("%");
		return strglod.toString();
	}
}
