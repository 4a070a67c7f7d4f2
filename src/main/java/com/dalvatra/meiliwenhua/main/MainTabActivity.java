package com.dalvatra.meiliwenhua.main;

import android.os.Bundle;

import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;

/**
 * The family-B main window: while it runs, MyGlobal.mainActivity points at it, which tells the
 * push and share-link screens that the app is already open.
 */
public class MainTabActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myglobal.mainActivity = this;
	}

	@Override
	protected void onDestroy() {
		if (myglobal.mainActivity == this)
			myglobal.mainActivity = null;
		super.onDestroy();
	}
}
