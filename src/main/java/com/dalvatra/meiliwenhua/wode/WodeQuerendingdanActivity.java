/*
 * Builds an order confirmation screen. On start it gathers the goods from the intent into three
 * comma-joined lists and posts them to the confirm endpoint. The address, payment, fee, total and
 * goods views are then filled from the returned order. Submitting posts the same fields plus the
 * chosen address id: for type "2" and "3" the reply goes straight to payHandler, while for type
 * "1" submitHandler takes the created order's number and fee and posts a second pay request. The
 * order field stays null until a confirm reply arrives, and the base class's thread flag blocks a
 * second submit until a handler clears it.
 */
package com.dalvatra.meiliwenhua.wode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.cartListDto;
import com.dalvatra.meiliwenhua.data.payDto;
import com.dalvatra.meiliwenhua.data.queRenDingDanDto;
import com.dalvatra.meiliwenhua.data.shopCartDto;
import com.dalvatra.meiliwenhua.data.userShipAddressDta;
import com.dalvatra.meiliwenhua.ui.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 确认订单。type "1" 商城商品（购物车 selectedGoods，或立即购买 goodsId/goodsCount），
 * "2" 积分兑换礼品、"3" 魅豆兑换礼品（礼品购物车 lipinselectedGoods）。
 * 成功后发送 shangcheng.PAY_SUCCESS 并关闭。
 */
public class WodeQuerendingdanActivity extends BaseFragmentActivity {

	/**
	 * Order kind, "1", "2" or "3". It picks the price unit, the payment label, the submit endpoint
	 * and the success toast; it is "1" when the intent carries none.
	 */
	String type;
	/**
	 * The three lists always hold the same number of comma-separated entries, because addGoods
	 * appends to all three together or to none.
	 */
	String cartIds = "";	// 购物车记录id，逗号分隔；立即购买为空
	String goodsIds = "";	// 商品id，逗号分隔
	String goodsNums = "";	// 数量，与 goodsIds 对应

