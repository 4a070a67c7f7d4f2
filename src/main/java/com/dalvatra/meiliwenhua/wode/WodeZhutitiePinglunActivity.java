/*
 * Shows a comment input screen. Its right-hand top button only checks that the trimmed text is
 * non-empty, then shows a success toast and closes; the text is sent nowhere and no request is
 * made.
 */
package com.dalvatra.meiliwenhua.wode;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.Utils;

/**
 * 主题帖评论：写一条评论（主题帖为演示页，没有后台）
 */
public class WodeZhutitiePinglunActivity extends BaseFragmentActivity {

	EditText etContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_zhutitie_pinglun);
		((TextView) findViewById(R.id.tvTopTitle)).setText("评论");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.tvTopRight).setOnClickListener(this);
		etContent = (EditText) findViewById(R.id.etContent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tvTopRight:
			// Trimming makes an entry of only spaces count as empty, so it only brings up the
			// prompt toast.
			if (Utils.isEmpty(etContent.getText().toString().trim())) {
				shortToast("请输入评论内容");
			} else {
				shortToast("评论成功");
				finish();
			}
			break;
		}
	}
}
