package com.dalvatra.meiliwenhua.imagechoose;

import android.app.Application;

import com.wangli.FinalBitmap;
import com.wangli.FinalDb;

/**
 * onCreate assigns none of these fields, so they stay null.
 */
public class AppApplication extends Application {
	public static AppApplication instance;
	public FinalBitmap finalBitmap;
	public FinalDb finalDb;

	public static final String TAG = "sapp";

	public void onCreate() {
		super.onCreate();
	}
}
