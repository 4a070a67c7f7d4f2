/*
 * Shares either a feed entry or a photo to the user's home feed with an optional caption, and the
 * caption can include emoji picked from a popup. The "catid" extra selects the kind: 1 reads a
 * DynamicInfo from "dynamicinfo", and 3 reads a PhotoInfo from "photoInfo". Submitting builds an
 * add_ecs_home_feed GET request from that object and the stored user, and handler closes the
 * dialog and finishes on "success". initViews creates the helpers and then calls getdata, which
 * needs finalDb to be set already.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.DynamicInfo;
import com.dalvatra.meiliwenhua.entity.PhotoInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.faceutils.ChatEmoji;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.DynamicUtils;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.PopwindowTools;

import java.util.HashMap;

/**
 * 分享
 */
public class FenXiangActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private ImageView back;
	private ImageView biaoqing;
	private ImageView wancheng;

	private EditText fenxianginfo;
	private TextView fontNum;
	private PopwindowTools popwindowTools;
	private ChatEmoji emoji;
	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private UserInfo userInfo;
	private DynamicInfo dynamicInfo;
	private PhotoInfo photoInfo;

	/**
	 * Read from the "catid" extra, with 0 when absent; only 1 and 3 pick a request shape in
	 * onClick.
	 */
	private int catid;
	private DynamicUtils dynamicUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fenxiang);
		findViews();
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.biaoqing:
			popwindowTools.showAtLocation(biaoqing);
			break;
		case R.id.back:
			finish();
			break;
		case R.id.wancheng:
			if (NetworkUtil.isNetworkConnected(this)) {
				LoadingDialog.newInstance().show(this, "");
				// For catid 1 the icon, idtype, id and catid are copied from the shared entry, and
				// fuser_id/fusername name its original author.
				if (catid == 1) {
					System.out
							.println("http://www.app-host.example/profile/"
									+ "api/add_ecs_home_feed.php?"
									+ "icon="
									+ dynamicInfo.getYicon()
									+ "&"
									+ "idtype="
									+ dynamicInfo.getYidtype()
									+ "&"
									+ "id="
									+ dynamicInfo.getYid()
									+ "&"
									+ "user_id="
									+ userInfo.getUserId()
									+ "&"
									+ "catid="
									+ dynamicInfo.getCatid()
									+ "&"
									+ "username="
									+ userInfo.getName()
									+ "&"
									+ "depict="
									+ dynamicUtils.replaceFace(fenxianginfo
											.getText().toString())
									+ "&"
									+ "fuser_id="
									+ dynamicInfo.getUser_id()
									+ "&"
									+ "fusername=" + dynamicInfo.getUser_name());
					// Username, caption and original author name are URI-encoded; the caption is
					// first passed through DynamicUtils.replaceFace before encoding.
					finalHttp
							.getMap(
									"http://www.app-host.example/profile/"
											+ "api/add_ecs_home_feed.php?"
											+ "icon="
											+ dynamicInfo.getYicon()
											+ "&"
											+ "idtype="
											+ dynamicInfo.getYidtype()
											+ "&"
											+ "id="
											+ dynamicInfo.getYid()
											+ "&"
											+ "user_id="
											+ userInfo.getUserId()
											+ "&"
											+ "catid="
											+ dynamicInfo.getCatid()
											+ "&"
											+ "username="
											+ Uri.encode(userInfo.getName())
											+ "&"
											+ "depict="
											+ Uri.encode(dynamicUtils
													.replaceFace(fenxianginfo
															.getText()
															.toString()))
											+ "&"
											+ "fuser_id="
											+ dynamicInfo.getUser_id()
											+ "&"
											+ "fusername="
											+ Uri.encode(dynamicInfo.getUser_name()),
									handler);
				} else if (catid == 3) {
					// For catid 3 the icon and idtype are fixed strings, the id is the photo's
					// picid, and catid is this activity's own value rather than one from the
					// object.
					System.out
							.println("http://www.app-host.example/profile/"
									+ "api/add_ecs_home_feed.php?"
									+ "icon="
									+ "ecs_home_pic"
									+ "&"
									+ "idtype="
									+ "picid"
									+ "&"
									+ "id="
									+ photoInfo.getPicid()
									+ "&"
									+ "user_id="
									+ userInfo.getUserId()
									+ "&"
									+ "catid="
									+ catid
									+ "&"
									+ "username="
									+ userInfo.getName()
									+ "&"
									+ "depict="
									+ dynamicUtils
											.replaceFace(fenxianginfo.getText()
													.toString()) + "&"
									+ "fuser_id=" + photoInfo.getUser_id()
									+ "&" + "fusername="
									+ photoInfo.getUser_name());

					// Same encoding rules as the catid 1 request; the reply goes to the same
					// handler.
					finalHttp
							.getMap(
									"http://www.app-host.example/profile/"
											+ "api/add_ecs_home_feed.php?"
											+ "icon="
											+ "ecs_home_pic"
											+ "&"
											+ "idtype="
											+ "picid"
											+ "&" + "id="
											+ photoInfo.getPicid() + "&"
											+ "user_id="
											+ userInfo.getUserId() + "&"
											+ "catid=" + catid + "&"
											+ "username=" + Uri.encode(userInfo.getName())
											+ "&" + "depict="
											+ Uri.encode(dynamicUtils.replaceFace(fenxianginfo.getText().toString())) + "&"
											+ "fuser_id="
											+ photoInfo.getUser_id() + "&"
											+ "fusername="
											+ Uri.encode(photoInfo.getUser_name()), handler);

				}
			}
			break;
		}
	}

	@Override
	protected void findViews() {
		back = (ImageView) findViewById(R.id.back);
		biaoqing = (ImageView) findViewById(R.id.biaoqing);
		fenxianginfo = (EditText) findViewById(R.id.fenxianginfo);
		fontNum = (TextView) findViewById(R.id.fontNum);
		wancheng = (ImageView) findViewById(R.id.wancheng);
	}

	@Override
	protected void initViews() {
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		dynamicUtils = new DynamicUtils(this);
		popwindowTools = new PopwindowTools(this);
		back.setOnClickListener(this);
		biaoqing.setOnClickListener(this);
		// The emoji popup reports item taps back to onItemClick on this activity.
		popwindowTools.setListener(this);
		wancheng.setOnClickListener(this);
		fenxianginfo.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Counts the whole text after each change against 500, e.g. 37 characters shows
				// "37/500"; there is no initial text here, so the counter stays as the layout sets
				// it until the first edit.
				fontNum.setText(fenxianginfo.getText().length() + "/" + 500);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Must come after finalDb is assigned above, since getdata reads the stored user from it.
		getdata();
	}

	private void getdata() {
		Intent intent = getIntent();
		catid = intent.getIntExtra("catid", 0);
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		// Only the extra that matches catid is read, so for catid 1 photoInfo stays null and for
		// catid 3 dynamicInfo stays null.
		if (catid == 1) {
			if (intent.getSerializableExtra("dynamicinfo") != null) {
				dynamicInfo = (DynamicInfo) intent
						.getSerializableExtra("dynamicinfo");
			}
		} else if (catid == 3) {
			System.out.println(catid);
			if (intent.getSerializableExtra("photoInfo") != null) {
				photoInfo = (PhotoInfo) intent.getSerializableExtra("photoInfo");
				System.out.println(photoInfo);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped position indexes the static PopwindowTools.emojis list. The emoji's character
		// is appended to the end of the text, not at the cursor, and setText fires the watcher so
		// the counter updates.
		emoji = PopwindowTools.emojis.get(position);
		fenxianginfo.setText(fenxianginfo.getText() + emoji.getCharacter());
		popwindowTools.dismiss();
	}

	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// The dialog is closed first; only what 0 with a map whose "result" equals "success"
			// shows success and finishes, while a null obj changes nothing else.
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				System.out.println(msg);
				if (msg.obj != null) {
					if ("success".equals(((HashMap<String, String>) msg.obj)
							.get("result"))) {
						Toast.makeText(FenXiangActivity.this, "分享成功", 1000)
								.show();
						finish();
					} else {
						Toast.makeText(FenXiangActivity.this, "分享失败", 1000)
								.show();
					}
				}

			} else {
				// Any non-zero what is reported to the user as a connection timeout.
				Toast.makeText(FenXiangActivity.this, "链接超时", 1000).show();
				LoadingDialog.newInstance().dismiss();
			}
		};
	};
}
