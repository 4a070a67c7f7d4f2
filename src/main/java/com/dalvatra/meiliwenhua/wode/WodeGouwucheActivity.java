/*
 * Shows the signed-in user's shopping cart. Each resume posts the user id to the cart endpoint,
 * and the handler turns the reply into shopCartDto objects bound to a new adapter. The adapter
 * owns all selection state: a per-row checked map, the chosen goods, their row count and a running
 * price total, shown in the footer views. Checkboxes and the minus/plus buttons update these
 * together. The title right button confirms and removes the chosen goods, and the footer button
 * copies edited quantities into the chosen goods and opens order confirmation with them.
 */
package com.dalvatra.meiliwenhua.wode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.common.BaseFragmentActivity;
import com.dalvatra.meiliwenhua.common.ButCommonUtils;
import com.dalvatra.meiliwenhua.common.ServerUrl;
import com.dalvatra.meiliwenhua.common.StringUtil;
import com.dalvatra.meiliwenhua.data.UserInfo;
import com.dalvatra.meiliwenhua.data.shopCartDto;
import com.dalvatra.meiliwenhua.shangcheng.shangChengInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 购物车
 *
 */
public class WodeGouwucheActivity extends BaseFragmentActivity {
	
	private ListView list;
	/**
	 * Replaced on each successful cart reply and handed to the adapter as its list, so removals
	 * made by the adapter change this same list.
	 */
	private ArrayList<shopCartDto> sclist = new ArrayList<shopCartDto>();
	private ImageView right_btn;
	private gwcAdapter adapter;
	private UserInfo userInfo; 
	private Activity activity;
	private List<Integer> pos;
	private List<String> selectList;

