/*
 * Shows a friend's profile from the FriendsInfo passed in the "friendsinfo" intent extra, then
 * asks the server for that friend's album count and shows it. onCreate runs findViews before
 * initViews, and initViews reads the extra before setViews fills the views. Tapping the album row
 * opens HaoYouXiangCeActivity with the same FriendsInfo. Back resets static page fields on two
 * other activities before finishing.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.util.HashMap;

/**
 * 好友主页
 */
public class HaoyouzhuyeActivity extends BaseActivity {
	private ImageView back;
	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private FriendsInfo friendsInfo;
	private FinalBitmap finalBitmap;
	private ImageView touxinag;
	private RelativeLayout rlwdxc;
	private RelativeLayout rljbxx;
	private RelativeLayout rlhyqq;
	private TextView tvname;
	private TextView tvlv;
	private TextView tvTime;
	private TextView tvaddress;
	private TextView xiangceNum;
	private TextView friendsNum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.haoyouzhongxin_activity);

		findViews();
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Before closing, the static page fields on SheQuHomeActivity and MainFragmentActivity
			// are set back to 1.
			SheQuHomeActivity.shepupage = 1;
			MainFragmentActivity.page = 1;
			HaoyouzhuyeActivity.this.finish();
			break;
		case R.id.wdxc:
			Intent intent = new Intent(HaoyouzhuyeActivity.this, HaoYouXiangCeActivity.class);
			// The same object is passed on under the same key that getData reads here.
			intent.putExtra("friendsinfo", friendsInfo);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void findViews() {
		back = (ImageView) findViewById(R.id.back);
		touxinag = (ImageView) findViewById(R.id.touxinag);
		rlwdxc = (RelativeLayout) findViewById(R.id.wdxc);
		tvname = (TextView) findViewById(R.id.tvname);
		tvlv = (TextView) findViewById(R.id.tvlv);
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvaddress = (TextView) findViewById(R.id.tvaddress);
		xiangceNum = (TextView) findViewById(R.id.xiangceNum);
	}

	@Override
	protected void initViews() {
		finalBitmap = AppApplication.instance.getFinalBitmap();
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		rlwdxc.setOnClickListener(this);
		back.setOnClickListener(this);
		// Must run before setViews, which reads friendsInfo; without the extra friendsInfo stays
		// null and nothing is shown or requested.
		getData();
		setViews();
	}

	private void getData() {
		Intent intent = getIntent();
		if (intent.getSerializableExtra("friendsinfo") != null) {
			friendsInfo = (FriendsInfo) intent.getSerializableExtra("friendsinfo");
		}
	}

	private void setViews() { 
		System.out.println(friendsInfo);
		if (friendsInfo != null) {
			finalBitmap.display(touxinag, "http://www.app-server.example/" + friendsInfo.getImgurl());	 
			tvname.setText(friendsInfo.getNickname());
			
			tvlv.setText(friendsInfo.getRank_name());/* 等级数 */
			tvTime.setText(friendsInfo.getBirthday());/* 出生时间 */
			tvaddress.setText(friendsInfo.getHomeadder());/* 所在地址 */// 发送http请求获取相册数
			// The album query uses fuser_id and fusername, not user_id, and is skipped with no
			// message when offline.
			if (NetworkUtil.isNetworkConnected(this))
				finalHttp.getMap("http://www.app-server.example/profile/api/get_ecs_home_album.php?user_id="+friendsInfo.getFuser_id()+"&username="+friendsInfo.getFusername(), xiangceHandler);			
		}
	}

	// 处理好友相册的数量
	private Handler xiangceHandler = new Handler() {
		// Replies with a nonzero what, or with a null obj, are dropped and the count label keeps
		// its layout text.
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				if (msg.obj != null) {
					HashMap<String,Object> h = (HashMap<String, Object>) msg.obj;
					// Only a "success" result updates the label; the "totalPage" value is shown as
					// the album count in brackets, so 5 gives "(5)" and an empty value gives
					// "(0)".
					if ("success".equals(h.get("result"))) {
						String num ="";
						if("".equals(h.get("totalPage"))){
							num = "0";
						}else {
							num = h.get("totalPage")+"";
						}
						xiangceNum.setText("("+num+")");
					}
				}
			}

		};
	};

}
