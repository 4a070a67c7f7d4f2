/*
 * Lists the signed-in user's orders under four tabs and loads them ten at a time. showTab resets
 * the paging state and calls loadData, which clears the lists on refresh or moves to the next
 * page, builds that tab's URL and sends the reply to a ListHandler bound to the tab. The handler
 * parses the reply into the list for that tab, recomputes totalPage and refreshes the adapter. The
 * adapter's count, items and row layout all switch on the current tab. Scrolling to the end asks
 * for the next page, and tapping a row opens a detail screen chosen by the tab.
 */
package com.dalvatra.meiliwenhua.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalBitmap;
import com.wangli.FinalDb;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.OrderGoodsInfo;
import com.dalvatra.meiliwenhua.entity.OrderGoodsInfoTemp;
import com.dalvatra.meiliwenhua.entity.OrderGoodsInfoTemp1;
import com.dalvatra.meiliwenhua.entity.OrderInfo;
import com.dalvatra.meiliwenhua.entity.OrderInfoTemp;
import com.dalvatra.meiliwenhua.entity.OrderInfoTemp1;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.util.OrderUtil;
import com.dalvatra.meiliwenhua.util.UrlServer;
import com.dalvatra.meiliwenhua.widget.DingdanzhongxinFooterView;
import com.dalvatra.meiliwenhua.widget.DingdanzhongxinHeaderView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 订单中心：全部（getmallorder_app）、待收货（type 6）、待评价（type 5）、已评价（getmallorder_pj）
 */