	/**
	 * Only the back arrow is registered with this listener; the footer and title buttons get their
	 * listeners from the adapter's init.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivTopBack:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wode_gouwuche);
		initView();
	}

	public void initView(){
		TextView tvTopTitle = (TextView) findViewById(R.id.tvTopTitle);
		tvTopTitle.setText("购物车");
		list = (ListView) findViewById(R.id.list);
		right_btn = (ImageView) findViewById(R.id.title_right_btn);
		findViewById(R.id.ivTopBack).setOnClickListener(this);

	}
	@Override
	public void onResume() {
		// The cart is fetched again on every resume, so returning from another screen builds a
		// fresh adapter with nothing selected and zeroed totals.
		super.onResume();
		getdata();
	}
	/**
	 * Posts the user id; the reply is handled by handler, which hides the waiting view shown here.
	 */
	private void getdata() {
		if (ServerUrl.isNetworkConnected(WodeGouwucheActivity.this)) {
			try {
				HashMap<String, String> fields = new HashMap<String, String>();
				userInfo=myglobal.user;
				fields.put("userId",myglobal.user.id+"");
				postMap("http://shop.example:8080/mlwh-app/api/shopCartHome.do", fields, handler);
				showWaitingView();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (this != null) {
				shortToast("网络连接不可用");
			}
		}
	}
	// 主线程Handler对象
	private Handler handler = new Handler() {
		// A what of 0 carries the reply map; any other value ends in the network toast.
		public void handleMessage(Message msg) {
			hideWaitingView();
			switch (msg.what) {
			case 0:
				String result = "";
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				try {
					result += map.get("resultCode");
					HashMap<String, Object> data = (HashMap<String, Object>) map.get("data");
					// result is the resultCode value turned into a string, so only a value that
					// prints as "1" counts as success; otherwise resultMsg is shown.
					if ("1".equals(result)) {
						Gson gson=new Gson();
						// The list inside data is written back to JSON and read again with a
						// TypeToken to get typed shopCartDto objects.
						sclist = gson.fromJson(gson.toJson((data.get("shopCartList"))),new TypeToken<List<shopCartDto>>() {}.getType());//数组
						((TextView) findViewById(R.id.shifu)).setText("¥"+0.0);
						((TextView) findViewById(R.id.zongsu)).setText(""+0);
						// The footer was zeroed just above because a new adapter starts with no
						// selection; a null or empty list clears the ListView and shows the
						// empty-cart toast.
						if (sclist != null && sclist.size() > 0) {
							adapter = new gwcAdapter(mContext, sclist);
						    list.setAdapter(adapter);
						} else {
							list.setAdapter(null);
							shortToast("亲,您的购物车还没有数据哦");
						}
					} else {
						if (this != null) {
							result = "" + map.get("resultMsg");
							shortToast(result);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					shortToast("抱歉数据异常");
				}

				break;
			default:
				if (this != null) {
					shortToast("网路不给力!");
				}
				break;
			}
		}

	};
	/**
	 * The constructor casts its context to Activity and looks up the footer and title views in it,
	 * so it must be given this activity after setContentView.
	 */
	private class gwcAdapter extends BaseAdapter {
		private Context context;
		/**
		 * Holds the same shopCartDto objects as list, added and removed as rows are checked and
		 * unchecked; removal goes through List.remove and so equals.
		 */
		private List<shopCartDto> selectedGoods=new ArrayList<shopCartDto>();		
		private LayoutInflater inflater;
		private TextView zongsu;
		private TextView shifu;
		private TextView youfei;
		/**
		 * Running sum over checked rows of discount price times shown quantity, changed step by
		 * step and never recomputed. Example: checking a row at 12.5 with quantity 2 gives 25.0,
		 * plus gives 37.5, and unchecking then subtracts 12.5*3, back to 0.
		 */
		private double totalMoney = 0;
		private ImageView right_btn;
		/**
		 * Counts checked rows, not units of goods; it is shown in zongsu.
		 */
		private int quantity;
		private UserInfo userInfo;
		private Button jiarugwc;
		private ArrayList<shopCartDto> list;
		private Activity activity;
		/**
		 * Keyed by row position from 0 to list size minus 1.
		 */
		private Map<Integer, Boolean> isSelected;
		/**
		 * list must not be null, since initSelected reads its size.
		 */
		public gwcAdapter(Context context,ArrayList<shopCartDto> list) {
			this.context = context;
			this.list =list;
			activity = (Activity) context;
			inflater = LayoutInflater.from(context);
			init();
			initSelected();
		}

		@Override
		public int getCount() {
			if (list == null||list.size()<=0) {
				return 0;
			} else {
				return list.size();
			}
		}
		/**
		 * Marks every position unchecked; it is rerun after a removal so the keys match the
		 * shorter list.
		 */
		private void initSelected(){
			if (isSelected == null) {
				isSelected = new HashMap<Integer, Boolean>();
			}else{
				isSelected.clear();
			}
			for (int i = 0; i < list.size(); i++) {
				isSelected.put(i, false);
			}
		}
		/**
		 * Both footer buttons share one listener with position -1 and no row view; their branches
		 * in onClick use only adapter state.
		 */
		private void init() {
			right_btn = (ImageView)activity.findViewById(R.id.title_right_btn);
			jiarugwc = (Button) activity.findViewById(R.id.jiarugwc);
			zongsu = (TextView) activity.findViewById(R.id.zongsu);
			shifu = (TextView) activity.findViewById(R.id.shifu);
			jiarugwc.setOnClickListener(new MyClickListener(-1, null));
			right_btn.setOnClickListener(new MyClickListener(-1, null));
			userInfo = myglobal.user;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
	   }

		/**
		 * A new MyClickListener is made on every bind, so a recycled row acts on the position it
		 * now shows.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View v = convertView;
			if (v == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.gwc_item, null);
				holder.tu = (ImageView) convertView.findViewById(R.id.tu);
				holder.shuming = (TextView) convertView.findViewById(R.id.shuming);
				holder.nr = (TextView) convertView.findViewById(R.id.nr);
				holder.xianjia = (TextView) convertView.findViewById(R.id.xianjia);
				holder.yuanjia = (TextView) convertView.findViewById(R.id.yuanjia);
				holder.gouxuan = (CheckBox) convertView.findViewById(R.id.gouxuan);
				holder.et01 = (TextView) convertView.findViewById(R.id.et01);
				holder.jian = (Button) convertView.findViewById(R.id.btjian);
				holder.jia = (Button) convertView.findViewById(R.id.btjia);
				holder.rightlayout=(LinearLayout)convertView.findViewById(R.id.rightlayout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			MyClickListener clickListener = new MyClickListener(position, convertView);
			convertView.setOnClickListener(clickListener);
			holder.jian.setOnClickListener(clickListener);
			holder.jia.setOnClickListener(clickListener);
			holder.gouxuan.setOnClickListener(clickListener);
			// An unfocusable checkbox leaves the row itself able to receive clicks in the
			// ListView.
			holder.gouxuan.setFocusable(false); 
			holder.gouxuan.setEnabled(true);
			// A recycled checkbox keeps its old row's state, so it is set from isSelected each
			// time.
			holder.gouxuan.setChecked(isSelected.get(position));
			// 根据position获取商品
			final shopCartDto info = list.get(position);
			holder.shuming.setText(""+info.getGoodsName());
			holder.nr.setText(""+info.getDepict());
			holder.et01.setText(""+info.getGoodsNum());
			holder.xianjia.setText("¥"+info.getDiscountPrice());
			holder.yuanjia.setText("¥"+info.getPrice());	
			// setFlags replaces every paint flag with strike-through; the next line turns
			// anti-aliasing back on.
			holder.yuanjia.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
			holder.yuanjia.getPaint().setAntiAlias(true);//抗锯齿
			showImageByLoader(info.getHeadImgUrl(), holder.tu, optionsUser,1);
			// Tapping the picture opens the goods detail screen with this row's goods id.
			holder.tu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent it=new Intent(mContext,shangChengInfo.class);
					it.putExtra("id", info.getGoodsId());
					startActivity(it);
				}
			});
			info.getGoodsId();
			return convertView;
		}

		/**
		 * Carries the row position and row view it was made for; footer buttons pass -1 and null.
		 */
		class MyClickListener implements View.OnClickListener {
			int position;
			private View view;
			public MyClickListener(int position, View view) {
				this.position = position;
				this.view = view;
			}
			/**
			 * The OK button sends the removal and closes the dialog; the window is sized to 80% of
			 * screen width and 30% of height.
			 */
			public void showConfirmDialog() {

				final AlertDialog dlg = new AlertDialog.Builder(context).create();
				dlg.show();
				Window window = dlg.getWindow();
				window.setContentView(R.layout.alertdialoginfo);
				WindowManager.LayoutParams p = window.getAttributes(); // 获取对话框当前的参数值
		    	p.height = (int) (myglobal.SCR_HEIGHT * 0.3); // 高度设置为屏幕的0.3
		    	p.width = (int) (myglobal.SCR_WIDTH * 0.8); // 宽度设置为屏幕的0.8
				window.setAttributes(p);

				TextView info = (TextView) window.findViewById(R.id.info);
				info.setText( "确定要删除所有选择的吗？");
				TextView ok = (TextView) window.findViewById(R.id.ok);
				ok.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						getdeldata();
						dlg.cancel();
					}
				});
				TextView cancel = (TextView) window.findViewById(R.id.cancel);
				cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dlg.cancel();
					}
				});
			}
			/**
			 * Joins the chosen goods ids with commas in selection order, e.g. ids 7 and 12 give
			 * "7,12", and posts them with the user id.
			 */
			private void getdeldata() {
				if (ServerUrl.isNetworkConnected(context)) {
					try {
						HashMap<String, String> fields = new HashMap<String, String>();
						String goodsIdSend="";//商品Id字符串    多个商品用逗号拼接
						for(int i = 0;i<selectedGoods.size();i++){
							if(i==0){
								goodsIdSend=selectedGoods.get(i).getGoodsId();
							}else{
								goodsIdSend=goodsIdSend+","+selectedGoods.get(i).getGoodsId();
							}
						}
						fields.put("userId",userInfo.id);
						fields.put("goodsId",goodsIdSend);
						postMap("http://shop.example:8080/mlwh-app/cart/removeShopCart.do", fields, delhandler);
						showWaitingView();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					if (context != null) {
						shortToast("网络连接不可用");
					}
				}
			}
			/**
			 * On success removes the chosen objects from the shared list, zeroes the footer and
			 * both counters, and redraws.
			 */
			private Handler delhandler = new Handler() {
				public void handleMessage(Message msg) {
					hideWaitingView();
					switch (msg.what) {
					case 0:
						String result = "";
						HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
						try {
							result += map.get("resultCode");
							if ("1".equals(result)) {
								shortToast("删除成功");
								for(int i=0;i<selectedGoods.size();i++){
									list.remove(selectedGoods.get(i));
								}
								shifu.setText("¥"+0.0);
								zongsu.setText(""+0);
								totalMoney=0;
								quantity=0;
								// Must come after the removals, since it sizes the map from the
								// current list.
								initSelected();
								selectedGoods.clear();
								notifyDataSetChanged();
							} else {
								if (context != null) {
									result = "" + map.get("resultMsg");
									shortToast(result);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							shortToast("抱歉数据异常");
						}
						break;
					default:
						if (context != null) {
							shortToast("网路不给力!");
						}
						break;
					}
				}

			};
			/**
			 * The two footer branches use isFastDoubleClick to drop a second tap that comes too
			 * quickly.
			 */
			@Override
			public void onClick(View v) {
				if(v.getId()==R.id.title_right_btn){
					if (!ButCommonUtils.isFastDoubleClick()) {
						if(selectedGoods!=null&&selectedGoods.size()>0){
							showConfirmDialog();
						}else {
							shortToast("请勾选需要删除的项");
						}
						
					}
				}
				if(v.getId()==R.id.jiarugwc){
					if (!ButCommonUtils.isFastDoubleClick()) {
						if(selectedGoods!=null&&selectedGoods.size()>0){
							// Copies each row's current quantity, as edited with minus/plus, into
							// the chosen entry whose getId matches.
							for(int i = 0;i<selectedGoods.size();i++){
								for(int j=0;j<list.size();j++){
									if(selectedGoods.get(i).getId().equals(list.get(j).getId())){
										selectedGoods.get(i).setGoodsNum(list.get(j).getGoodsNum());
									}
								}
							}
							Intent intent = new Intent(activity, WodeQuerendingdanActivity.class);
							// The chosen list goes through the intent as a Serializable extra
							// along with type "1".
							intent.putExtra("selectedGoods", (Serializable)selectedGoods);
							intent.putExtra("type", "1");
							activity.startActivity(intent);
						}else{
							shortToast("请选择您要购买的商品!");
						}
						
					}
				}
				// Row-level actions; the footer buttons fall through to default.
				switch (v.getId()) {
				case R.id.gouxuan:
					CheckBox box = (CheckBox)view.findViewById(R.id.gouxuan);
					TextView et_quantity = (TextView)view.findViewById(R.id.et01);
					// The quantity is read from the row's TextView, found through the captured row
					// view.
					int select_num = Integer.parseInt(""+et_quantity.getText());
					//增加商品记录总选择商品的数量和总钱数
					if (box.isChecked()) {
						quantity+=1;
						selectedGoods.add(list.get(position));
						// Adds or removes discount price times quantity, so unchecking takes off
						// what checking added, provided the quantity was changed only while
						// checked.
						totalMoney =totalMoney+ ((Double.parseDouble(list.get(position).getDiscountPrice()))*select_num);
					} else {//减去商品总数量和总钱数
						quantity-=1;
						selectedGoods.remove(list.get(position));
						totalMoney =totalMoney- ((Double.parseDouble(list.get(position).getDiscountPrice()))*select_num);
					}
					isSelected.put(position, box.isChecked());
					shifu.setText("¥"+StringUtil.formatNumber(totalMoney, 2));
					zongsu.setText(""+quantity);
					break;
				case R.id.btjian: {
					// Minus and plus work only on checked rows, which keeps totalMoney equal to
					// the sum over checked rows.
					boolean isCh = isSelected.get(position);
					if (!isCh) {
						shortToast("请选中该商品，再进行该操作!");
						break;
					}
					View parent = (View) v.getParent();
					TextView et_quantity1 = (TextView) parent.findViewById(R.id.et01);
					int select_num1 = Integer.parseInt(""+et_quantity1.getText());
					// The quantity stays at least 1; at 1 the press changes nothing.
					if (select_num1 != 1) {
						--select_num1;
						totalMoney = totalMoney - ((Double.parseDouble(list.get(position).getDiscountPrice())));
						et_quantity1.setText(""+ select_num1);
						shifu.setText("¥"+StringUtil.formatNumber(totalMoney, 2));
						list.get(position).setGoodsNum(""+select_num1);//更新商品数量
					}
					break;
				}
				case R.id.btjia:{
					boolean isCh = isSelected.get(position);
					if (!isCh) {
						shortToast("请选中该商品，再进行该操作!");
						break;
					}
					View parent = (View) v.getParent();
					TextView et_quantity1 = (TextView) parent.findViewById(R.id.et01);
					int select_num1 = Integer.parseInt(""+et_quantity1.getText());
						++select_num1;
						// Each press adds one unit's discount price to the total and saves the new
						// quantity to the row's goods.
						totalMoney = totalMoney + ((Double.parseDouble(list.get(position).getDiscountPrice())));
						et_quantity1.setText(""+ select_num1);
						shifu.setText("¥"+StringUtil.formatNumber(totalMoney, 2));
						list.get(position).setGoodsNum(""+select_num1);//更新商品数量
					break;
				}
				default:
					break;
				}
			}
		}
		/**
		 * Caches a row's subviews once per inflated row, stored as the row's tag.
		 */
		class ViewHolder {
			ImageView tu;
			TextView shuming;
			TextView nr;
			TextView xianjia;
			TextView yuanjia;
			CheckBox gouxuan;
			TextView et01;
			Button jian;
			Button jia;
			LinearLayout rightlayout;
		}
	}
}
