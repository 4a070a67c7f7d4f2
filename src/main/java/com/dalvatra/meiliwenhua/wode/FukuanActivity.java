// Stand-in for the billing service's payment screen (the contest entry fee).
// Nothing is paid: every payment answers unpaid, and the entry stays unpaid.
package com.dalvatra.meiliwenhua.wode;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;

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
