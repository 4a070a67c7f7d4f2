/*
 * Read-only profile screen for a friend, filled from the FriendsInfo passed as the "friendinfo"
 * Serializable extra. It uses the same view ids as the user's own profile screen, but only the
 * back row reacts; the avatar and the other rows have empty cases. Without the extra the views
 * keep their layout defaults.
 */
package com.dalvatra.meiliwenhua.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.entity.FriendsInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.DialogTools;

/***
 * 好友资料界面
 * 
 * 
 */
public class HaoYouZiLiaoActivity extends Activity implements View.OnClickListener {
	private TextView tvaddress,tvname,tvlv,tvTime,tvxuexiao,tvdianhuaInfo,tvqqinfo ;
	private RelativeLayout jbxx,xxxx,lxfs,back;
	private DialogTools dialogTools;
	private ImageView touxinag;
	private FinalBitmap finalBitmap;
	private FinalDb finalDb;
	private FinalHttp finalHttp;
	/**
	 * Set only when the launching intent carries the extra; otherwise it stays null.
	 */
	private FriendsInfo friendsInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.haoyouziliao_activity);
		findView();
		initView();
	}
	private void findView() {
		jbxx = (RelativeLayout) findViewById(R.id.jbxx);
		xxxx = (RelativeLayout) findViewById(R.id.xxxx);
		lxfs = (RelativeLayout) findViewById(R.id.lxfs);
		back = (RelativeLayout) findViewById(R.id.back);
		tvname = (TextView) findViewById(R.id.tvname);
		tvlv = (TextView) findViewById(R.id.tvlv);
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvaddress = (TextView) findViewById(R.id.tvaddress);
		tvxuexiao = (TextView) findViewById(R.id.tvxuexiao);
		tvdianhuaInfo = (TextView) findViewById(R.id.tvdianhuaInfo);
		tvqqinfo = (TextView) findViewById(R.id.tvqqinfo);
		touxinag = (ImageView) findViewById(R.id.touxinag);
	}
	private void initView() {
		finalBitmap = AppApplication.instance.getFinalBitmap();
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		dialogTools = new DialogTools(this);
		back.setOnClickListener(this);
		jbxx.setOnClickListener(this);
		xxxx.setOnClickListener(this);
		lxfs.setOnClickListener(this);
		touxinag.setOnClickListener(this);
		setTextView();
	}
	/***
	 * 显示数据
	 */
	private void setTextView() {
		// Reads the extra from the launching intent; the level shows rank_name as sent rather than
		// a level computed from points.
		Intent intent = getIntent();
		if (intent.getSerializableExtra("friendinfo")!=null) {
			friendsInfo = (FriendsInfo) intent.getSerializableExtra("friendinfo");
			tvname.setText(friendsInfo.getNickname());
			tvlv.setText(friendsInfo.getRank_name());
			tvTime.setText(friendsInfo.getBirthday());
			tvaddress.setText(friendsInfo.getHomeadder());
			tvdianhuaInfo.setText(friendsInfo.getMobile_phone());
			tvqqinfo.setText(friendsInfo.getQq());
			tvxuexiao.setText(friendsInfo.getSeniormiddle());
			// The avatar URL is the site root plus the server-relative imgurl.
			String picUrl = "http://www.demo-site.example/"+friendsInfo.getImgurl();
			finalBitmap.display(touxinag, picUrl);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.touxinag:
			
			break;
		case R.id.jbxx:
			
			break;
		case R.id.xxxx:
			
			break;
		case R.id.lxfs:
			
			break;
		}
	}
	

}
