/*
 * Lets the user write a text review of an ordered goods item and submits it with an HTTP GET. The
 * goods come from the "goods" extra and the user from the first UserInfo row in FinalDb. The reply
 * comes back through handler, which closes the loading dialog and either finishes on "success" or
 * shows a failure toast.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.OrderGoodsInfoTemp1;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.util.HashMap;

/**
 * 评论
 * 
 *
 */
public class FabuActivity extends BaseActivity{
	
	private ImageView back;
	private ImageView wancheng;
	private ImageView biaoqing;
	private ImageView zhaoping;
	private TextView fontNum;//字数
	private TextView title;
	private EditText info;//评论内容
	
	private FinalHttp finalHttp;
	private FinalDb finalDb;
	private UserInfo userInfo;
	/**
	 * Set from the "goods" extra; its goods id is the target of the review.
	 */
	private OrderGoodsInfoTemp1 goodsInfo;//商品信息
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fabu);
		
		findViews();
		initViews();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.wancheng:
			// With no connection the tap does nothing; otherwise the dialog stays up until handler
			// runs.
			if (NetworkUtil.isNetworkConnected(this)) {
				LoadingDialog.newInstance().show(this, "");
				System.out.println("http://www.app-host.example/profile/api/add_ecs_comment.php?id="+goodsInfo.getGoods_id()+"&type=3"+"&user_id="+userInfo.getUserId()+"&email="+userInfo.getEmail()+"&message="+info.getText().toString()+"&username="+userInfo.getName());
				// Email, message and username go through Uri.encode so spaces or '&' in them
				// cannot split the query; type is fixed at 3.
				finalHttp.getMap("http://www.app-host.example/profile/api/add_ecs_comment.php?id="+goodsInfo.getGoods_id()+"&type=3"+"&user_id="+userInfo.getUserId()+"&email="+Uri.encode(userInfo.getEmail())+"&message="+Uri.encode(info.getText().toString())+"&username="+Uri.encode(userInfo.getName()), handler);
			}
			break;
		}
	}
	
	@Override
	protected void findViews() {
		back = (ImageView) findViewById(R.id.back);
		wancheng = (ImageView) findViewById(R.id.wancheng);
		biaoqing = (ImageView) findViewById(R.id.biaoqing);
		zhaoping = (ImageView) findViewById(R.id.zhaoping);
		fontNum = (TextView) findViewById(R.id.fontNum);
		title = (TextView) findViewById(R.id.center);
		info = (EditText) findViewById(R.id.info);
	}

	@Override
	protected void initViews() {
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		// The first stored UserInfo row is taken as the current user, and the submit URL reads its
		// id, email and name.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		
		Intent intent = getIntent();
		if (intent.getSerializableExtra("goods") != null) {
			goodsInfo = (OrderGoodsInfoTemp1) intent.getSerializableExtra("goods");
		}
		title.setText("评价");
		
		// The counter shows typed length over 200; the watcher below recomputes it from the whole
		// text on each change, e.g. 12 characters shows "12/200".
		fontNum.setText(0+"/"+200);
		back.setOnClickListener(this);
		wancheng.setOnClickListener(this);
		biaoqing.setVisibility(View.GONE);
		zhaoping.setVisibility(View.GONE);
		zhaoping.setOnClickListener(this);
		info.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				fontNum.setText(info.getText().length()+"/"+200);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}	
	
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// Only what 0 with a map whose "result" is exactly "success" counts as posted and
			// closes the screen. A null obj just closes the dialog, and any other case shows the
			// failure toast.
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if (msg.obj != null) {
					System.out.println(msg);
					if ("success".equals(((HashMap<String, String>) msg.obj).get("result"))) {
						Toast.makeText(FabuActivity.this, "评论成功", 1000).show();
						finish();
					}else {
						Toast.makeText(FabuActivity.this, "评论失败", 1000).show();
					}
				}
			} else {
				LoadingDialog.newInstance().dismiss();
				Toast.makeText(FabuActivity.this, "评论失败", 1000).show();
			}
		};
	};
}
