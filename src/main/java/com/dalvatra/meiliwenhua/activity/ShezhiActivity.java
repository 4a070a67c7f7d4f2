/*
 * A settings menu. init binds four rows and the back button to this activity's click listener, and
 * onClick opens the picture-quality, change-password, update-check or about screen, or finishes on
 * back.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalvatra.meiliwenhua.R;

/**
 * 设置活动
 */
public class ShezhiActivity extends SubActivity implements View.OnClickListener{
	/** 
	 * 修改密码 
	 */
	private RelativeLayout xgmm;
	/** 
	 * 清晰影视设置 
	 */
	private RelativeLayout qxysz;

	/** 
	 * 检查更新 
	 */
	private RelativeLayout jcgx;
	/** 
	 * 关于我们 
	 */
	private RelativeLayout gywm;
	
	private ImageView back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shezhi_activity);

		init();
	}
	
	/**
	 * Has to run after setContentView, since it looks up views in that layout.
	 */
	void init(){
		qxysz = (RelativeLayout)findViewById(R.id.qxysz);
		xgmm = (RelativeLayout)findViewById(R.id.xgmm);
		jcgx = (RelativeLayout)findViewById(R.id.jcgx);
		gywm = (RelativeLayout)findViewById(R.id.gywm);
		back = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(this);
		qxysz.setOnClickListener(this);
		xgmm.setOnClickListener(this);
		jcgx.setOnClickListener(this);
		gywm.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		// Each row just starts its screen with no extras. Ids not listed fall to default and are
		// ignored.
		switch(v.getId()){
			case R.id.qxysz://点击 清晰影视设置 进入 
				Intent intentToQxytx = new Intent(this,QxytxActivity.class);
				startActivity(intentToQxytx);
				break;
			case R.id.xgmm://点击 修改密码 进入  修改密码界面
				Intent intent = new Intent(this,ChangePwdActivity.class);
				startActivity(intent);
				break;
			case R.id.jcgx://点击 检查更新 进入 更新界面
				startActivity(new Intent(this, GengxinjiancheActivity.class));
				break;
			case R.id.gywm://点击 关于我们 进入 关于我们的界面
				startActivity(new Intent(this, GuanyuwomenActivity.class));
				break;
			case R.id.back:
				finish();
				break;
			default:
				break;	
		}
	}
}
