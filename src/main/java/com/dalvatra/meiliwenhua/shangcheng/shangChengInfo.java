/*
 * Shows one goods item's details, fetched by the "id" intent extra, and lets the user step a
 * quantity, add the item to the cart, buy it or open related pages. onCreate runs initView, which
 * wires the clicks, registers a local receiver and calls getdata. getdata posts the id, and the
 * reply reaches handler, which parses goodsInfo and comment and then calls setView to fill the
 * views and the comment list. The cart button posts through intoLPcarData, and its reply goes to
 * carhandler. A pay-success broadcast closes the page, and onDestroy unregisters the receiver.
 */
package com.dalvatra.meiliwenhua.shangcheng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseActivity;
import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.Utils;
import com.dalvatra.meiliwenhua.data.goodsDto;
import com.dalvatra.meiliwenhua.data.libraryInfoCommentDTO;
import com.dalvatra.meiliwenhua.data.libraryInfoListDTO;
import com.dalvatra.meiliwenhua.home.BookReplyListActivity;
import com.dalvatra.meiliwenhua.ui.MyListView;
import com.dalvatra.meiliwenhua.wode.Web;
import com.dalvatra.meiliwenhua.wode.WodeGouwucheActivity;
import com.dalvatra.meiliwenhua.wode.WodeQuerendingdanActivity;

import java.util.HashMap;
import java.util.List;

