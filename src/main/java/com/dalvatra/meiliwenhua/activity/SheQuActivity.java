/*
 * Community screen that inflates its layout, looks up the back button and the list, and closes
 * when back is tapped.
 */
package com.dalvatra.meiliwenhua.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.wangli.FinalBitmap;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.adapter.SheQuAdapter;
import com.dalvatra.meiliwenhua.util.AppApplication;

/**
 * 社区
 */
public class SheQuActivity extends BaseActivity {
	
	private ListView shequlist;
	private ImageView back;
	private SheQuAdapter sheQuAdapter;
	private FinalBitmap finalBitmap;
	
	/**
	 * findViews must run before initViews, which sets a listener on the back view that findViews
	 * looks up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shequ_activity);
		findViews();
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				finish();
				break;
			default:
				break;
		}
	}

	@Override
	protected void findViews() {
		back=(ImageView) findViewById(R.id.back);
		shequlist=(ListView) findViewById(R.id.shequlist);
	}

	@Override
	protected void initViews() {
		// finalBitmap comes from the shared AppApplication instance.
		finalBitmap = AppApplication.instance.getFinalBitmap();
		back.setOnClickListener(this);

	}
	
}