	/**
	 * The server's version of the order, null until confirmHandler parses a successful reply;
	 * submitOrder asks for it again while it is null.
	 */
	queRenDingDanDto order;
	MyListView lvGoods;
	TextView tvConsignee, tvAddress, tvNoAddress, tvPayment, tvDeliverFee, tvTotal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_querendingdan);

		((TextView) findViewById(R.id.tvTopTitle)).setText("确认订单");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		findViewById(R.id.tvSubmit).setOnClickListener(this);
		findViewById(R.id.llAddress).setOnClickListener(this);
		lvGoods = (MyListView) findViewById(R.id.lvGoods);
		tvConsignee = (TextView) findViewById(R.id.tvConsignee);
		tvAddress = (TextView) findViewById(R.id.tvAddress);
		tvNoAddress = (TextView) findViewById(R.id.tvNoAddress);
		tvPayment = (TextView) findViewById(R.id.tvPayment);
		tvDeliverFee = (TextView) findViewById(R.id.tvDeliverFee);
		tvTotal = (TextView) findViewById(R.id.tvTotal);

		type = getIntent().getStringExtra("type");
		if (Utils.isEmpty(type)) {
			type = "1";
		}
		// Goods are read before the check, so when no source yields a goods id the screen closes
		// without sending any request.
		readGoods(getIntent());
		if (Utils.isEmpty(goodsIds)) {
			shortToast("请选择您要购买的商品!");
			finish();
			return;
		}
		confirmOrder();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.tvSubmit:
			submitOrder();
			break;
		case R.id.llAddress:
			// onActivityResult acts only on result code 10 and does not look at this request code.
			startActivityForResult(new Intent(mContext, WodeShouHuoDiZhiActivity.class), 10);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only once an order is loaded, since setView reads from it. The picked address
		// replaces the server's address locally, and its id is what submit sends as addressId.
		if (resultCode == 10 && order != null) {
			order.setUserShipAddress((userShipAddressDta) data.getSerializableExtra("addressDto"));
			setView();
		}
	}

	@SuppressWarnings("unchecked")
	private void readGoods(Intent it) {
		// Three sources are tried in priority order: the shop cart list, then the gift cart list,
		// then a single goodsId/goodsCount pair. Only the first one present is read.
		List<shopCartDto> selected = (List<shopCartDto>) it.getSerializableExtra("selectedGoods");
		List<?> lipin = (List<?>) it.getSerializableExtra("lipinselectedGoods");
		if (selected != null) {
			for (shopCartDto dto : selected) {
				addGoods(dto.getId(), dto.getGoodsId(), dto.getGoodsNum());
			}
		} else if (lipin != null) {
			// 礼品购物车的记录按字段读取：id（购物车记录）、prodId、prodNum
			Gson gson = new Gson();
			for (Object item : lipin) {
				// The list's element type is open (List<?>), so Gson turns each item into a JSON
				// tree and the fields are read by name.
				JsonObject obj = gson.toJsonTree(item).getAsJsonObject();
				addGoods(jsonStr(obj, "id"), jsonStr(obj, "prodId"), jsonStr(obj, "prodNum"));
			}
		} else {
			addGoods("", it.getStringExtra("goodsId"), it.getStringExtra("goodsCount"));
		}
	}

	private static String jsonStr(JsonObject obj, String key) {
		JsonElement e = obj.get(key);
		// A missing or JSON-null field becomes "", which addGoods then treats as no goods id (item
		// skipped) or as a count to replace with 1.
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	private void addGoods(String cartId, String goodsId, String num) {
		// Items without a goods id are dropped before anything is appended, so they never put the
		// three lists out of step.
		if (Utils.isEmpty(goodsId)) {
			return;
		}
		// A count below 1, as read by Utils.getIntFromString, becomes "1"; for example "0" or
		// "-2".
		if (Utils.getIntFromString(num) < 1) {
			num = "1";
		}
		// An empty goodsIds marks the first item, so no leading comma is written. Items (c1,g1,2)
		// then (c2,g2,3) give cartIds "c1,c2", goodsIds "g1,g2" and goodsNums "2,3".
		boolean first = Utils.isEmpty(goodsIds);
		cartIds = first ? Utils.getStrFromObj(cartId) : cartIds + "," + Utils.getStrFromObj(cartId);
		goodsIds = first ? goodsId : goodsIds + "," + goodsId;
		goodsNums = first ? num : goodsNums + "," + num;
	}

	/**
	 * Fields shared by the confirm and submit requests. A new map is built on each call, so the
	 * addressId that submitOrder adds never reaches later confirm requests. It reads
	 * myglobal.user, so a logged-in user is needed.
	 */
	private HashMap<String, String> orderFields() {
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("userId", myglobal.user.id);
		fields.put("type", type);
		fields.put("cartId", cartIds);
		fields.put("goodsId", goodsIds);
		fields.put("goodsNum", goodsNums);
		return fields;
	}

	/** 价格按订单类型显示：元、积分或魅豆 */
	private String price(String value) {
		// With type "2" and value "100" the result is "100积分". Any type other than "2" or "3" gets
		// the yuan sign prefix instead.
		String v = Utils.getStrFromObj(value);
		if ("2".equals(type)) {
			return v + "积分";
		} else if ("3".equals(type)) {
			return v + "魅豆";
		}
		return "¥" + v;
	}

	private void confirmOrder() {
		// Without a network only a toast is shown. order stays null, and the Submit button will
		// call confirmOrder again.
		if (ServerUrl.isNetworkConnected(mContext)) {
			showWaitingView();
			postMap("http://shop.example:8080/mlwh-app/api/confirmOrder.do", orderFields(), confirmHandler);
		} else {
			shortToast("网络连接不可用");
		}
	}

	/**
	 * what 0 means a reply map arrived, and any other what counts as a network failure. resultCode
	 * "1" carries the order under data, which is turned back into JSON and then parsed as a
	 * queRenDingDanDto.
	 */
	private Handler confirmHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					// Concatenating with "" turns any value, null included, into text for the
					// comparison.
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						Gson gson = new Gson();
						order = gson.fromJson(gson.toJson(result.get("data")), queRenDingDanDto.class);
						setView();
					} else {
						shortToast("" + result.get("resultMsg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				shortToast("网路不给力!");
				break;
			}
		}
	};

	/**
	 * Requires a non-null order. An address counts only if it has a non-empty id; otherwise the
	 * placeholder is shown and submit refuses. The delivery fee is always labelled in yuan, while
	 * the total uses price(): a type "2" order of 2 items totalling 200 shows "共2件  合计：200积分".
	 */
	private void setView() {
		userShipAddressDta address = order.getUserShipAddress();
		if (address != null && !Utils.isEmpty(address.getId())) {
			tvNoAddress.setVisibility(View.GONE);
			tvConsignee.setVisibility(View.VISIBLE);
			tvAddress.setVisibility(View.VISIBLE);
			tvConsignee.setText(Utils.getStrFromObj(address.getConsignee()) + "  " + Utils.getStrFromObj(address.getMobileno()));
			tvAddress.setText(Utils.getStrFromObj(address.getProvinceName()) + Utils.getStrFromObj(address.getCityName())
					+ Utils.getStrFromObj(address.getCountryName()) + Utils.getStrFromObj(address.getAddress()));
		} else {
			tvNoAddress.setVisibility(View.VISIBLE);
			tvConsignee.setVisibility(View.GONE);
			tvAddress.setVisibility(View.GONE);
		}
		if ("2".equals(type)) {
			tvPayment.setText("支付方式：积分兑换");
		} else if ("3".equals(type)) {
			tvPayment.setText("支付方式：魅豆兑换");
		} else if (order.getPaymentConfig() != null) {
			tvPayment.setText("支付方式：" + Utils.getStrFromObj(order.getPaymentConfig().getName()));
		}
		tvDeliverFee.setText("运费：¥" + Utils.getStrFromObj(order.getDeliverFee()));
		tvTotal.setText("共" + Utils.getStrFromObj(order.getGoodsNum()) + "件  合计：" + price(order.getTotalFee()));
		// A new adapter is built on each call, so picking another address also redraws the goods
		// list.
		lvGoods.setAdapter(new GoodsAdapter(order.getCartLists()));
	}

	/**
	 * The checks run in this order: load the order if it is missing (that tap only reloads),
	 * require an address id, ignore the tap while a request is running, then require a network.
	 */
	private void submitOrder() {
		if (order == null) {
			confirmOrder();
			return;
		}
		userShipAddressDta address = order.getUserShipAddress();
		if (address == null || Utils.isEmpty(address.getId())) {
			shortToast("请先添加收货地址");
			return;
		}
		// The flag is set before posting and cleared by submitHandler or payHandler, so taps made
		// during a request are ignored.
		if (getThread_flag()) {
			return;
		}
		if (ServerUrl.isNetworkConnected(mContext)) {
			setThread_flag(true);
			showWaitingView();
			HashMap<String, String> fields = orderFields();
			fields.put("addressId", address.getId());
			// Gift orders paid in points or M-coins are exchanged in one request handled by
			// payHandler. Shop orders first create the order through submitHandler.
			if ("2".equals(type)) {
				postMap("http://shop.example:8080/mlwh-app/redeem/redeemCartPayForGift.do", fields, payHandler);
			} else if ("3".equals(type)) {
				postMap("http://shop.example:8080/mlwh-app/meiCoin/meiCoinCartPayForGift.do", fields, payHandler);
			} else {
				postMap("http://shop.example:8080/mlwh-app/order/submitOrder.do", fields, submitHandler);
			}
		} else {
			shortToast("网络连接不可用");
		}
	}

	// 商城订单已生成，接着支付
	private Handler submitHandler = new Handler() {
		// On success the created order's number and fee go into a pay request. Its paymentId comes
		// from the confirmed order's payment config, or "" when there is none. The early return
		// keeps the thread flag set until payHandler answers.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String status = "" + result.get("resultCode");
					if ("1".equals(status)) {
						Gson gson = new Gson();
						payDto pay = gson.fromJson(gson.toJson(result.get("data")), payDto.class);
						HashMap<String, String> fields = new HashMap<String, String>();
						fields.put("userId", myglobal.user.id);
						fields.put("orderNo", pay.getOrderNo());
						fields.put("payFee", pay.getPeyFee());
						fields.put("paymentId", order.getPaymentConfig() == null ? "" : order.getPaymentConfig().getId());
						showWaitingView();
						postMap("http://shop.example:8080/mlwh-app/order/payOrder.do", fields, payHandler);
						return;
					} else {
						shortToast("" + result.get("resultMsg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			default:
				shortToast("网路不给力!");
				break;
			}
			// Reached on every failure path, which frees the submit button again; the success path
			// returns before this line.
			setThread_flag(false);
		}
	};

	/**
	 * Finishes both flows. On success it shows a toast chosen by type, sends the pay-success
	 * action through LocalBroadcastManager, and closes. A failed shop payment also closes, since
	 * the order already exists. A failed gift exchange stays open, so the user can submit again,
	 * for example after the points balance has risen.
	 */
	private Handler payHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			hideWaitingView();
			setThread_flag(false);
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				String status = "" + result.get("resultCode");
				if ("1".equals(status)) {
					shortToast("1".equals(type) ? "支付成功" : "兑换成功");
					LocalBroadcastManager.getInstance(mContext).sendBroadcast(
							new Intent("com.dalvatra.meiliwenhua.shangcheng.PAY_SUCCESS"));
					finish();
				} else if ("1".equals(type)) {
					// 订单已生成但未支付：留在订单中，关闭本页
					shortToast("" + result.get("resultMsg"));
					finish();
				} else {
					shortToast("" + result.get("resultMsg"));
				}
				break;
			default:
				shortToast("网路不给力!");
				break;
			}
		}
	};

	/**
	 * Lists the confirmed order's cart lines. A null list from the server becomes empty, so
	 * getCount returns 0. Rows reuse convertView, and prices go through the outer price(), so gift
	 * rows show points or M-coins.
	 */
	private class GoodsAdapter extends BaseAdapter {
		private final List<cartListDto> list;
		private final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		GoodsAdapter(List<cartListDto> list) {
			this.list = list == null ? new ArrayList<cartListDto>() : list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_querendingdan_goods, null);
			}
			cartListDto dto = list.get(position);
			showImageByLoader(dto.getHeadImgUrl(), (ImageView) convertView.findViewById(R.id.ivImage), optionsBook, 1);
			((TextView) convertView.findViewById(R.id.tvName)).setText(Utils.getStrFromObj(dto.getGoodsName()));
			((TextView) convertView.findViewById(R.id.tvPrice)).setText(price(dto.getPrice()));
			((TextView) convertView.findViewById(R.id.tvNum)).setText("x" + Utils.getStrFromObj(dto.getGoodsNum()));
			return convertView;
		}
	}
}
