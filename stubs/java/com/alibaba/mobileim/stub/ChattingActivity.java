// Stand-in for the OpenIM SDK's chat screen: shows the partner id and says that chat is not
// available here. Its views are built in code.
package com.alibaba.mobileim.stub;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ChattingActivity extends Activity {

	public static final String EXTRA_USER_ID = "userId";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		TextView title = new TextView(this);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setText(getIntent().getStringExtra(EXTRA_USER_ID));
		root.addView(title);

		TextView message = new TextView(this);
		message.setGravity(Gravity.CENTER_HORIZONTAL);
		message.setPadding(0, pad, 0, 0);
		message.setText("聊天功能在此不可用");
		root.addView(message);

		setContentView(root);
	}
}
