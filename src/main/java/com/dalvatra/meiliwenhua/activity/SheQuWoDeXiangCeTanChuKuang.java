/*
 * Shows a full-width popup with three buttons and no dimming behind it. Two buttons open
 * WDZPShangChuanTuPian and close the popup, and the third closes it after setting
 * SheQuHomeActivity.shepupage to 2, so that screen's onResume replays the album tab.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;

import com.dalvatra.meiliwenhua.R;

public class SheQuWoDeXiangCeTanChuKuang extends BaseActivity {
	private Button paizhaoshangchuan, xiangceshangchuan, tuichu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shequ_paizhao_tanchukuang);
		// The popup spans the full screen width, and its height wraps its content.
		this.getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// A dim amount of 0 keeps the screen behind the popup undarkened.
		getWindow().getAttributes().dimAmount = 0f;
		findViews();
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.paizhaoshangchuan:
			// Both upload buttons start the same activity with no extras, so that screen cannot
			// tell from the intent which button was pressed.
			Intent mIntent = new Intent(SheQuWoDeXiangCeTanChuKuang.this,
					WDZPShangChuanTuPian.class);
			startActivity(mIntent);
			finish();
			break;
		case R.id.xiangceshangchuan:
			Intent pIntent = new Intent(SheQuWoDeXiangCeTanChuKuang.this,
					WDZPShangChuanTuPian.class);
			startActivity(pIntent);
			finish();
			break;
		case R.id.tuichu:
			// Picks the album tab for when the community home resumes after this popup closes.
			SheQuHomeActivity.shepupage=2;
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void findViews() {
		paizhaoshangchuan = (Button) findViewById(R.id.paizhaoshangchuan);
		xiangceshangchuan = (Button) findViewById(R.id.xiangceshangchuan);
		tuichu = (Button) findViewById(R.id.tuichu);
		paizhaoshangchuan.setOnClickListener(this);
		xiangceshangchuan.setOnClickListener(this);
		tuichu.setOnClickListener(this);
	}

	@Override
	protected void initViews() {

	}
}
