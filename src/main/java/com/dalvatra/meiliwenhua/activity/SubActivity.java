package com.dalvatra.meiliwenhua.activity;

// Base of the simple family-A screens: findViews/initViews/onClick are optional hooks.
import android.app.Activity;
import android.view.View;

public class SubActivity extends Activity implements View.OnClickListener {

	protected void findViews() {
	}

	protected void initViews() {
	}

	@Override
	public void onClick(View v) {
	}
}
