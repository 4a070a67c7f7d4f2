// Stand-in for the zxing barcode scanner screen (com.zxing.activity.CaptureActivity): the user types
// the code instead of scanning it. Returns RESULT_OK with the code in the extra "result".
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class CaptureActivity extends Activity {

	private EditText codeEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		TextView hint = new TextView(this);
		hint.setText("请输入二维码内容");
		root.addView(hint);

		codeEdit = new EditText(this);
		codeEdit.setSingleLine(true);
		root.addView(codeEdit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		Button ok = new Button(this);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = codeEdit.getText().toString().trim();
				// A blank entry only shows a toast and keeps the screen open. Leaving with Back
				// ends with RESULT_CANCELED and no "result" extra, which is the Activity default.
				if (code.length() == 0) {
					Toast.makeText(CaptureActivity.this, "请输入二维码内容", Toast.LENGTH_SHORT).show();
					return;
				}
				Intent data = new Intent();
				data.putExtra("result", code);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		root.addView(ok);

		setContentView(root);
	}
}
