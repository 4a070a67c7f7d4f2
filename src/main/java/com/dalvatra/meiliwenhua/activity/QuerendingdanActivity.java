/*
 * Confirms a checkout. It reads the goods, checkout id and amount from the "order" extra, shows
 * the first stored receiver address and lets the user choose a payment type before submitting.
 * getData turns each goods item into a map for DuiHuanAdapter and keeps the parsed items for the
 * submit check. The address screen is opened for a result, and the address is read again from
 * storage when it returns with code 200. submit sends the checkout id and pay id, shows the
 * reply's message and closes the screen when status is "1".
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.adapter.DuiHuanAdapter;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.CartItemInfo;
import com.dalvatra.meiliwenhua.entity.PayTypeInfo;
import com.dalvatra.meiliwenhua.entity.ReceiverInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.UrlServer;
import com.dalvatra.meiliwenhua.widget.NoScrollListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 确认订单：extra "order" 为 pay.php 结算返回（status 1，data 含 checkout_id、goods、order_amount）
 */
public class QuerendingdanActivity extends BaseActivity {

	private RelativeLayout back, zhifufangshi;
	private LinearLayout shouhuoxinxi;
	private TextView quyu, address, name, telephone, paytype, id_yjz;
	private Button tijiao;
	private NoScrollListView listview;
	private DuiHuanAdapter adapter;
	/**
	 * Rows for the adapter, keyed image, title, xianjia and num.
	 */
	private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	/**
	 * The parsed goods. submit does nothing while this is empty.
	 */
	private ArrayList<CartItemInfo> goodsInfos = new ArrayList<CartItemInfo>();
	private PayTypeDialog payTypeDialog;
	private PayTypeInfo payTypeInfo;
	/**
	 * Set only by getData, so it stays null when the extra is missing.
	 */
	private String checkoutId;

