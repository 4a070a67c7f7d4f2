package com.dalvatra.meiliwenhua.activity;

// Base screen of family A: subclasses set their layout, then call findViews() and initViews() themselves.
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

	public static int SCREEN_W;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SCREEN_W = getResources().getDisplayMetrics().widthPixels;
	}

	protected abstract void findViews();

	protected abstract void initViews();
}
