/*
 * Displays an HTML string from the "content" extra in a WebView under the title from the "title"
 * extra; the back button closes the screen.
 */
package com.dalvatra.meiliwenhua.wode;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.Utils;

public class WebFromStringActivity extends BaseActivity {
	String content;
	String title;
	private WebView wvRule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_zhengwen_rule);

		content = this.getIntent().getStringExtra("content");
		title = this.getIntent().getStringExtra("title");
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText(title);
		wvRule = (WebView) findViewById(R.id.wvRule);
		findViewById(R.id.ivTopBack).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so the page is redrawn each time the screen returns; empty
		// content leaves the WebView blank.
		if (!Utils.isEmpty(content))
			RefreshData();
	}

	private void RefreshData() {
	
		if (!Utils.isEmpty(content)) {
			// Renders the string itself as text/html in utf8 rather than fetching a URL.
			wvRule.loadDataWithBaseURL("", content, "text/html", "utf8", "");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		}
	}
}
