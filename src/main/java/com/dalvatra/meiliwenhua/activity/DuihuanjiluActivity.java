/*
 * Shows the signed-in user's exchange orders in a paged list with two tabs, loading each page over
 * HTTP and adding the results to the list. Tab clicks, onResume and reaching the bottom of the
 * list all go through loadData, which uses the type, page, totalPage and isRefresh fields to build
 * the request. The handler parses the reply into OrderInfo objects and adds them to orderInfos.
 * That list is the same object DuihuanAdapter renders, so changes appear after
 * notifyDataSetChanged. Tapping a row opens DuihuanjiluDetailActivity with the chosen order.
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
import com.dalvatra.meiliwenhua.entity.OrderInfo;
import com.dalvatra.meiliwenhua.entity.UserInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DuihuanjiluActivity extends SubActivity implements View.OnClickListener,
AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
	private RelativeLayout rldaishouhuo, rlyishouhuo, exit;
	private TextView tvdaishouhuo, tvyishouhuo;
	private View vdaishouhuo, vyishouhuo;
	private DuihuanAdapter adapter;
	private ListView listView;
	private ArrayList<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> datainfo = new ArrayList<HashMap<String, Object>>();
	/**
	 * Shared by reference with the adapter, so every clear or add here must be followed by
	 * adapter.notifyDataSetChanged() on the main thread.
	 */
	private ArrayList<OrderInfo> orderInfos = new ArrayList<OrderInfo>();

	private FinalHttp finalHttp;
	private FinalBitmap finalBitmap;
	private FinalDb finalDb;
	private UserInfo userInfo;

	/**
	 * When true, the next loadData call restarts at page 1 and drops the current rows; when false,
	 * it fetches the following page.
	 */
	private boolean isRefresh = true;
	private int page = 1;
	/**
	 * Page count worked out from the server's item count in the handler; reset to 1 on refresh so
	 * the request for the first page always passes the page check.
	 */
	private int totalPage = 1;
	/**
	 * Sent as the type query parameter: 6 for the first tab and 5 for the second, set by
	 * getDaiShouHuo and getYiShouHuo.
	 */
	private int type = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.duihuanjilu_activity);
		init();
	}

	void init() {
		finalHttp = AppApplication.instance.getFinalHttp();
		finalDb = AppApplication.instance.getFinalDb();
		finalBitmap = AppApplication.instance.getFinalBitmap();

		// The first stored UserInfo is taken as the current user; if none is stored, userInfo
		// stays null and loadData sends no request.
		if (finalDb.findAll(UserInfo.class).size() > 0) {
			userInfo = finalDb.findAll(UserInfo.class).get(0);
		}

		rldaishouhuo = (RelativeLayout) findViewById(R.id.daishouhuo);
		rlyishouhuo = (RelativeLayout) findViewById(R.id.yishouhuo);
		rldaishouhuo.setOnClickListener(this);
		rlyishouhuo.setOnClickListener(this);

		vdaishouhuo = (View) findViewById(R.id.view1);
		vyishouhuo = (View) findViewById(R.id.view2);
		tvdaishouhuo = (TextView) findViewById(R.id.text1);
		tvyishouhuo = (TextView) findViewById(R.id.text2);
		exit = (RelativeLayout) findViewById(R.id.back);
		exit.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.id_gwcListview);
		// The adapter receives orderInfos itself, not a copy.
		adapter = new DuihuanAdapter(this, orderInfos, finalBitmap);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);

		getDaiShouHuo();
	}

	// 获取待收货和已收获列表
	private void getDaiShouHuo() {
		type = 6;
		isRefresh = true;
		loadData();
	}

	private void getYiShouHuo() {
		type = 5;
		isRefresh = true;
		loadData();
	}

	private void getData() {
		int[] bookImage = new int[] { R.drawable.book1, R.drawable.book2 };
	}

	/**
	 * Resets both tab labels and underlines to the inactive colours, then highlights the given
	 * pair, so only the tapped tab looks selected.
	 */
	private void showTitleBar(TextView textView, View view) {
		tvdaishouhuo.setTextColor(0xff666666);
		tvyishouhuo.setTextColor(0xff666666);
		vdaishouhuo.setBackgroundColor(0xf8f8f8);
		vyishouhuo.setBackgroundColor(0xf8f8f8);

		textView.setTextColor(0xfffe6599);
		view.setBackgroundColor(0xfffe6599);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, DuihuanjiluDetailActivity.class);
		// The order goes as a Serializable extra under "orderinfo", the key
		// DuihuanjiluDetailActivity reads back.
		intent.putExtra("orderinfo", orderInfos.get(position));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.daishouhuo:
			showTitleBar(tvdaishouhuo, vdaishouhuo);
			getDaiShouHuo();
			break;
		case R.id.yishouhuo:
			showTitleBar(tvyishouhuo, vyishouhuo);
			getYiShouHuo();
			break;
		default:
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads more only when scrolling stops with the last row visible; isRefresh false makes
		// loadData move to the next page.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& view.getLastVisiblePosition() == view.getCount() - 1) {
			if (view != null) {
				isRefresh = false;
				loadData();
			}
		}
	}

	// Requests the next page (or the first page on refresh) of exchange orders
	private void loadData() {
		// Example: with totalPage 3, bottom scrolls take page to 2 and then 3; a further scroll
		// makes page 4, which fails the check below and sends nothing until a refresh resets page
		// to 1.
		if (isRefresh) {
			page = 1;
			totalPage = 1;
			orderInfos.clear();
			adapter.notifyDataSetChanged();
		} else {
			page++;
		}
		if (page > totalPage) {
			return;
		}
		// With no network or no stored user, nothing is requested and no loading dialog is shown;
		// the query carries type, the user id, the current page and a fixed page size of 10.
		if (NetworkUtil.isNetworkConnected(this) && userInfo != null) {
			LoadingDialog.newInstance().show(this, "");
			System.out
					.println("http://www.shop-host.example/profile/api/get_ecs_order_info.php?type="
							+ type
							+ "&user_id="
							+ userInfo.getUserId()
							+ "&extension_code=exchange_goods&currentPage="
							+ page + "&pageSize=" + 10);
			finalHttp
					.getMap("http://www.shop-host.example/profile/api/get_ecs_order_info.php?type="
							+ type
							+ "&user_id="
							+ userInfo.getUserId()
							+ "&extension_code=exchange_goods&currentPage="
							+ page + "&pageSize=" + 10, handler);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the current tab from page 1 each time the screen comes back to the foreground,
		// keeping the last selected type.
		isRefresh = true;
		loadData();
	}

	/**
	 * Receives the reply from finalHttp.getMap: what 0 carries a result map in obj, and any other
	 * value is treated as a timeout; the loading dialog is dismissed on both paths.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				System.out.println(msg);
				if (msg.obj != null) {
					HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
					System.out.println(result);
					if ("success".equals("" + result.get("result"))) {
						// "totalPage" holds the item count; convert to pages of 10
						if (!"".equals("" + result.get("totalPage"))) {
							int totalCount = Integer.parseInt(""
									+ result.get("totalPage"));
							// Example: a count of 25 gives 25 / 10 + 1 = 3 pages, and a count of
							// 20 gives exactly 2.
							totalPage = totalCount % 10 == 0 ? totalCount / 10
									: totalCount / 10 + 1;
						} else {
							// An empty count means zero pages, so later scroll loads stop at the
							// page > totalPage check.
							totalPage =0;
						}

						if (!"".equals(result.get("data"))) {
							Gson gson = new Gson();
							// The data value comes back as generic maps and lists, so it is turned
							// back into JSON and parsed again to get typed OrderInfo objects.
							String jsonString = gson.toJson(result.get("data"));
							ArrayList<OrderInfo> temp = gson.fromJson(
									jsonString,
									new TypeToken<ArrayList<OrderInfo>>() {
									}.getType());
							System.out.println(temp);
							if (temp.size() > 0) {
								// On a refresh the list is cleared again before adding, so rows
								// from any reply that arrived after loadData's own clear are
								// dropped; next-page replies are appended.
								if (isRefresh) {
									orderInfos.clear();
								}
								orderInfos.addAll(temp);
								adapter.notifyDataSetChanged();
							}else{
								// An empty page only shows a toast and leaves the existing rows as
								// they are.
								Toast.makeText(DuihuanjiluActivity.this,
										"暂无订单", Toast.LENGTH_SHORT).show();
							}
						}else{
							Toast.makeText(DuihuanjiluActivity.this,
									"暂无订单", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(DuihuanjiluActivity.this, "获取失败",
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				LoadingDialog.newInstance().dismiss();
				Toast.makeText(DuihuanjiluActivity.this, "链接超时",
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Renders one order per row with its order number and a nested row for each goods item.
	 */
	public static class DuihuanAdapter extends BaseAdapter {
		private ArrayList<OrderInfo> dataList = new ArrayList<OrderInfo>();
		private Context context;
		private LayoutInflater inflater;
		private FinalBitmap finalBitmap;

		public DuihuanAdapter(Context context,
				ArrayList<OrderInfo> orderInfos, FinalBitmap finalBitmap) {
			this.context = context;
			this.dataList = orderInfos;
			this.finalBitmap = finalBitmap;
			inflater = LayoutInflater.from(context);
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Entity entity = new Entity();
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.duihuanjilu_listview_item, null);
				entity.ordernumber = (TextView) convertView
						.findViewById(R.id.textView1);
				entity.llinfo = (LinearLayout) convertView
						.findViewById(R.id.rldhjllist);
				entity.tvdel = (TextView) convertView
						.findViewById(R.id.btndel);
				convertView.setTag(entity);
			} else {
				entity = (Entity) convertView.getTag();
			}
			entity.ordernumber.setText(dataList.get(position).getOrder_sn());
			// A recycled row still holds the previous order's goods views, so they are removed
			// before this order's goods are added.
			entity.llinfo.removeAllViews();

			ArrayList<OrderGoodsInfo> temp = dataList.get(position).getGoods();
			int size = temp.size();
			for (int i = 0; i < size; i++) {
				entity.llinfo.addView(AddView(temp, i));
			}
			return convertView;
		}

		class Entity {
			TextView ordernumber;
			LinearLayout llinfo;
			TextView tvdel;
		}

		/**
		 * Inflates a new goods row on every call, filling the image (site prefix plus
		 * goods_thumb), name, exchange points with a points suffix, and add time.
		 */
		public View AddView(ArrayList<OrderGoodsInfo> datainfo, int position) {
			View view = inflater.inflate(R.layout.duihuanjilu_item_item, null);
			ImageView image = (ImageView) view.findViewById(R.id.tushu_img);
			TextView tvname = (TextView) view.findViewById(R.id.title);
			TextView tvjifen = (TextView) view.findViewById(R.id.textView2);
			TextView tvtime = (TextView) view.findViewById(R.id.count);

			finalBitmap.display(image,
					"http://www.shop-host.example/"
							+ datainfo.get(position).getGoods_thumb());
			tvname.setText(datainfo.get(position).getGoods_name());
			tvjifen.setText(datainfo.get(position).getExchangintegral() + "积分");
			tvtime.setText(datainfo.get(position).getAdd_time());
			return view;
		}
	}
}
