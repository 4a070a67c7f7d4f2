/*
 * Shows the essay contest rules: the HTML string from the "rule" extra is read once in onCreate
 * and rendered into a WebView on every onResume, and the top back arrow finishes the screen.
 */
package com.dalvatra.meiliwenhua.wode;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;

/**
 * 
 规则白皮书
 * 
 */
public class WodeZhengwenRuleActivity extends BaseFragmentActivity {
	String ruleContent;
	private WebView wvRule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wode_zhengwen_rule);
		
		ruleContent=getIntent().getStringExtra("rule");
		
		initView();

	}

	private void initView() {

		((TextView) findViewById(R.id.tvTopTitle))
				.setText("征文详细规则");
		wvRule=(WebView) findViewById(R.id.wvRule);
		
		// 返回按钮
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		
		

	}

	@Override
	public void onResume() {
		super.onResume();
		RefreshData();

	}

	private void RefreshData() {
		
		// Runs from onResume, so the page is rebuilt from the same string each time the screen
		// comes back to the front.
		wvRule.loadDataWithBaseURL("", ruleContent, "text/html", "utf8","");
		
		
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		default:
			break;

		}
	}

}
