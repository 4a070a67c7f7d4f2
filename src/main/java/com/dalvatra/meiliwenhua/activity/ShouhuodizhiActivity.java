/*
 * Shows the first stored receiver address from the local FinalDb ReceiverInfo table, filling the
 * region, address, consignee and phone text views. onCreate binds the views, then initViews gets
 * the database handle and does a first fill. onResume and onRestart repeat the same read, so an
 * address saved on the XindizhiActivity screen shows up on return. finalDb must be set in
 * initViews before onResume runs, and onCreate makes sure of that.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wangli.FinalDb;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.entity.ReceiverInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;

public class ShouhuodizhiActivity extends BaseActivity{
	private RelativeLayout xindizhi,back;
	private TextView quyu,address,name,telephone;
	private Intent intent;
	private FinalDb finalDb;
	private UserInfo userInfo=new UserInfo();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shouhuodizhi_activity);
		findViews();
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.xindizhi:
			intent=new Intent(this,XindizhiActivity.class);
			startActivity(intent);
			break;
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void findViews() {
		xindizhi=(RelativeLayout) findViewById(R.id.xindizhi);
		back=(RelativeLayout) findViewById(R.id.back);
		quyu=(TextView) findViewById(R.id.quyu);
		address=(TextView) findViewById(R.id.address);
		name=(TextView) findViewById(R.id.name);
		telephone=(TextView) findViewById(R.id.telephone);
	}

	@Override
	protected void initViews() {
		// Kept in a field because onResume and onRestart read it later.
		finalDb=AppApplication.instance.getFinalDb();
		// When the table is empty nothing is set, so the layout's default texts stay. Only the row
		// at index 0 is ever shown, even if several rows exist.
		if (finalDb.findAll(ReceiverInfo.class).size()>0) {
			ReceiverInfo receiverInfo=finalDb.findAll(ReceiverInfo.class).get(0);
			// Province and city are joined with one space, so "A" and "B" give "A B".
			quyu.setText(receiverInfo.getProvince()+" "+receiverInfo.getCity());
			address.setText(receiverInfo.getAddress());
			name.setText(receiverInfo.getConsignee());
			telephone.setText(receiverInfo.getMobile());
		}
		xindizhi.setOnClickListener(this);
		back.setOnClickListener(this);		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Same fill as initViews, run each time the screen comes back to the foreground.
		if (finalDb.findAll(ReceiverInfo.class).size()>0) {
			ReceiverInfo receiverInfo=finalDb.findAll(ReceiverInfo.class).get(0);
			quyu.setText(receiverInfo.getProvince()+" "+receiverInfo.getCity());
			address.setText(receiverInfo.getAddress());
			name.setText(receiverInfo.getConsignee());
			telephone.setText(receiverInfo.getMobile());			
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if (finalDb.findAll(ReceiverInfo.class).size()>0) {
			ReceiverInfo receiverInfo=finalDb.findAll(ReceiverInfo.class).get(0);
			quyu.setText(receiverInfo.getProvince()+" "+receiverInfo.getCity());
			address.setText(receiverInfo.getAddress());
			name.setText(receiverInfo.getConsignee());
			telephone.setText(receiverInfo.getMobile());			
		}
	}
}
