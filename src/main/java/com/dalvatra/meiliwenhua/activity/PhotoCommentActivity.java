/*
 * Shows one photo received in the intent extra "photoinfo": the image, the author's avatar, name
 * and time, the like count and the comment list, and lets the user comment, like or unlike, and
 * share. initViews gets the shared HTTP and bitmap clients and the first stored UserInfo, then
 * setViews fills the views and binds commentInfos to the list adapter. A comment is typed in a
 * PingLunKuangActivity dialog and posted from here; dynamicnhandler then puts a local copy at the
 * top of the list. A like request sends type 1 or 0 depending on isZan, and zanHandler updates the
 * count and flips isZan.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalBitmap;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.adapter.InfoImageAdapter;
import com.dalvatra.meiliwenhua.adapter.SheQuAdapter;
import com.dalvatra.meiliwenhua.adapter.XiangqingPingLunListAdapter;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.DynamicCommentInfo;
import com.dalvatra.meiliwenhua.entity.PhotoInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.DynamicUtils;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.StringUtil;
import com.dalvatra.meiliwenhua.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * 照片评论页
 */
public class PhotoCommentActivity extends BaseActivity {
	private ImageView imageView, head_image, back, ding, fenxiang;
	private LinearLayout dinglayou, xinxi;
	private FinalHttp finalHttp;
	private FinalBitmap finalBitmap;

