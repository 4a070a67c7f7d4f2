/*
 * Collects the text of a comment, with a clear button, a submit button and a back arrow.
 * Submitting trimmed, non-empty text finishes the screen with that text; back finishes with
 * RESULT_CANCELED and no data.
 */
package com.dalvatra.meiliwenhua.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.Utils;

/**
 * 评论/回复输入：返回 RESULT_OK 和 RESULT_TEXT，发送由调用的画面完成
 */
public class ReplyActivity extends BaseActivity {

	EditText etValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply);

		((TextView) findViewById(R.id.tvTopTitle)).setText("发表评论");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.tvSubmit).setOnClickListener(this);
		findViewById(R.id.tvClear).setOnClickListener(this);
		etValue = (EditText) findViewById(R.id.etValue);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.tvClear:
			etValue.setText("");
			break;
		case R.id.tvSubmit:
			// The text is trimmed first, so input of only spaces counts as empty and the screen
			// stays open with a prompt.
			String content = etValue.getText().toString().trim();
			if (Utils.isEmpty(content)) {
				shortToast("请输入内容");
				return;
			}
			// The keyboard is closed before finishing so it is not left over the calling screen.
			Utils.hideKeyboard(mContext, etValue);
			Intent data = new Intent();
			data.putExtra("RESULT_TEXT", content);
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}
}
