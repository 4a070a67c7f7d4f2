/*
 * Shows the signed-in user's shopping cart, lets the user tick items to total them, and sends
 * delete or checkout requests for the ticked items. onResume resets all selection state and
 * fetches the cart through FinalHttp into getHandler. getHandler converts each returned map to a
 * CartItemInfo and builds display maps through getData for GouwucheAdapter. Each row tap updates,
 * together, the adapter's position-keyed checkbox map, the selected cart records and their ids,
 * the selected display maps, and the running count and total. delHandler drops the ticked rows
 * after a successful delete, and ensureHandler opens the order confirmation screen with the
 * checkout response.
 */
package com.dalvatra.meiliwenhua.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.activity.QuerendingdanActivity;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.CartItemInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.StringUtil;
import com.dalvatra.meiliwenhua.widget.NoScrollListView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 购物车
 *
 */
public class GouwucheFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * One fragment for the whole process: getInstance creates it lazily and onDestroy clears it,
	 * so a later call builds a fresh one.
	 */
	private static GouwucheFragment instance;
	private NoScrollListView listView;
	private GouwucheAdapter adapter;
	/**
	 * Display maps shared by reference with the adapter; position i here matches position i in
	 * goodsInfos, which onItemClick relies on.
	 */
	private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> selectedList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<CartItemInfo> goodsInfos = new ArrayList<CartItemInfo>();
	private FinalBitmap finalBitmap;
	private FinalDb finalDb;
	private UserInfo userInfo;
	private TextView id_yjz;// 选中商品总价
	private TextView yunfei;// 运费
	private Button id_jiesuanBtn;
	private ImageView delBtn;
	/**
	 * Count of ticked rows and their summed price, changed step by step in onItemClick and reset
	 * to zero on resume or after a delete.
	 */
	private int num = 0;
	private float totalPrice = 0;
	/**
	 * rec_id values of the ticked items, in tick order, used to build the delete request.
	 */
	private ArrayList<String> delIds = new ArrayList<String>();
	private ArrayList<CartItemInfo> selected = new ArrayList<CartItemInfo>();
	private FinalHttp finalHttp;

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * creating an instance.
	 */
	public static GouwucheFragment getInstance() {
		if (instance == null) {
			synchronized (GouwucheFragment.class) {
				if (instance == null) {
					instance = new GouwucheFragment();
				}
			}
		}
		return instance;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only clears the shared reference when it still points at this fragment, so destroying an
		// old fragment cannot drop a newer one.
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.gouwuche_fragment, null);
		// findViews must run first, because initViews attaches the adapter and listeners to the
		// views it finds.
		findViews();
		initViews();
		return rootView;
	}

	@Override
	protected void findViews() {
		listView = (NoScrollListView) rootView.findViewById(R.id.id_gwcListview);
		id_yjz = (TextView) rootView.findViewById(R.id.id_yjz);
		yunfei = (TextView) rootView.findViewById(R.id.yunfei);
		id_jiesuanBtn = (Button) rootView.findViewById(R.id.id_jiesuanBtn);
		delBtn = (ImageView) rootView.findViewById(R.id.id_laji);
	}

	@Override
	protected void initViews() {
		finalBitmap = AppApplication.instance.getFinalBitmap();
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		// The first stored UserInfo is taken as the signed-in user; with none stored, userInfo
		// stays null and onResume, delete and checkout make no request.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		totalPrice = 0;
		num = 0;
		// The adapter keeps the same dataList object, so later clear and add calls show up after
		// notifyDataSetChanged.
		adapter = new GouwucheAdapter(getActivity(), dataList);
		listView.setAdapter(adapter);
		// 点击列表项时，不要背景色
		listView.setFocusable(true);
		// A transparent selector, so tapped rows get no highlight background.
		listView.setSelector(new ColorDrawable(0));
		listView.setOnItemClickListener(this);
		dataList.clear();
		id_jiesuanBtn.setOnClickListener(this);
		delBtn.setOnClickListener(this);
	}

	/**
	 * Receives the cart fetch: what 0 carries the response map, and any other value means the
	 * request failed. The status is turned to text and compared with "1"; any other status, or an
	 * empty data list, leaves the list empty as onResume cleared it.
	 */
	private Handler getHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if (msg.obj != null) {
					HashMap<String, Object> dataMap = (HashMap<String, Object>) msg.obj;
					System.out.println(dataMap);
					if ("1".equals(dataMap.get("status") + "")) {
						ArrayList<HashMap<String, Object>> goodsList = (ArrayList<HashMap<String, Object>>) dataMap
								.get("data");
						if (goodsList.size() > 0) {
							dataList.clear();
							goodsInfos.clear();
							for (int i = 0; i < goodsList.size(); i++) {
								// Round-trips each loosely typed map through JSON to fill the
								// typed CartItemInfo fields.
								Gson gson = new Gson();
								CartItemInfo cartItemInfo = gson.fromJson(gson.toJson(goodsList.get(i)),
										CartItemInfo.class);
								goodsInfos.add(cartItemInfo);
							}
							// getData rebuilds dataList in the same order as goodsInfos, which
							// keeps positions aligned.
							getData(goodsInfos);
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else {
				// The dialog is dismissed either way; the toast needs the activity as its context,
				// so it is shown only while the fragment is attached.
				if (getActivity() == null) {
					LoadingDialog.newInstance().dismiss();
				} else {
					LoadingDialog.newInstance().dismiss();
					StringUtil.toast(getActivity(), "网络异常，请检查网络");
				}
			}
		};
	};

	/**
	 * Receives the checkout response. On status "1" it passes the whole response map as the
	 * "order" extra to QuerendingdanActivity; any other status shows nothing.
	 */
	private Handler ensureHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				System.out.println("checkout" + msg);
				LoadingDialog.newInstance().dismiss();
				HashMap<String, Object> dataMap = (HashMap<String, Object>) msg.obj;
				if (dataMap != null) {
					if ("1".equals(dataMap.get("status") + "")) {
						Intent intent = new Intent(getActivity(), QuerendingdanActivity.class);
						intent.putExtra("order", dataMap);
						startActivity(intent);
					}
				}
			} else {
				if (getActivity() == null) {
					LoadingDialog.newInstance().dismiss();
				} else {
					LoadingDialog.newInstance().dismiss();
					StringUtil.toast(getActivity(), "网络异常，请检查网络");
				}
			}
		};
	};

	private void getData(ArrayList<CartItemInfo> cartItemInfos) {
		dataList.clear();
		for (int i = 0; i < cartItemInfos.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Prefixes the shop host to the relative thumbnail path.
			map.put("image", "http://www.shop.example/" + cartItemInfos.get(i).getThumb_url());
			map.put("title", cartItemInfos.get(i).getGoods_name());
			map.put("xianjia", cartItemInfos.get(i).getGoods_price());
			map.put("yuanjia", cartItemInfos.get(i).getMarket_price());
			// The count is stored with a three-character label. onItemClick recovers it with
			// substring(3): for example "数量：2" gives "2".
			map.put("num", "数量：" + cartItemInfos.get(i).getGoods_number());
			dataList.add(map);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		GouwucheAdapter.Entity et = (GouwucheAdapter.Entity) view.getTag();
		// 改变CheckBox的状态
		et.imgbtn.toggle();
		// 将CheckBox的选中状况记录下来
		adapter.getIsSelected().put(position, et.imgbtn.isChecked());
		// Both lists are read at the tapped position, which is valid only while goodsInfos and
		// dataList stay aligned.
		CartItemInfo goods = goodsInfos.get(position);
		HashMap<String, Object> map = dataList.get(position);
		// Drops every character but digits and dots: for example "￥12.50" gives 12.5, and with a
		// count of 2 the total moves by 25.0.
		double price = Double.parseDouble(map.get("xianjia").toString().replaceAll("[^0-9.]", ""));
		System.out.println(price);
		int count = Integer.parseInt(new StringBuilder(map.get("num").toString().substring(3)).toString());
		// Unticking subtracts the same amount and removes the first equal entry from each
		// selection list.
		if (et.imgbtn.isChecked()) {
			num++;
			System.out.println(count * price);
			totalPrice += count * price;
			delIds.add(goods.getRec_id());
			selected.add(goods);
			selectedList.add(map);
		} else {
			num--;
			totalPrice -= count * price;
			delIds.remove(goods.getRec_id());
			selected.remove(goods);
			selectedList.remove(map);
		}
		// Always shows two decimals, so 25.0 is displayed as 25.00.
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);
		// 当checkBox全部取消选中时，将删除按钮隐藏
		if (adapter.checkSelected()) {
			delBtn.setVisibility(View.VISIBLE);
		} else {
			delBtn.setVisibility(View.GONE);
		}
		id_jiesuanBtn.setText("结算(" + num + ")");
		id_yjz.setText("￥" + format.format(totalPrice));
		System.out.println(delIds);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_laji:
			// Deletion needs a network connection, a signed-in user and at least one ticked item;
			// otherwise the click does nothing.
			if (NetworkUtil.isNetworkConnected(getActivity()) && (userInfo != null) && !selected.isEmpty()) {
				LoadingDialog.newInstance().show(getActivity(), "");
				String str = "";
				// Each id becomes a repeated array parameter: for ids 5 and 9 this appends
				// "&rec_id[]=5&rec_id[]=9".
				for (int i = 0; i < delIds.size(); i++) {
					str += "&rec_id[]=" + delIds.get(i);
				}
				System.out.println("http://www.shop.example/profile/api/get_ecs_cartflow.php?step=drop_goods&user_id="
						+ userInfo.getUserId() + str);
				finalHttp.getMap("http://www.shop.example/profile/api/get_ecs_cartflow.php?step=drop_goods&user_id="
						+ userInfo.getUserId() + str, delHandler);
			}
			break;
		case R.id.id_jiesuanBtn:
			if (NetworkUtil.isNetworkConnected(getActivity()) && (userInfo != null) && !selected.isEmpty()) {
				LoadingDialog.newInstance().show(getActivity(), "");
				String strgoods = "";
				// Joins the ids with commas and no trailing comma, so ids 5 and 9 give "5,9".
				for (int i = 0; i < selected.size(); i++) {
					if (i != (selected.size() - 1)) {
						strgoods += selected.get(i).getRec_id() + ",";
					} else {
						strgoods += selected.get(i).getRec_id();
					}
				}
				System.out.println("http://www.shop.example/r/api/pay.php?act=checkout&uid=" + userInfo.getUserId()
						+ "&rids=" + strgoods);
				finalHttp.getMap("http://www.shop.example/r/api/pay.php?act=checkout&uid=" + userInfo.getUserId()
						+ "&rids=" + strgoods, ensureHandler);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Receives the delete response, whose success is reported as the text "success" under "result"
	 * rather than as a status code.
	 */
	private Handler delHandler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				if (msg.obj != null) {
					HashMap<String, Object> dataMap = (HashMap<String, Object>) msg.obj;
					System.out.println(dataMap);
					if ("success".equals(dataMap.get("result") + "")) {
						Toast.makeText(getActivity(), "删除成功", 1000).show();
						// Removes the ticked display maps, so the remaining rows move to new
						// positions.
						dataList.removeAll(selectedList);
						// Resets every checkbox entry to false for the shorter list, because the
						// old position keys no longer match the rows.
						adapter.clear();
						num = 0;
						totalPrice = 0;
						id_jiesuanBtn.setText("结算(" + num + ")");
						id_yjz.setText("￥" + 0 + ".00");
						// 保持商品列表与显示列表的位置一致
						goodsInfos.removeAll(selected);
						// Selections are cleared only after goodsInfos.removeAll has used them.
						selected.clear();
						delIds.clear();
						adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(getActivity(), "删除失败", 1000).show();
					}
				}
			} else {
				if (getActivity() == null) {
					LoadingDialog.newInstance().dismiss();
				} else {
					LoadingDialog.newInstance().dismiss();
					StringUtil.toast(getActivity(), "网络异常，请检查网络");
				}
			}
		};
	};

	@Override
	public void onResume() {
		super.onResume();
		// All selection state is reset before the reload, so stale position keys and totals from a
		// previous list do not carry over.
		dataList.clear();
		adapter.clear();
		selected.clear();
		selectedList.clear();
		delIds.clear();
		adapter.notifyDataSetChanged();
		num = 0;
		totalPrice = 0;
		id_jiesuanBtn.setText("结算(" + num + ")");
		id_yjz.setText("￥" + 0 + ".00");
		delBtn.setVisibility(View.GONE);
		if (NetworkUtil.isNetworkConnected(getActivity()) && (userInfo != null)) {
			LoadingDialog.newInstance().show(getActivity(), "");
			System.out.println("http://www.shop.example/r/api/pay.php?act=checkout&uid=" + userInfo.getUserId());
			// Fetches the cart using only the user id; the reply goes to getHandler.
			finalHttp.getMap("http://www.shop.example/r/api/pay.php?act=checkout&uid=" + userInfo.getUserId(),
					getHandler);
		}
	}

	public static class GouwucheAdapter extends BaseAdapter {

		/**
		 * Replaced in the constructor by the caller's list, so the adapter and the fragment read
		 * the same rows.
		 */
		private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
		private LayoutInflater inflater;
		private Context context;
		private FinalBitmap finalBitmap;
		// 用来控制CheckBox的选中状况
		private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

		/**
		 * initDate seeds a false entry for each row present at construction time.
		 */
		public GouwucheAdapter(Context context, ArrayList<HashMap<String, Object>> list) {
			this.context = context;
			dataList = list;
			finalBitmap = AppApplication.instance.getFinalBitmap();
			inflater = LayoutInflater.from(context);
			initDate();
		}

		// 初始化isSelected的数据
		private void initDate() {
			for (int i = 0; i < dataList.size(); i++) {
				getIsSelected().put(i, false);
			}
		}

		/**
		 * Returns the live map, which callers change directly; it is static, so every adapter
		 * instance shares it.
		 */
		public HashMap<Integer, Boolean> getIsSelected() {
			return isSelected;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rebuilds the entries with one false value per current row.
		 */
		public void clear() {
			isSelected.clear();
			for (int i = 0; i < dataList.size(); i++) {
				getIsSelected().put(i, false);
			}
		}

		/**
		 * True as soon as any entry is true; an empty map gives false.
		 */
		public boolean checkSelected() {
			Collection<Boolean> col = isSelected.values();
			Iterator<Boolean> iterator = col.iterator();
			while (iterator.hasNext()) {
				Boolean value = iterator.next();
				if (value) {
					return true;
				}
			}
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh Entity is used only for a new row; recycled rows reuse the one kept in their
			// tag.
			Entity entity = new Entity();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.gouwuche_item, null);
				entity.image = (ImageView) convertView.findViewById(R.id.tushu_img);
				entity.title = (TextView) convertView.findViewById(R.id.title);
				entity.xianjia = (TextView) convertView.findViewById(R.id.xianjia);
				entity.yuanjia = (TextView) convertView.findViewById(R.id.yuanjia);
				entity.num = (TextView) convertView.findViewById(R.id.count);
				entity.imgbtn = (CheckBox) convertView.findViewById(R.id.checkbox);
				convertView.setTag(entity);
			} else {
				entity = (Entity) convertView.getTag();
			}

			// 复用的条目按记录的选中状况勾选
			entity.imgbtn.setChecked(Boolean.TRUE.equals(getIsSelected().get(position)));
			// The URL is built by string concatenation, so a missing image value turns into the
			// text "null".
			finalBitmap.display(entity.image, dataList.get(position).get("image") + "");
			entity.title.setText((String) dataList.get(position).get("title"));
			entity.xianjia.setText((String) dataList.get(position).get("xianjia"));
			entity.yuanjia.setText((String) dataList.get(position).get("yuanjia"));
			entity.num.setText((String) dataList.get(position).get("num"));
			// With the checkbox disabled, taps reach the row's onItemClick, which toggles the box
			// itself.
			entity.imgbtn.setEnabled(false);
			return convertView;
		}

		/**
		 * Holds a row's views; getView stores it as the row tag and onItemClick reads it back.
		 */
		class Entity {
			ImageView image;
			TextView title;
			TextView yuanjia;
			TextView xianjia;
			TextView num;
			CheckBox imgbtn;
		}
	}
}