	private InfoImageAdapter infoImageAdapter;
	private SheQuAdapter sheQuAdapter;
	private TextView name, fabutime, zanrenshu, pingluntiaoshu, dingnum,
			xinxinum;
	private XiangqingPingLunListAdapter xiangqingPingLunListAdapter;
	private NoScrollListView pinglunlist;
	private PhotoInfo photoInfo;
	private DynamicUtils dynamicUtils;
	/**
	 * True when the photo is shown as liked. setViews sets it from zannum, and zanHandler flips it
	 * after each successful request, so it decides the next request's type.
	 */
	private boolean isZan;
	/**
	 * First UserInfo row in the local database; its login name and id go with every comment and
	 * like request.
	 */
	private UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photocomment_activity);
		findViews();
		initViews();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.xinxi:
			// A new dialog is made on each tap; kuangActivity keeps the latest one so
			// dynamicnhandler can close it.
			kuangActivity = new PingLunKuangActivity(PhotoCommentActivity.this,
					photoInfo.getPicid(), "1", R.style.Dialog_Full);
			kuangActivity.show();
			// This must follow show(): fasong is found in the dialog's onCreate, which runs on the
			// first show. It replaces the dialog's own send listener, so pressing send runs the
			// code below instead.
			kuangActivity.setListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With no network, the press does nothing and shows no message.
					if (NetworkUtil.isNetworkConnected(PhotoCommentActivity.this)) {
						// dynamicnhandler dismisses this loading dialog on every outcome.
						LoadingDialog.newInstance().show(PhotoCommentActivity.this, "");
						System.out.println("http://www.app-backend.example/profile/api/add_ecs_home_comment.php"
								+ "?id="
								+ photoInfo.getPicid() + "&idtype="
								+ "picid" + "&icon=" + "ecs_home_pic"
								+ "&message="
								+ PingLunKuangActivity.pinglun_content.getText().toString()
								+ "&username=" + photoInfo.getUsername()
								+ "&user_id=" + photoInfo.getUser_id());
						HashMap<String, String> maps = new HashMap<String, String>();
						maps.put("id", photoInfo.getPicid());
						maps.put("idtype", "picid");
						maps.put("icon", "ecs_home_pic");
						// The text sent passes through replaceFace, but the local copy added on
						// success keeps the raw text.
						maps.put("message", dynamicUtils
								.replaceFace(PingLunKuangActivity.pinglun_content.getText()
										.toString()));
						maps.put("username", userInfo.getLoginName());
						maps.put("user_id", userInfo.getUserId());
						finalHttp.postMap("http://www.app-backend.example/profile/api/add_ecs_home_comment.php",
								maps, dynamicnhandler);
					}
				}
			});
			break;
		case R.id.dinglayou:
			// Sends 0 when the photo is already shown as liked (unlike) and 1 otherwise (like).
			int type = 0;
			if (isZan) {
				type = 0;
			} else {
				type = 1;
			}
			if (NetworkUtil.isNetworkConnected(PhotoCommentActivity.this)) {
				System.out.println("http://www.app-backend.example/profile/api/add_ecs_home_zan.php" + "?infoid="
						+ photoInfo.getPicid() + "&field=picid"
						+ "&icon=ecs_home_pic" + "&type=" + type + "&username="
						+ photoInfo.getUsername() + "&user_id="
						+ photoInfo.getUser_id());
				// The reply goes to zanHandler, which changes the count only when the reply has
				// result "success".
				finalHttp
						.getMap("http://www.app-backend.example/profile/api/add_ecs_home_zan.php" + "?infoid="
								+ photoInfo.getPicid() + "&field=picid"
								+ "&icon=ecs_home_pic" + "&type=" + type
								+ "&username=" + userInfo.getLoginName()
								+ "&user_id=" + userInfo.getUserId(),
								zanHandler);
			}
			break;
		case R.id.fenxiang:
			intent = new Intent(PhotoCommentActivity.this, FenXiangActivity.class);
			// Share passes the whole photo under the key "photoInfo" together with catid 3.
			intent.putExtra("photoInfo", photoInfo).putExtra("catid", 3);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void findViews() {
		back = (ImageView) findViewById(R.id.back);
		head_image = (ImageView) findViewById(R.id.head_image);

		imageView = (ImageView) findViewById(R.id.imageView);

		ding = (ImageView) findViewById(R.id.ding);
		dinglayou = (LinearLayout) findViewById(R.id.dinglayou);
		xinxi = (LinearLayout) findViewById(R.id.xinxi);
		fenxiang = (ImageView) findViewById(R.id.fenxiang);

		name = (TextView) findViewById(R.id.name);
		fabutime = (TextView) findViewById(R.id.fabutime);

		zanrenshu = (TextView) findViewById(R.id.zanrenshu);
		pingluntiaoshu = (TextView) findViewById(R.id.pingluntiaoshu);
		dingnum = (TextView) findViewById(R.id.dingnum);
		xinxinum = (TextView) findViewById(R.id.xinxinum);

		pinglunlist = (NoScrollListView) findViewById(R.id.pinglunlist);

	}

	@Override
	protected void initViews() {
		finalHttp = AppApplication.instance.getFinalHttp();
		finalBitmap = AppApplication.instance.getFinalBitmap();
		dynamicUtils = new DynamicUtils(PhotoCommentActivity.this);
		// get(0) needs at least one stored UserInfo row; an empty table throws here.
		userInfo = AppApplication.instance.getFinalDb().findAll(UserInfo.class).get(0);
		Intent intent = getIntent();

		// Without this extra, photoInfo stays null and the views keep their layout content.
		if (intent.getSerializableExtra("photoinfo") != null) {
			photoInfo = (PhotoInfo) intent.getSerializableExtra("photoinfo");
			setViews();
		}
		back.setOnClickListener(this);
		dinglayou.setOnClickListener(this);
		xinxi.setOnClickListener(this);
		fenxiang.setOnClickListener(this);
	}

	private PingLunKuangActivity kuangActivity;
	/**
	 * setViews replaces this list with the photo's own comment list, so adding to it also adds to
	 * photoInfo's list.
	 */
	private ArrayList<DynamicCommentInfo> commentInfos = new ArrayList<DynamicCommentInfo>();
	/**
	 * what 0 means a reply arrived, and any other value shows a timeout toast. On success a local
	 * comment is built with the dateline in whole seconds, e.g. 1500999 ms becomes "1500", and it
	 * is put at index 0 so it shows first.
	 */
	private Handler dynamicnhandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				System.out.println(msg);
				if (msg.obj != null) {
					if ("success".equals(((HashMap<String, String>) msg.obj)
							.get("result"))) {
						Toast.makeText(PhotoCommentActivity.this, "评论成功", 1000).show();
						DynamicCommentInfo dynamicCommentInfo = new DynamicCommentInfo();
						dynamicCommentInfo.setNickname(userInfo.getName());
						dynamicCommentInfo.setDateline(new Date().getTime() / 1000
								+ "");
						dynamicCommentInfo
						.setMessage(PingLunKuangActivity.pinglun_content
										.getText().toString());
						commentInfos.add(0, dynamicCommentInfo);
						xiangqingPingLunListAdapter.notifyDataSetChanged();
						// Both counters come from the list size after the insert, e.g. 4 comments
						// become "5条评论" and "5".
						pingluntiaoshu.setText(commentInfos.size() + "条评论");
						xinxinum.setText(commentInfos.size() + "");
						// The dialog closes only on success, so after a failure the typed text
						// stays.
						kuangActivity.dismiss();
					} else {
						Toast.makeText(PhotoCommentActivity.this, "评论失败", 1000).show();
					}
				}
			} else {
				Toast.makeText(PhotoCommentActivity.this, "链接超时", 1000).show();
				LoadingDialog.newInstance().dismiss();
			}
		}
	};
	/**
	 * Only a reply with what 0 and result "success" changes anything; failures and timeouts leave
	 * the count and isZan as they were.
	 */
	private Handler zanHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				System.out.println(msg);
				if (msg.obj != null) {
					if ("success".equals(((HashMap<String, String>) msg.obj)
							.get("result"))) {
						if (isZan) {
							// For an unlike, an empty or "0" count shows 0 instead of going
							// negative; otherwise it shows count minus one, e.g. "3" shows 2.
							if(photoInfo.getZannum().equals("")||photoInfo.getZannum().equals("0")){
								dingnum.setText("0");
								zanrenshu.setText("0人赞过");
							}else{
								dingnum.setText(Integer
										.parseInt(photoInfo.getZannum()) - 1
										+ "");
								zanrenshu.setText(Integer.parseInt(photoInfo
										.getZannum()) - 1 + "人赞过");
							}
							ding.setBackgroundResource(R.drawable.ding);
							isZan = false;
						} else {
							// For a like, an empty count counts as 0, so "" becomes 1 and "4"
							// becomes 5.
							dingnum.setText(("".equals(photoInfo.getZannum()) ? 0 : Integer.parseInt(photoInfo
									.getZannum())) + 1 + "");
							zanrenshu.setText(dingnum.getText() + "人赞过");
							ding.setBackgroundResource(R.drawable.ding_click);
							isZan = true;
						}
						// Storing the shown count back means the next toggle starts from the
						// updated number.
						photoInfo.setZannum(dingnum.getText() + "");

					}
				}
			}
		}
	};

	/**
	 * Needs photoInfo. The image and avatar paths are joined to the server base before loading,
	 * and the time is shown through StringUtil.formatTime.
	 */
	private void setViews() {
		name.setText(photoInfo.getNickname());
		fabutime.setText(photoInfo.getDateline());
		finalBitmap.display(imageView,
				"http://www.app-backend.example/profile/" + photoInfo.getFilepath());
		finalBitmap.display(head_image, "http://www.app-backend.example/profile/" + photoInfo.getImgurl());
		name.setText(photoInfo.getNickname());
		fabutime.setText(StringUtil.formatTime(photoInfo.getDateline()));
		// Any count other than empty or "0" marks the photo as liked, so the first tap then sends
		// an unlike.
		if(photoInfo.getZannum().equals("")||photoInfo.getZannum().equals("0")){
			zanrenshu.setText("0人赞过");
			dingnum.setText("0");
			isZan = false;
		}else{
			zanrenshu.setText(photoInfo.getZannum()
					+ "人赞过");
			dingnum.setText(photoInfo.getZannum());
			isZan = true;
		}
		
		pingluntiaoshu.setText(photoInfo.getPinglun().size() + "条评论");
		xinxinum.setText(photoInfo.getPinglun().size() + "");
		commentInfos = photoInfo.getPinglun();
		// The adapter uses the same list object that dynamicnhandler adds to, so
		// notifyDataSetChanged is enough to show a new comment.
		xiangqingPingLunListAdapter = new XiangqingPingLunListAdapter(
				PhotoCommentActivity.this, commentInfos, finalBitmap);
		pinglunlist.setAdapter(xiangqingPingLunListAdapter);
	}

}