	private FinalDb finalDb;
	private FinalHttp finalHttp;
	private FinalBitmap finalBitmap;
	private UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.querendingdan_activity);
		findViews();
		initViews();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.shouhuoxinxi:
			Intent intent = new Intent(this, XindizhiActivity.class);
			// Request code 100 is matched in onActivityResult.
			startActivityForResult(intent, 100);
			break;
		case R.id.zhifufangshi:
			payTypeDialog = new PayTypeDialog(this);
			payTypeDialog.show();
			payTypeDialog.setListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The tapped position indexes the static PayTypeDialog.infos list that the
					// dialog shows.
					payTypeInfo = PayTypeDialog.infos.get(position);
					paytype.setText(payTypeInfo.getPayname());
					payTypeDialog.dismiss();
				}
			});
			break;
		case R.id.tijiao:
			submit();
			break;
		default:
			break;
		}
	}

	private void submit() {
		// Returns without any message when offline, with no stored user or with no goods.
		if (!NetworkUtil.isNetworkConnected(this) || userInfo == null || goodsInfos.isEmpty()) {
			return;
		}
		// These fields are filled only by showAddress from the stored receiver, so with none saved
		// any empty field blocks submission.
		if ("".equals(quyu.getText().toString()) || "".equals(address.getText().toString())
				|| "".equals(name.getText().toString()) || "".equals(telephone.getText().toString())) {
			Toast.makeText(getApplicationContext(), "请填写收货地址", 1000).show();
			return;
		}
		if (payTypeInfo == null) {
			Toast.makeText(getApplicationContext(), "请选择支付方式", 1000).show();
			return;
		}
		LoadingDialog.newInstance().show(this, "");
		finalHttp.getMap(UrlServer.PAY_URL + "?act=done&uid=" + userInfo.getUserId() + "&checkout_id=" + checkoutId
				+ "&pay_id=" + payTypeInfo.getPay_id(), submitHandler);
	}

	private Handler submitHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			LoadingDialog.newInstance().dismiss();
			if (msg.what == 0) {
				HashMap<String, Object> dataMap = (HashMap<String, Object>) msg.obj;
				if (dataMap != null) {
					Object data = dataMap.get("data");
					// Shows data.message when data is a map, and data itself otherwise. The screen
					// closes only when status is "1" and stays open for any other status so the
					// user can retry.
					Toast.makeText(QuerendingdanActivity.this,
							"" + (data instanceof HashMap ? ((HashMap<?, ?>) data).get("message") : data), 1000).show();
					if ("1".equals("" + dataMap.get("status"))) {
						finish();
					}
				}
			} else {
				Toast.makeText(QuerendingdanActivity.this, "链接超时", 1000).show();
			}
		}
	};

	@Override
	protected void findViews() {
		back = (RelativeLayout) findViewById(R.id.back);
		shouhuoxinxi = (LinearLayout) findViewById(R.id.shouhuoxinxi);
		quyu = (TextView) findViewById(R.id.quyu);
		address = (TextView) findViewById(R.id.address);
		name = (TextView) findViewById(R.id.name);
		telephone = (TextView) findViewById(R.id.telephone);
		listview = (NoScrollListView) findViewById(R.id.dingdanlistview);
		zhifufangshi = (RelativeLayout) findViewById(R.id.zhifufangshi);
		paytype = (TextView) findViewById(R.id.paytype);
		id_yjz = (TextView) findViewById(R.id.id_yjz);
		tijiao = (Button) findViewById(R.id.tijiao);
	}

	@Override
	protected void initViews() {
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		finalBitmap = AppApplication.instance.getFinalBitmap();
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		adapter = new DuiHuanAdapter(this, dataList, finalBitmap);
		listview.setAdapter(adapter);
		listview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		back.setOnClickListener(this);
		shouhuoxinxi.setOnClickListener(this);
		zhifufangshi.setOnClickListener(this);
		tijiao.setOnClickListener(this);
		getData();
		showAddress();
	}

	@SuppressWarnings("unchecked")
	private void getData() {
		HashMap<String, Object> order = (HashMap<String, Object>) getIntent().getSerializableExtra("order");
		// A missing extra, or data that is not a map, leaves the list empty and checkoutId null,
		// so submit returns early.
		if (order == null || !(order.get("data") instanceof HashMap)) {
			return;
		}
		HashMap<String, Object> data = (HashMap<String, Object>) order.get("data");
		checkoutId = "" + data.get("checkout_id");
		Gson gson = new Gson();
		// Replaces the initial empty list with a new one. The goods go through Gson to JSON and
		// back to get typed CartItemInfo items.
		goodsInfos = gson.fromJson(gson.toJson(data.get("goods")), new TypeToken<ArrayList<CartItemInfo>>() {
		}.getType());
		for (int i = 0; i < goodsInfos.size(); i++) {
			CartItemInfo info = goodsInfos.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("image", info.getThumb_url());
			map.put("title", info.getGoods_name());
			map.put("xianjia", info.getGoods_price());
			// The quantity is stored with its label already added, since the adapter shows num as
			// given.
			map.put("num", "数量：" + info.getGoods_number());
			dataList.add(map);
		}
		// The amount is shown as received after the currency sign, with no formatting.
		id_yjz.setText("￥" + data.get("order_amount"));
		adapter.notifyDataSetChanged();
	}

	private void showAddress() {
		// Only the first stored ReceiverInfo is shown. The address screen is expected to leave the
		// chosen address first when it returns.
		if (finalDb.findAll(ReceiverInfo.class).size() > 0) {
			ReceiverInfo info = finalDb.findAll(ReceiverInfo.class).get(0);
			quyu.setText(info.getProvince() + " " + info.getCity());
			address.setText(info.getAddress());
			name.setText(info.getConsignee());
			telephone.setText(info.getMobile());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 100 returning 200 re-reads the address. Any other return leaves the fields
		// as they were.
		if (100 == requestCode && 200 == resultCode) {
			showAddress();
		}
	}
}
