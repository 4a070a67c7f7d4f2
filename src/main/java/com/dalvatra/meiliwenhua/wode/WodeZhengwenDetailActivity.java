/*
 * Shows a detail screen whose description text from the layout is re-rendered as HTML behind a
 * colored label. Taps on the rule and sign-up views open WodeZhengwenRuleActivity and
 * FukuanActivity; the back icon finishes the activity.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;

/**
 * 正文详情
 * 
 */
public class WodeZhengwenDetailActivity extends BaseFragmentActivity {
	private TextView tvTitle, tvDescription, tvTime;
	private ImageView ivImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_zhengwen_detail);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tvTopTitle)).setText("正文详情");
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvDescription = (TextView) findViewById(R.id.tvDescription);
		tvTime = (TextView) findViewById(R.id.tvTime);
		// The activity itself is the click listener; onClick routes by view id.
		findViewById(R.id.tvRule).setOnClickListener(this);
		findViewById(R.id.tvBaoming).setOnClickListener(this);
		findViewById(R.id.ivTopBack).setOnClickListener(this);

		// Takes whatever text the layout put in tvDescription and wraps it in two font spans,
		// prefix first, so Html.fromHtml renders both in one TextView.
		String decription = tvDescription.getText().toString();
		String html = "<body><font color=\"#ffeeeeee\">药稿详情介绍：</font><font color=\"black\">"
				+ decription + "</font></body>";
		tvDescription.setText(Html.fromHtml(html));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tvRule:
			Intent it__ = new Intent(this, WodeZhengwenRuleActivity.class);
			startActivity(it__);
			break;
		case R.id.tvBaoming:
			Intent it = new Intent(this, FukuanActivity.class);
			startActivity(it);
			break;
		default:
			break;
		}
	}
}
