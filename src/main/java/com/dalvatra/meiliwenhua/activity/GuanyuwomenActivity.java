// 关于我们: static text about the app
package com.dalvatra.meiliwenhua.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalvatra.meiliwenhua.R;

/**
 * Only the back image is handled: tapping it finishes the screen. Clicks on any other id fall to
 * the default branch and do nothing.
 */
public class GuanyuwomenActivity extends SubActivity implements View.OnClickListener {
	private ImageView back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guanyuwomen_activity);
		back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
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
}
