/*
 * Shows one points-exchange item passed in the "goodsinfo" extra and lets the user pick a
 * quantity. From there the user can add the item to the points cart with an HTTP GET, or open
 * QuerenduihuanActivity with the item and quantity. The logged-in user is the first UserInfo row
 * in FinalDb; a null userInfo sends every cart or exchange action to LoginActivity instead.
 * onResume resets the quantity to 1 and reloads the user, so each return to the screen starts
 * fresh and picks up a login made meanwhile.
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
import android.widget.Toast;

import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.IntegralGoodsInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.StringUtil;
import com.dalvatra.meiliwenhua.util.ViewManager;

import java.util.HashMap;

/**
 * 积分商品详情
 * 
 * 
 */
public class DuihuanxiangqingActivity extends BaseActivity {

	private RelativeLayout back;
	private RelativeLayout go_gouwuche_ic;
	private RelativeLayout jiahao;
	private RelativeLayout jianhao;
	private TextView num;
	private ImageView duihuan;
	private TextView title;
	private TextView xianjia;
	private TextView content;
	private ImageView goods_img;
	private ImageView addgouwuche;

	private FinalHttp finalHttp;
	private FinalBitmap finalBitmap;
	private IntegralGoodsInfo integralGoodsInfo;
	/**
	 * Static, so it is shared by every instance of this activity; onResume sets it to 1, and the
	 * minus button never takes it below 1.
	 */
	private static int goodsNum = 0;
	private FinalDb finalDb;
	private UserInfo userInfo;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.duihuanxiangqi_activity);
		// initViews fills views that findViews binds and reads the goods item that findViews
		// loads, so this order is required.
		findViews();
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.go_gouwuche_ic:
			// The cart icon does not check the network; it only decides between the cart screen
			// and the login screen.
			if (userInfo != null) {
				Intent intent = new Intent(DuihuanxiangqingActivity.this,
						JiFenCartActivity.class);
				startActivity(intent);
			} else {
				Intent intent = new Intent(DuihuanxiangqingActivity.this,
						LoginActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.jianhao:
			// Decrement only above 1: at 3 a tap gives 2, at 1 nothing changes, so the quantity
			// shown is at least 1.
			if (goodsNum > 1) {
				goodsNum -= 1;
				num.setText(goodsNum + "");
			}
			break;
		case R.id.jiahao:
			goodsNum += 1;
			num.setText(goodsNum + "");
			break;
		case R.id.addgouwuche:
			// With no connection this branch does nothing at all, with no toast and no dialog.
			if (NetworkUtil.isNetworkConnected(DuihuanxiangqingActivity.this)) {
				if (userInfo != null) {
					LoadingDialog.newInstance().show(
							DuihuanxiangqingActivity.this, "");
					System.out
							.println("http://www.app-host.example/r/api/credit_goods.php?act=addtocart"
									+ "&id="
									+ integralGoodsInfo.getId()
									+ "&user_id="
									+ userInfo.getUserId()
									+ "&goods_num=" + num.getText().toString());
					// The quantity sent is the text of num, which the plus and minus handlers keep
					// equal to goodsNum; the reply arrives in addCartHandler, which dismisses the
					// loading dialog.
					finalHttp
							.getMap(
									"http://www.app-host.example/r/api/credit_goods.php?act=addtocart"
											+ "&id="
											+ integralGoodsInfo.getId()
											+ "&user_id="
											+ userInfo.getUserId()
											+ "&goods_num="
											+ num.getText().toString(),
									addCartHandler);
				} else {
					Intent intent = new Intent(DuihuanxiangqingActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}
			}
			break;
		case R.id.duihuan:

			if (NetworkUtil.isNetworkConnected(DuihuanxiangqingActivity.this)) {
				if (userInfo != null) {
					Intent intent = new Intent(DuihuanxiangqingActivity.this,
							QuerenduihuanActivity.class);
					// The confirmation screen receives the whole goods object plus the quantity as
					// a string, not as an int.
					intent.putExtra("goodsinfo", integralGoodsInfo);
					intent.putExtra("num", num.getText().toString());

					startActivity(intent);
				} else {
					Intent intent = new Intent(DuihuanxiangqingActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}
			}
			break;
		default:
			break;
		}
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				@SuppressWarnings("unchecked")
				HashMap<String, Object> dataMap = (HashMap<String, Object>) msg.obj;
				System.out.println(dataMap);
				if ("success".equals(dataMap.get("result") + "")) {
					intent = new Intent(DuihuanxiangqingActivity.this,
							QuerenduihuanActivity.class);
					intent.putExtra("order",
							(HashMap<String, String>) dataMap.get("data"));
					startActivity(intent);
				} else {
					Toast.makeText(DuihuanxiangqingActivity.this,
							"" + dataMap.get("message"), 1000).show();
				}
			} else {
				Toast.makeText(DuihuanxiangqingActivity.this, "链接超时", 1000)
						.show();
				LoadingDialog.newInstance().dismiss();
			}
		};
	};

	/**
	 * Handles the add-to-cart reply: what 0 with a map toasts the server's "data" value, and what
	 * 0 with a null obj only closes the dialog. Any other what closes the dialog and asks the user
	 * to check the network.
	 */
	private Handler addCartHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if (msg.obj != null) {
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					if ("1".equals(result.get("status") + "")) {
						StringUtil
								.toast(getApplicationContext(), result.get("data")+"");
					} else {
						StringUtil.toast(getApplicationContext(), result.get("data")+"");
					}
				} 
			} else {
				LoadingDialog.newInstance().dismiss();
				StringUtil.toast(getApplicationContext(), "请检查网络");
			}
		};
	};

	@Override
	protected void findViews() {
		Intent intent = this.getIntent();
		// The extra is optional; without it integralGoodsInfo stays null and initViews leaves the
		// image and text views unfilled.
		if (intent.getSerializableExtra("goodsinfo") != null) {
			integralGoodsInfo = (IntegralGoodsInfo) intent
					.getSerializableExtra("goodsinfo");
		}
		jiahao = (RelativeLayout) findViewById(R.id.jiahao);
		jianhao = (RelativeLayout) findViewById(R.id.jianhao);
		num = (TextView) findViewById(R.id.num);
		duihuan = (ImageView) findViewById(R.id.duihuan);
		goods_img = (ImageView) findViewById(R.id.goods_img);
		back = (RelativeLayout) findViewById(R.id.back);
		go_gouwuche_ic = (RelativeLayout) findViewById(R.id.go_gouwuche_ic);
		addgouwuche = (ImageView) findViewById(R.id.addgouwuche);
		title = (TextView) findViewById(R.id.title);
		xianjia = (TextView) findViewById(R.id.xianjia);
		content = (TextView) findViewById(R.id.content);
	}

	@Override
	protected void initViews() {
		finalBitmap = AppApplication.instance.getFinalBitmap();
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		// An empty UserInfo table leaves userInfo null, which the click handlers treat as logged
		// out.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		duihuan.setOnClickListener(this);
		back.setOnClickListener(this);
		go_gouwuche_ic.setOnClickListener(this);
		addgouwuche.setOnClickListener(this);
		jiahao.setOnClickListener(this);
		jianhao.setOnClickListener(this);
		if (integralGoodsInfo != null) {
			// Next, goods_img is sized to half the screen width by 4/3 of that height. For
			// example, SCREEN_W 1080 gives 540 by 720 (540*4/3), and the image URL is the host
			// plus the relative path from getImg.
			System.out.println(integralGoodsInfo.getId());
			// 像素
			ViewManager.setReLayoutParams(goods_img, SCREEN_W / 2, SCREEN_W / 2
					* 4 / 3);
			finalBitmap.display(goods_img, "http://www.app-host.example/"
					+ integralGoodsInfo.getImg());
			title.setText(integralGoodsInfo.getName());
			xianjia.setText(integralGoodsInfo.getIntergral() + "积分");
			content.setText(integralGoodsInfo.getGoods_brief() + "");
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and on every return, so the quantity always restarts at 1 when the
		// screen is shown.
		goodsNum = 1;
		num.setText(goodsNum + "");
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
	}
}
