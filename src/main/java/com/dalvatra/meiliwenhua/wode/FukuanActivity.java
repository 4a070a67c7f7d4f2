package com.dalvatra.meiliwenhua.wode;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;

/**
 * 征文报名付款。真实付款走支付服务，它的替身只回答未支付，报名保持未付款。
 */
public class FukuanActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_fukuan);
		((TextView) findViewById(R.id.tvTopTitle)).setText("付款");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.tvPay).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tvPay:
			shortToast("支付未完成：支付服务暂不可用");
			break;
		}
	}
}