public class shangChengInfo extends BaseActivity{
	private TextView shuming;
	private TextView yuanjia;
	private TextView xianjia;
	private TextView zhekou;
	private TextView shpinglun;
	private RelativeLayout shangpingxiangqing,shangpingpinglun;
	private Button jrgwc,ljgm;
	private ImageView tu,gwc;
	private LinearLayout title_right_btn;
	private String id;
     private goodsDto goodDto;
     private libraryInfoCommentDTO commentDTO;
     private MyListView listview;
     /**
      * Quantity counter shown in num; the stepper cases keep the two in step, and btjian never
      * lets it go below 1.
      */
     private int temp = 1;
     private TextView num;
     private Button btjia,btjian;
     private Button zxsd;
 	private boolean isLogin ;
     MyBroadcastReceiver myReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shangcheng_info);
		// Reused later as the "id" request param, the cart goodsId and the purchase goodsId.
		id = getIntent().getStringExtra("id");
		initView();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;
		case R.id.ivTopRight:
			if (!ButCommonUtils.isFastDoubleClick()) {
				Intent it3 = new Intent(this,sousuo.class);
				startActivity(it3);
			}
			break;
		case R.id.shangpingxiangqing:
			// goodDto stays null until the detail reply is parsed, so taps before then do nothing.
			if (!ButCommonUtils.isFastDoubleClick() && goodDto != null) {
				Intent it = new Intent(this,Web.class);
				it.putExtra("URL", goodDto.getHtmlPath());
				startActivity(it);
			}
			break;
		case R.id.shcgwc:
			if (!ButCommonUtils.isFastDoubleClick()) {
				Intent it = null;
				// Login is checked again on each tap, so a login made after this page opened takes
				// effect without reloading it.
				isLogin = isLogin();
				if (isLogin) {
					it = new Intent(this,WodeGouwucheActivity.class);
					startActivity(it);
				}else{
					goLoginPage();
				}
			}
			break;
		case R.id.jiarugwc:
			if (!ButCommonUtils.isFastDoubleClick()) {
				isLogin = isLogin();
				if (isLogin) {
					intoLPcarData(myglobal.user.id);
				}else{
					goLoginPage();
				}
			}
			break;
		case R.id.lijigm:
			if (!ButCommonUtils.isFastDoubleClick()) {
				isLogin = isLogin();
				if (isLogin) {
					Intent it1 = new Intent(this,WodeQuerendingdanActivity.class);
					it1.putExtra("goodsId", id);
					// Quantity is read from the displayed text, not from temp; the stepper keeps
					// both equal.
					it1.putExtra("goodsCount",num.getText().toString());
					it1.putExtra("type", "1");
					startActivity(it1);
				}else{
					goLoginPage();
				}
			}
			break;
		case R.id.btjia:
			// No upper bound: three taps starting from 1 show 4.
			temp = temp + 1;
			num.setText(temp + "");
			break;
		case R.id.shidu:
			if (!ButCommonUtils.isFastDoubleClick()) {
				// Needs a non-empty prodId; otherwise only a toast is shown.
				if (goodDto != null && goodDto.getProdId() != null && !"".equals(goodDto.getProdId())) {
					Intent it2 = new Intent(this, BookReplyListActivity.class);
					it2.putExtra("IDX", goodDto.getProdId());
					startActivity(it2);
				}else{
					shortToast("抱歉暂无对应的电子书");
				}
			}
			break;
		case R.id.btjian:
			// Lower bound of 1: from 2 a tap gives 1, and further taps are ignored.
			if (temp >1) {
				temp = temp - 1;
				num.setText(temp + "");
			}
			break;
		default:
			break;
		}
	}
	protected void initView() {
		((TextView)findViewById(R.id.tvTopTitle)).setText("商品详情");
		findViewById(R.id.ivTopBack).setOnClickListener(this);
		((ImageView)findViewById(R.id.ivTopRight)).setImageResource(R.drawable.home_title_image_a);
		findViewById(R.id.ivTopRight).setVisibility(View.VISIBLE);
		findViewById(R.id.ivTopRight).setOnClickListener(this);
		shuming = (TextView) findViewById(R.id.shuming);
		yuanjia = (TextView) findViewById(R.id.yuanjia);
		zhekou = (TextView) findViewById(R.id.zhekou);
		xianjia = (TextView) findViewById(R.id.xianjia);
		shangpingxiangqing = (RelativeLayout) findViewById(R.id.shangpingxiangqing);
		tu = (ImageView) findViewById(R.id.tu);
		gwc = (ImageView) findViewById(R.id.shcgwc);
		title_right_btn = (LinearLayout) findViewById(R.id.title_right_btn);
		jrgwc = (Button) findViewById(R.id.jiarugwc);
		ljgm = (Button) findViewById(R.id.lijigm);
		zxsd = (Button) findViewById(R.id.shidu);
		listview = (MyListView) findViewById(R.id.mylistview);
		num = (TextView) findViewById(R.id.et01);
		btjia = (Button) findViewById(R.id.btjia);
		btjian = (Button) findViewById(R.id.btjian);
		
		btjia.setOnClickListener(this);
		btjian.setOnClickListener(this);
		jrgwc.setOnClickListener(this);
		ljgm.setOnClickListener(this);
		zxsd.setOnClickListener(this);
		gwc.setOnClickListener(this);
		shangpingxiangqing.setOnClickListener(this);
		// The receiver is registered before the request, so a pay-success broadcast closes the
		// page even while loading.
		initBroadcastReceiver();
		getdata();
	}
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// Runs for every reply, including failures, to close the waiting view opened in
			// getdata.
			hideWaitingView();;
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String code = result.get("resultCode")+"";
					HashMap<String, Object> data = (HashMap<String, Object>) result.get("data");
					if ("1".equals(code)) {
						Gson gson = new Gson();
						// Each map from the generic reply is written back to JSON and read again
						// as a typed DTO, which turns a nested HashMap into goodsDto or
						// libraryInfoCommentDTO.
						goodDto = gson.fromJson(gson.toJson(((HashMap<String, Object>)result.get("data")).get("goodsInfo")), goodsDto.class);
						commentDTO = gson.fromJson(gson.toJson(((HashMap<String, Object>)result.get("data")).get("comment")), libraryInfoCommentDTO.class);
						// setView also reads commentDTO, so both assignments must come before it.
						setView(goodDto);
					}else {
						if (shangChengInfo.this != null) {
							String msgg = result.get("resultMsg") + "";
							shortToast(msgg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}
				break;
			// Any what other than 0 is treated as a network failure.
			default:
				if (shangChengInfo.this != null) {
					shortToast("网路不给力!");;
				}
				break;
			}
		};
	};
	
	/** 支付成功后关闭本页面 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				// Must match the action added in initBroadcastReceiver.
				if (intent.getAction().equals("com.dalvatra.meiliwenhua.shangcheng.PAY_SUCCESS")) {
					finish();
				}
			}
		}
	}
	
	private void initBroadcastReceiver() {
		// 添加广播
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.dalvatra.meiliwenhua.shangcheng.PAY_SUCCESS");
		// 注册广播
		myReceiver = new MyBroadcastReceiver();
		// Registered with LocalBroadcastManager, so only broadcasts sent through it inside this
		// app reach the receiver.
		LocalBroadcastManager.getInstance(mContext).registerReceiver(myReceiver, myIntentFilter);
	}
	@Override
	protected void onDestroy() {
		// 注销广播
		if (myReceiver != null) {
			if (myReceiver != null) {
				// Unregistered before super.onDestroy so the receiver does not outlive the
				// activity.
				LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
			}
		}
		super.onDestroy();
	}
	
	private void getdata(){
		// When offline, no request is sent and no waiting view is shown; only a toast appears.
		if (ServerUrl.isNetworkConnected(this)) {
			try {
				showWaitingView();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("id", id);
				postMap("http://shop.example:8080/mlwh-app/api/shopInfo.do", params, handler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (shangChengInfo.this != null) {
				shortToast("网络连接不可用");;
			}
		}
	}
	/**
	 * Cart reply handler: reads only resultCode and resultMsg, with no data parsing.
	 */
	private Handler carhandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			hideWaitingView();;
			switch (msg.what) {
			case 0:
				HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
				try {
					String code = result.get("resultCode")+"";
					if ("1".equals(code)) {
						shortToast("添加成功");
					}else {
						if (shangChengInfo.this != null) {
							String msgg = result.get("resultMsg") + "";
							shortToast(msgg);
						}
					}
				}catch (Exception e) {
					shortToast("抱歉数据异常");
				}
			break;
			default:
				if (shangChengInfo.this != null) {
					shortToast("网路不给力!");;
				}
				break;
			}
		};
	};
	private void intoLPcarData(String userId){
		if (ServerUrl.isNetworkConnected(this)) {
			try {
				showWaitingView();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("goodsId", id);
				params.put("userId", userId);
				// Trimmed quantity text sent as goodsNum.
				params.put("goodsNum", num.getText().toString().trim());
				postMap("http://shop.example:8080/mlwh-app/cart/addShopCart.do", params, carhandler);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (shangChengInfo.this != null) {
				shortToast("网络连接不可用");;
			}
		}
	}
	private void setView (goodsDto dto){
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tu
				.getLayoutParams();
		// Cover width is three quarters of the screen minus 40, and height keeps a 96:128 ratio:
		// with SCR_WIDTH 1080 the width is 770 and the height is (int)(770*128/96f) = 1026.
		lp.width = myglobal.SCR_WIDTH * 3 / 4 - 40;
		lp.height = (int) (lp.width * 128 / 96f);
		tu.setLayoutParams(lp);
		showImageByLoader(dto.getHeadImgUrl(), tu, optionsBook, 4);
		shuming.setText(dto.getGoodsName());
		xianjia.setText("¥" + dto.getSalePrice());
		yuanjia.setText("¥"+ dto.getOrigPrice());
		// setFlags replaces every paint flag, which clears anti-aliasing, so the next line turns
		// it back on.
		yuanjia.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		yuanjia.getPaint().setAntiAlias(true);// 抗锯齿
		zhekou.setText(dto.getDiscount() +"折");
		// A new adapter is built on each successful reply from the comment list parsed just
		// before.
		listview.setAdapter(new pingLunAdapter(this, commentDTO.getList()));
	}
	public class pingLunAdapter extends BaseAdapter{
		private List<libraryInfoListDTO> list;
		private Context context;
		private LayoutInflater inflater;
		public pingLunAdapter(Context context,
				List<libraryInfoListDTO> list) {
			this.context = context;
			this.list = list;
			inflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount() {
			// A null or empty list gives zero rows.
			return list != null && list.size() > 0 ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder ;
			// Only a fresh row is inflated and given a holder; recycled rows reuse the holder
			// stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.pinglun_item, null);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.nr = (TextView) convertView.findViewById(R.id.nr);
				holder.tx = (ImageView) convertView.findViewById(R.id.tu);
				holder.vip = (ImageView) convertView.findViewById(R.id.vip);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			libraryInfoListDTO dto = list.get(position);
			// Concatenating with an empty string means a null field is shown as the text "null"
			// rather than passed to setText as null.
			holder.name.setText(""+dto.getUserName());
			holder.nr.setText(""+dto.getContent());
			if (dto.getAddTime() != null && (!"".equals(dto.getAddTime()))) {
				// Keeps only the first ten characters of addTime; empty or null gives a blank
				// time.
				holder.time.setText(dto.getAddTime().substring(0, 10));
			}else {
				holder.time.setText("");
			}
			if (dto.getVipType() != null) {
				// A positive value parsed by Utils.getIntFromString shows the badge. Each branch
				// sets visibility explicitly because a recycled row may still show the previous
				// item's badge.
				if (Utils.getIntFromString(dto.getVipType()) > 0) {
					holder.vip.setVisibility(View.VISIBLE);
				} else {
					holder.vip.setVisibility(View.GONE);
				}
			}else {
				holder.vip.setVisibility(View.GONE);
			}
			showImageByLoader(dto.getHeadImgUrl(), holder.tx, optionsUser, 3);
			return convertView;
		}
		class ViewHolder{
			TextView name,time,nr;
			ImageView tx,vip;
		}
	}
}