public class DingdanzhongxinActivity extends SubActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	/**
	 * The tab indices are also positions in tabTexts and tabViews, and they are the values held in
	 * tab.
	 */
	private static final int TAB_QUANBU = 0;
	private static final int TAB_DAISHOUHUO = 1;
	private static final int TAB_DAIPINGJIA = 2;
	private static final int TAB_YIPINGJIA = 3;

	private RelativeLayout exit;
	/**
	 * Indexed by the TAB_ constants and filled in init from parallel id arrays in the same order.
	 */
	private TextView[] tabTexts = new TextView[4];
	private View[] tabViews = new View[4];
	private ListView listView;
	private DingdanAdapter adapter;
	private DingdanzhongxinFooterView footerView;

	/**
	 * One list per reply shape: tempOrders for the all-orders tab, orders for both pending tabs,
	 * pjOrders for the reviewed tab. The adapter reads only the one that matches tab.
	 */
	private ArrayList<OrderInfoTemp> tempOrders = new ArrayList<OrderInfoTemp>();
	private ArrayList<OrderInfo> orders = new ArrayList<OrderInfo>();
	private ArrayList<OrderInfoTemp1> pjOrders = new ArrayList<OrderInfoTemp1>();

	private FinalHttp finalHttp;
	private FinalBitmap finalBitmap;
	private FinalDb finalDb;
	private UserInfo userInfo;
	private OrderUtil orderUtil;

	/**
	 * The adapter and ListHandler both read this. Changing it without reloading would make the
	 * adapter index a list for another tab.
	 */
	private int tab = TAB_QUANBU;
	/**
	 * When true, the next loadData starts again at page 1 and clears every list. When false, it
	 * moves on by one page.
	 */
	private boolean isRefresh = true;
	private int page = 1;
	/**
	 * Starts at 1 so the first request passes the page check, then is replaced from each reply's
	 * total.
	 */
	private int totalPage = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dingdanzhongxin_activity);
		init();
	}

	void init() {
		finalHttp = AppApplication.instance.getFinalHttp();
		finalDb = AppApplication.instance.getFinalDb();
		finalBitmap = AppApplication.instance.getFinalBitmap();
		// The first stored UserInfo is treated as the signed-in user. With none, userInfo stays
		// null and loadData sends no request.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}
		orderUtil = new OrderUtil(this);

		int[] tabIds = { R.id.quanbu, R.id.daishouhuo, R.id.daipingjia, R.id.yipingjia };
		int[] textIds = { R.id.text1, R.id.text2, R.id.text3, R.id.text4 };
		int[] viewIds = { R.id.view1, R.id.view2, R.id.view3, R.id.view4 };
		for (int i = 0; i < 4; i++) {
			findViewById(tabIds[i]).setOnClickListener(this);
			tabTexts[i] = (TextView) findViewById(textIds[i]);
			tabViews[i] = findViewById(viewIds[i]);
		}
		exit = (RelativeLayout) findViewById(R.id.back);
		exit.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.id_ddzxListview);
		footerView = new DingdanzhongxinFooterView(this);
		// The footer is not selectable. It occupies the position just after the last adapter row.
		listView.addFooterView(footerView, null, false);
		adapter = new DingdanAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		// Highlights the first tab and starts its first load.
		showTab(TAB_QUANBU);
	}

	/**
	 * Greys every tab, highlights the chosen one, then resets paging and reloads. Tapping the tab
	 * already shown also reloads it from page 1.
	 */
	private void showTab(int newTab) {
		for (int i = 0; i < 4; i++) {
			tabTexts[i].setTextColor(0xff666666);
			tabViews[i].setBackgroundColor(0xf8f8f8);
		}
		tabTexts[newTab].setTextColor(0xfffe6599);
		tabViews[newTab].setBackgroundColor(0xfffe6599);
		tab = newTab;
		isRefresh = true;
		loadData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.quanbu:
			showTab(TAB_QUANBU);
			break;
		case R.id.daishouhuo:
			showTab(TAB_DAISHOUHUO);
			break;
		case R.id.daipingjia:
			showTab(TAB_DAIPINGJIA);
			break;
		case R.id.yipingjia:
			showTab(TAB_YIPINGJIA);
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The footer row sits at position getCount(), so taps on it are ignored.
		if (position >= adapter.getCount()) {
			return;
		}
		Intent intent;
		// Each tab's list holds a different type, so the list read and the detail screen must both
		// match the tab. The default branch covers TAB_YIPINGJIA.
		switch (tab) {
		case TAB_QUANBU:
			intent = new Intent(this, OrderDetailActivity.class);
			intent.putExtra("orderinfo", tempOrders.get(position));
			break;
		case TAB_DAISHOUHUO:
			intent = new Intent(this, DingdangzhongxinDetailActivity.class);
			intent.putExtra("orderinfo", orders.get(position));
			break;
		case TAB_DAIPINGJIA:
			intent = new Intent(this, DaiPJOrderDetailActivity.class);
			intent.putExtra("orderinfo", orders.get(position));
			break;
		default:
			intent = new Intent(this, PJOrderDetailActivity.class);
			intent.putExtra("orderinfo", pjOrders.get(position));
			break;
		}
		startActivity(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// getCount() here includes the footer, so this fires when scrolling stops with the footer
		// visible.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			isRefresh = false;
			loadData();
		}
	}

	// Requests the first page (on refresh) or the next page of the current tab
	private void loadData() {
		// All three lists are cleared, not only the current one, so a tab switch never shows rows
		// left over from the previous tab.
		if (isRefresh) {
			page = 1;
			totalPage = 1;
			tempOrders.clear();
			orders.clear();
			pjOrders.clear();
			adapter.notifyDataSetChanged();
			showFooter();
		} else {
			page++;
		}
		// Stops paging once page passes totalPage. For example, with totalPage 3, the scroll after
		// page 3 sets page to 4 and returns without a request. A totalPage of 0 blocks every
		// further load until a refresh.
		if (page > totalPage) {
			return;
		}
		// With no network or no stored user, nothing is sent and no dialog is shown.
		if (NetworkUtil.isNetworkConnected(this) && userInfo != null) {
			String url;
			switch (tab) {
			case TAB_QUANBU:
				url = UrlServer.ORDER_INFO_URL1 + "?uid=" + userInfo.getUserId() + "&page=" + page + "&pageSize=" + 10;
				break;
			case TAB_DAISHOUHUO:
			case TAB_DAIPINGJIA:
				// The two pending tabs share one endpoint and one reply shape and differ only in
				// type: 6 for 待收货 and 5 for 待评价.
				url = UrlServer.GET_ORDERLIST_URL + "?type=" + (tab == TAB_DAISHOUHUO ? 6 : 5) + "&user_id="
						+ userInfo.getUserId() + "&currentPage=" + page + "&pageSize=" + 10;
				break;
			default:
				url = UrlServer.ORDER_INFO_URL2 + "?uid=" + userInfo.getUserId() + "&page=" + page + "&pageSize=" + 10;
				break;
			}
			// ListHandler closes this dialog on every reply, including failures.
			LoadingDialog.newInstance().show(this, "");
			// The handler records the tab at request time, so a late reply can be recognised.
			finalHttp.getMap(url, new ListHandler(tab));
		}
	}

	private void showFooter() {
		// The footer's first child, the end marker, shows only when the last page is reached and
		// at least one row exists. A refresh clears the lists first, so it is hidden while the
		// first page loads.
		boolean end = page >= totalPage && adapter.getCount() > 0;
		footerView.getChildAt(0).setVisibility(end ? View.VISIBLE : View.GONE);
	}

	// Reply of one list request; replies for a tab no longer shown are dropped
	private class ListHandler extends Handler {
		private int requestTab;

		ListHandler(int requestTab) {
			this.requestTab = requestTab;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			LoadingDialog.newInstance().dismiss();
			if (msg.what != 0) {
				Toast.makeText(DingdanzhongxinActivity.this, "链接超时", Toast.LENGTH_SHORT).show();
				return;
			}
			// A reply for a tab the user has left is dropped, so it cannot append rows to the
			// wrong list.
			if (requestTab != tab || msg.obj == null) {
				return;
			}
			HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
			// The all-orders and reviewed endpoints report success as status "1", while the
			// pending endpoint uses result "success". Prefixing "" turns a missing key into
			// "null", which fails both tests.
			boolean mall = requestTab == TAB_QUANBU || requestTab == TAB_YIPINGJIA;
			boolean ok = mall ? "1".equals("" + result.get("status")) : "success".equals("" + result.get("result"));
			if (!ok) {
				Toast.makeText(DingdanzhongxinActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
				return;
			}
			// the total is the item count; pages of 10
			String total = "" + result.get(mall ? "total" : "totalPage");
			if (!"".equals(total) && !"null".equals(total)) {
				int totalCount = Integer.parseInt(total);
				// Rounds up. For example, 25 gives 2 + 1 = 3 pages, 20 gives 2, and 0 gives 0,
				// which stops further paging.
				totalPage = totalCount % 10 == 0 ? totalCount / 10 : totalCount / 10 + 1;
			} else {
				totalPage = 0;
			}
			// data is serialized back to JSON with Gson and parsed into the tab's entity type. A
			// reply whose data is not a list adds nothing but still refreshes the list and footer.
			if (result.get("data") instanceof ArrayList) {
				Gson gson = new Gson();
				String json = gson.toJson(result.get("data"));
				if (requestTab == TAB_QUANBU) {
					ArrayList<OrderInfoTemp> temp = gson.fromJson(json, new TypeToken<ArrayList<OrderInfoTemp>>() {
					}.getType());
					tempOrders.addAll(temp);
				} else if (requestTab == TAB_YIPINGJIA) {
					ArrayList<OrderInfoTemp1> temp = gson.fromJson(json, new TypeToken<ArrayList<OrderInfoTemp1>>() {
					}.getType());
					pjOrders.addAll(temp);
				} else {
					ArrayList<OrderInfo> temp = gson.fromJson(json, new TypeToken<ArrayList<OrderInfo>>() {
					}.getType());
					orders.addAll(temp);
				}
			}
			adapter.notifyDataSetChanged();
			showFooter();
			if (adapter.getCount() == 0) {
				Toast.makeText(DingdanzhongxinActivity.this, "暂无订单", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Treats handle as a comma-separated list of codes with spaces removed and looks for an exact
	 * code. Wrapping both sides in commas makes "2" match "1,2,3" but not "12". A null handle
	 * gives false.
	 */
	private static boolean hasHandle(String handle, String code) {
		return handle != null && ("," + handle.replace(" ", "") + ",").contains("," + code + ",");
	}

	/**
	 * Reads the activity's lists directly and switches on tab in every method, so it must be
	 * refreshed after tab or a list changes.
	 */
	class DingdanAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;

		public DingdanAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			switch (tab) {
			case TAB_QUANBU:
				return tempOrders.size();
			case TAB_YIPINGJIA:
				return pjOrders.size();
			default:
				return orders.size();
			}
		}

		@Override
		public Object getItem(int position) {
			switch (tab) {
			case TAB_QUANBU:
				return tempOrders.get(position);
			case TAB_YIPINGJIA:
				return pjOrders.get(position);
			default:
				return orders.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are reused through the Entity tag. The header view is created once per row,
			// while the goods rows are rebuilt on every bind.
			Entity entity;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.dingdanzhongxin_item, null);
				entity = new Entity();
				entity.header = new DingdanzhongxinHeaderView(context);
				((LinearLayout) convertView.findViewById(R.id.ddzx_head)).addView(entity.header);
				entity.goods = (LinearLayout) convertView.findViewById(R.id.ddzx_goods);
				entity.total = (TextView) convertView.findViewById(R.id.ddzx_total);
				entity.del = (TextView) convertView.findViewById(R.id.ddzx_del);
				entity.confirm = (TextView) convertView.findViewById(R.id.ddzx_confirm);
				convertView.setTag(entity);
			} else {
				entity = (Entity) convertView.getTag();
			}
			// A reused row still carries the previous order's goods and buttons. Both are cleared
			// and hidden here and shown again only if this order allows them.
			entity.goods.removeAllViews();
			entity.del.setVisibility(View.GONE);
			entity.confirm.setVisibility(View.GONE);
			int count = 0;
			if (tab == TAB_QUANBU) {
				final OrderInfoTemp info = tempOrders.get(position);
				entity.header.setTextView("订单号：" + info.getOrdersn());
				ArrayList<OrderGoodsInfoTemp> goods = info.getGoodsinfo();
				if (goods != null) {
					for (OrderGoodsInfoTemp g : goods) {
						// Real orders show the market price and the sale price. Otherwise the
						// points price with "积分" is shown and the second price is left empty.
						boolean real = info.getIsreal() == 1;
						entity.goods.addView(goodsView(g.getImgurl(), g.getGoodsname(),
								real ? g.getMarket_price() : g.getGood_integral() + "积分", real ? g.getGoods_price() : "",
								g.getNumbers()));
						// count adds up item quantities, and a quantity that is not a number
						// counts as 0. For example, quantities "2" and "1" give 共3件.
						count += parseNum(g.getNumbers());
					}
				}
				if (info.getIsreal() == 1) {
					entity.total.setText("共" + count + "件  合计：" + info.getTotal());
				} else {
					entity.total.setText("共" + count + "件  合计：" + info.getIntegral() + "积分");
				}
				// Handle code "2" shows the delete button and "9" shows the confirm button. Each
				// passes the list, position and this adapter to OrderUtil.
				if (hasHandle(info.getHandle(), "2")) {
					entity.del.setVisibility(View.VISIBLE);
					entity.del.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							orderUtil.removeOrder(info.getOrder_id(), tempOrders, position, DingdanAdapter.this);
						}
					});
				}
				if (hasHandle(info.getHandle(), "9")) {
					entity.confirm.setVisibility(View.VISIBLE);
					entity.confirm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							orderUtil.ensureOrder(info.getOrder_id(), tempOrders, position, DingdanAdapter.this);
						}
					});
				}
			} else if (tab == TAB_YIPINGJIA) {
				OrderInfoTemp1 info = pjOrders.get(position);
				entity.header.setTextView("完成时间：" + info.getFtime());
				ArrayList<OrderGoodsInfoTemp1> goods = info.getInfo();
				String totalFee = "";
				if (goods != null && goods.size() > 0) {
					// The reviewed reply has no order-level total, so the first goods item's
					// total_fee is shown for the order.
					totalFee = goods.get(0).getTotal_fee();
					for (OrderGoodsInfoTemp1 g : goods) {
						entity.goods.addView(goodsView(g.getImg(), g.getGoods_name(), g.getMarket_price(),
								g.getGoods_price(), g.getNum()));
						count += parseNum(g.getNum());
					}
				}
				entity.total.setText("共" + count + "件  合计：" + totalFee);
			} else {
				OrderInfo info = orders.get(position);
				entity.header.setTextView("订单号：" + info.getOrder_sn());
				ArrayList<OrderGoodsInfo> goods = info.getGoods();
				if (goods != null) {
					for (OrderGoodsInfo g : goods) {
						entity.goods.addView(goodsView(g.getGoods_thumb(), g.getGoods_name(), g.getMarket_price(),
								g.getShop_price(), g.getNum()));
						count += parseNum(g.getNum());
					}
				}
				// Pending orders show the order time in place of a total.
				entity.total.setText("共" + count + "件  下单时间：" + info.getAdd_time());
			}
			return convertView;
		}

		private View goodsView(String image, String name, String oldprice, String newprice, String num) {
			View view = inflater.inflate(R.layout.dingdangcenter_item_item, null);
			// The image path is joined to BASE_URL with a slash.
			finalBitmap.display((ImageView) view.findViewById(R.id.tushu_img), UrlServer.BASE_URL + "/" + image);
			((TextView) view.findViewById(R.id.title)).setText(name);
			((TextView) view.findViewById(R.id.textView1)).setText(oldprice);
			((TextView) view.findViewById(R.id.textView2)).setText(newprice);
			((TextView) view.findViewById(R.id.count)).setText("数量：" + num);
			return view;
		}

		/**
		 * Returns 0 for text that Integer.parseInt rejects, including null, so a bad quantity does
		 * not break the row.
		 */
		private int parseNum(String num) {
			try {
				return Integer.parseInt(num);
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		/**
		 * Holds the views of one row and is kept as that row's tag.
		 */
		class Entity {
			DingdanzhongxinHeaderView header;
			LinearLayout goods;
			TextView total;
			TextView del;
			TextView confirm;
		}
	}
}
