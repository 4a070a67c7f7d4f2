/*
 * Sets up shared app services: onCreate publishes this object through the static instance, opens
 * the default preferences and builds the face conversion helper over the database. The database
 * and bitmap loader are created on first request and reused afterwards. A static activity list
 * lets exit finish every registered screen before killing the process.
 */
package com.dalvatra.meiliwenhua.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.faceutils.FaceConversionUtil;

import java.util.LinkedList;
import java.util.List;

import org.geometerplus.android.fbreader.FBReaderApplication;

/**
 * The base of the one running Application (MyApplication extends MyGlobal extends this); family A
 * reaches it through instance.
 */
public class AppApplication extends FBReaderApplication {
	public static AppApplication instance;
	/**
	 * Entries stay until removeActivity clears the list, and an activity added twice is kept
	 * twice.
	 */
	public static List<Activity> allActivity = new LinkedList<Activity>();
	public SharedPreferences mPreferences;
	public FinalBitmap finalBitmap;
	public FinalDb finalDb;
	public FaceConversionUtil faceConversionUtil;

	public static final String TAG = "sapp";

	public void onCreate() {
		super.onCreate();
		instance = this;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// getFinalDb creates the database on this first call.
		faceConversionUtil = new FaceConversionUtil(getFinalDb());
	}

	public FaceConversionUtil getFaceConversionUtil() {
		return faceConversionUtil;
	}

	public FinalHttp getFinalHttp() {
		return FinalHttp.getInstance();
	}

	public FinalDb getFinalDb() {
		if (finalDb == null) {
			finalDb = FinalDb.create(getApplicationContext(), "mlwh_db", true);
		}
		return finalDb;
	}

	/**
	 * The context matters only on the first call; later calls return the cached loader whatever
	 * context is passed.
	 */
	public FinalBitmap getFinalBitmap(Context context) {
		if (finalBitmap == null) {
			finalBitmap = FinalBitmap.create(context);
		}
		return finalBitmap;
	}

	public FinalBitmap getFinalBitmap() {
		return getFinalBitmap(this);
	}

	public void save(String key, String value) {
		// commit writes synchronously, blocking the caller until the value is stored.
		mPreferences.edit().putString(key, value).commit();
	}

	public void save(String key, boolean value) {
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public void addActivity(Activity activity) {
		allActivity.add(activity);
	}

	/** 关闭所有记录的Activity */
	public void removeActivity() {
		for (Activity activity : allActivity) {
			activity.finish();
		}
		// Cleared after the loop rather than inside it, since removing while iterating would
		// throw.
		allActivity.clear();
	}

	public void exit() {
		removeActivity();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
