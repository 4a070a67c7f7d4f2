/*
 * Shows the current user's points-redemption cart and lets the user select items, delete them or
 * go to checkout. Each onResume clears all selection state and requests the cart by user id.
 * getHandler turns the reply into PresentCartItem objects in goodsInfos and display maps in
 * dataList, which GouwucheAdapter renders. Row clicks toggle a checkbox and keep num, totalPrice,
 * delIds, selected and selectedList in step, with goodsInfos and dataList indexed by the same row
 * position. Deleting sends the selected record ids to the server, delHandler drops those rows on
 * success, and checkout passes the selected items to CartduihuanActivity.
 */
package com.dalvatra.meiliwenhua.activity;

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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.PresentCartItem;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.widget.NoScrollListView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class JiFenCartActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private NoScrollListView listView;
	/**
	 * Display rows for the list; the adapter holds this same list instance, so clearing or
	 * refilling it here changes what is shown after notifyDataSetChanged.
	 */
	private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Display maps of the checked rows, used after a successful delete to remove exactly those
	 * rows from dataList.
	 */
	private ArrayList<HashMap<String, Object>> selectedList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Cart items parsed from the server reply, in the same order as dataList, so one row position
	 * indexes both lists.
	 */
	private ArrayList<PresentCartItem> goodsInfos = new ArrayList<PresentCartItem>();
	private GouwucheAdapter adapter;
	private TextView id_yjz;// 总总金额
	private TextView yunfei;// 运费
	private Button id_jiesuanBtn;// 结算按钮
	private FinalHttp finalHttp;
	private FinalBitmap finalBitmap;
	private UserInfo userInfo;
	private FinalDb finalDb;
	private ImageView delBtn;
	private RelativeLayout back;
	private int num = 0;// 选中商品的数量
	private int totalPrice = 0;// 选中商品的总金额
	private ArrayList<String> delIds = new ArrayList<String>();// 选中商品的id
	private ArrayList<PresentCartItem> selected = new ArrayList<PresentCartItem>();// 选中的商品

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.presentcart_activity);
		findViews();
		initViews();
	}

	@Override
	protected void findViews() {
		listView = (NoScrollListView) findViewById(R.id.id_gwcListview);
		id_yjz = (TextView) findViewById(R.id.id_yjz);
		yunfei = (TextView) findViewById(R.id.yunfei);
		id_jiesuanBtn = (Button) findViewById(R.id.id_jiesuanBtn);
		delBtn = (ImageView) findViewById(R.id.id_laji);
		back = (RelativeLayout) findViewById(R.id.back);
	}

	@Override
	protected void initViews() {
		finalBitmap = AppApplication.instance.getFinalBitmap();
		finalDb = AppApplication.instance.getFinalDb();
		finalHttp = AppApplication.instance.getFinalHttp();
		// The first stored UserInfo is taken as the current user; if none is stored userInfo stays
		// null, and onResume, delete and checkout all return early.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		totalPrice = 0;
		num = 0;
		// The adapter is built while dataList is still empty, so it starts with no selection
		// flags; getHandler fills the rows later.
		adapter = new GouwucheAdapter(this, dataList);
		listView.setAdapter(adapter);
		listView.setFocusable(true);
		// A transparent selector hides the default row highlight, leaving the checkbox as the only
		// visible selection state.
		listView.setSelector(new ColorDrawable(0));
		listView.setOnItemClickListener(this);
		dataList.clear();
		// 添加点击侦听事件
		id_jiesuanBtn.setOnClickListener(this);
		delBtn.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	/**
	 * Receives the getcart reply: what 0 carries the parsed response map, and any other what is
	 * ignored.
	 */
	private Handler getHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				LoadingDialog.newInstance().dismiss();
				System.out.println(msg);
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> dataMap = (HashMap<String, Object>) msg.obj;
					// Comparing the string form means a missing status becomes "null" and counts
					// as failure, leaving the list as empty as onResume left it.
					if ("1".equals("" + dataMap.get("status"))) {
						@SuppressWarnings("unchecked")
						ArrayList<HashMap<String, Object>> goodsList = (ArrayList<HashMap<String, Object>>) dataMap
								.get("data");
						// An empty cart skips the rebuild, so dataList stays as onResume cleared
						// it.
						if (goodsList.size() > 0) {
							dataList.clear();
							goodsInfos.clear();
							for (int i = 0; i < goodsList.size(); i++) {
								// Each entry is turned back into JSON and parsed again so Gson can
								// map the generic map onto PresentCartItem fields.
								Gson gson = new Gson();
								PresentCartItem cartItemInfo = gson.fromJson(
										gson.toJson(goodsList.get(i)),
										PresentCartItem.class);
								goodsInfos.add(cartItemInfo);
							}
							getData(goodsInfos);
							adapter.notifyDataSetChanged();
						}
					}

				}
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Rebuilds dataList from the parsed items in the same order, one map per item; the image value
	 * prefixes the thumbnail path with the server host, and num carries the label prefix 数量： that
	 * onItemClick strips off again.
	 */
	private void getData(ArrayList<PresentCartItem> cartItemInfos) {
		dataList.clear();
		for (int i = 0; i < cartItemInfos.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("image", "http://app-host.example/"
					+ cartItemInfos.get(i).getThumb_url());
			map.put("title", cartItemInfos.get(i).getGoods_name());
			map.put("xianjia", cartItemInfos.get(i).getIntegral());
			map.put("yuanjia", cartItemInfos.get(i).getMarket_price());
			map.put("num", "数量：" + cartItemInfos.get(i).getGoods_number());
			dataList.add(map);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tag is the holder set in getView; because the checkbox is disabled there, this
		// toggle is the only way a row's selection changes.
		GouwucheAdapter.Entity et = (GouwucheAdapter.Entity) view.getTag();
		et.imgbtn.toggle();

		// Records the new state by position so getView redraws the checkbox correctly when row
		// views are recycled.
		adapter.getIsSelected().put(position, et.imgbtn.isChecked());
		PresentCartItem goods = goodsInfos.get(position);
		HashMap<String, Object> map = dataList.get(position);
		int price = Integer.parseInt(map.get("xianjia").toString());
		System.out.println(price);
		// The num text is 数量： followed by the count, and that prefix is three characters, so
		// substring(3) leaves the number; for example xianjia 50 with 数量：2 adds or subtracts 100
		// from totalPrice.
		int count = Integer.parseInt(map.get("num").toString().substring(3));
		if (et.imgbtn.isChecked()) {
			num++;
			System.out.println(price * count);
			totalPrice += price * count;
			// Checking appends to the selection lists and unchecking removes the same objects, so
			// the lists hold only the rows currently checked.
			delIds.add(goods.getRec_id());
			selected.add(goods);
			selectedList.add(map);
		} else {
			num--;
			totalPrice -= price * count;
			delIds.remove(goods.getRec_id());
			selected.remove(goods);
			selectedList.remove(map);
		}
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);
		// The delete icon is shown only while at least one flag in the adapter's map is true.
		if (adapter.checkSelected()) {
			delBtn.setVisibility(View.VISIBLE);
		} else {
			delBtn.setVisibility(View.GONE);
		}
		id_jiesuanBtn.setText("结算(" + num + ")");
		id_yjz.setText(totalPrice + "");
		System.out.println(delIds);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// Deleting needs a network connection, a stored user and at least one selected item;
		// otherwise the click does nothing and no dialog appears.
		case R.id.id_laji:
			if (!NetworkUtil.isNetworkConnected(this) || userInfo == null
					|| selected.isEmpty()) {
				return;
			}
			LoadingDialog.newInstance().show(this, "");
			String str = "";
			// Joins the selected record ids, separated by commas, for the rec_ids query parameter.
			for (int i = 0; i < delIds.size(); i++) {
				if (i == delIds.size() - 1) {
					if (i == 1) {
						str = str + delIds.get(i) + ",";
					} else {
						str = str + delIds.get(i);
					}
				} else {
					str = str + delIds.get(i) + ",";
				}
			}
			System.out.println("http://app-host.example/r/api/credit_goods.php?"
					+ "act=dropgoods&rec_ids=" + str);
			// The reply arrives on delHandler, which dismisses the loading dialog shown above.
			finalHttp.getMap("http://app-host.example/r/api/credit_goods.php?"
					+ "act=dropgoods&rec_ids=" + str, delHandler);
			break;
		case R.id.id_jiesuanBtn:
			if (!NetworkUtil.isNetworkConnected(this) || userInfo == null) {
				return;
			}
			// Only checked items go to CartduihuanActivity, as the goodsinfo extra; with none
			// checked a toast asks the user to pick one.
			if (!selected.isEmpty()) {
				intent = new Intent(JiFenCartActivity.this,
						CartduihuanActivity.class);
				intent.putExtra("goodsinfo", selected);
				startActivity(intent);
			} else {
				Toast.makeText(this, "请选择商品", 1000).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles the dropgoods reply: on status 1 it shows the returned data as a toast and removes
	 * the selected rows from both lists.
	 */
	private Handler delHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				LoadingDialog.newInstance().dismiss();
				@SuppressWarnings({ "unchecked" })
				HashMap<String, Object> dataMap = (HashMap<String, Object>) msg.obj;
				if (msg.obj == null) {
					break;
				}
				System.out.println(dataMap);
				if ("1".equals("" + dataMap.get("status"))) {
					Toast.makeText(JiFenCartActivity.this,
							"" + dataMap.get("data"), 1000).show();

					dataList.removeAll(selectedList);
					// keep goodsInfos aligned with dataList positions
					goodsInfos.removeAll(selected);
					// Counters and labels return to zero because no remaining row is checked after
					// the delete.
					num = 0;
					totalPrice = 0;
					id_jiesuanBtn.setText("结算(" + num + ")");
					id_yjz.setText("0");
					selected.clear();
					selectedList.clear();
					delIds.clear();
					// Resets each remaining position to unchecked; positions shift after removal,
					// so keeping the old flags would mark the wrong rows.
					adapter.clear();
					delBtn.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(JiFenCartActivity.this, "删除失败", 1000).show();

				}

				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		dataList.clear();
		selected.clear();
		selectedList.clear();
		delIds.clear();
		adapter.clear();
		adapter.notifyDataSetChanged();
		num = 0;
		totalPrice = 0;
		id_jiesuanBtn.setText("结算(" + num + ")");
		id_yjz.setText("0");
		delBtn.setVisibility(View.GONE);
		// Without a network connection or a stored user, the cleared, empty list stays on screen.
		if (!NetworkUtil.isNetworkConnected(this) || userInfo == null) {
			return;
		}
		LoadingDialog.newInstance().show(this, "");
		System.out.println("http://app-host.example/r/api/credit_goods.php?" + "act=getcart&uid="
				+ userInfo.getUserId());
		finalHttp.getMap("http://app-host.example/r/api/credit_goods.php?" + "act=getcart&uid="
				+ userInfo.getUserId(), getHandler);
	}

	/**
	 * List adapter over the activity's dataList, with checked flags per position kept in a static
	 * map that every adapter instance shares.
	 */
	public static class GouwucheAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
		private FinalBitmap finalBitmap;
		/**
		 * Static, so flags written through one adapter instance are seen by any other until
		 * clear() runs.
		 */
		private static HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

		public GouwucheAdapter(Context context,
				ArrayList<HashMap<String, Object>> dataList) {
			this.context = context;
			this.dataList = dataList;
			finalBitmap = AppApplication.instance.getFinalBitmap();
			inflater = LayoutInflater.from(context);
			initDate();
		}

		private void initDate() {
			for (int i = 0; i < dataList.size(); i++) {
				getIsSelected().put(i, false);
			}
		}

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
		 * Empties the flag map and then writes false for each current row, so positions beyond the
		 * end of dataList lose their entries.
		 */
		public void clear() {
			isSelected.clear();
			for (int i = 0; i < dataList.size(); i++) {
				getIsSelected().put(i, false);
			}
		}

		/**
		 * Returns true as soon as any flag is true; an empty map gives false.
		 */
		public boolean checkSelected() {
			boolean flag = false;
			Collection<Boolean> col = isSelected.values();
			for (Iterator<Boolean> iterator = col.iterator(); iterator
					.hasNext();) {
				Boolean value = iterator.next();
				if (value) {
					flag = true;
					break;
				}

			}
			return flag;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Entity entity = new Entity();
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.gouwuche_item, null);
				entity.image = (ImageView) convertView
						.findViewById(R.id.tushu_img);
				entity.title = (TextView) convertView.findViewById(R.id.title);
				entity.xianjia = (TextView) convertView
						.findViewById(R.id.xianjia);
				entity.yuanjia = (TextView) convertView
						.findViewById(R.id.yuanjia);
				entity.num = (TextView) convertView.findViewById(R.id.count);

				entity.imgbtn = (CheckBox) convertView
						.findViewById(R.id.checkbox);

				convertView.setTag(entity);
			} else {
				entity = (Entity) convertView.getTag();
			}
			// A recycled row's checkbox may still show another row's state, so it is toggled only
			// when it differs from this position's flag; a missing flag counts as unchecked.
			if (entity.imgbtn.isChecked() != Boolean.TRUE.equals(getIsSelected().get(position))) {
				entity.imgbtn.toggle();
			}
			finalBitmap.display(entity.image,
					"" + dataList.get(position).get("image"));
			entity.title.setText((String) dataList.get(position).get("title"));

			entity.xianjia.setText(dataList.get(position).get("xianjia") + "积分");
			entity.yuanjia.setText((String) dataList.get(position).get(
					"yuanjia"));
			entity.num.setText((String) dataList.get(position).get("num"));

			// With the checkbox disabled, row clicks handled by onItemClick are the only way to
			// change selection.
			entity.imgbtn.setEnabled(false);
			return convertView;
		}

		/**
		 * View holder for one row's child views, stored in the row view's tag.
		 */
		class Entity {
			private ImageView image;
			private TextView title;
			private TextView xianjia;
			private TextView yuanjia;
			private TextView num;
			private CheckBox imgbtn;
		}

	}

}
