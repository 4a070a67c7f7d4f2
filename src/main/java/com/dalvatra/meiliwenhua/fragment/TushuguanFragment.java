/*
 * Shows a swipeable banner of ads above a grid of books that pages in nine at a time, filtered by
 * one of four category tabs. initViews wires the listeners and fires both requests; each response
 * lands on its own Handler, which fills list_img or bookInfos, the lists the two adapters read
 * from. Tab clicks go through showTuShu, which sets isRefresh and the category type so loadData
 * restarts at page 1. Scrolling to the last grid cell while idle asks for the next page. A failed
 * next-page request steps page back so the next scroll asks for the same page again.
 */
package com.dalvatra.meiliwenhua.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.wangli.FinalBitmap;
import com.wangli.FinalHttp;
import com.dalvatra.meiliwenhua.R;
import com.dalvatra.meiliwenhua.adapter.TushuAdapter;
import com.dalvatra.meiliwenhua.dialog.LoadingDialog;
import com.dalvatra.meiliwenhua.entity.BookInfo;
import com.dalvatra.meiliwenhua.libraries.TsgFenLei;
import com.dalvatra.meiliwenhua.libraries.TsgTuShuLieBiaoInfo;
import com.dalvatra.meiliwenhua.util.AppApplication;
import com.dalvatra.meiliwenhua.util.NetworkUtil;
import com.dalvatra.meiliwenhua.widget.CircleFlowIndicator;
import com.dalvatra.meiliwenhua.widget.ViewFlow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 图书
 *
 */
public class TushuguanFragment extends BaseFragment implements
		View.OnClickListener, View.OnTouchListener, AbsListView.OnScrollListener {
	private Adapter_ViewFlow_Img adapter_ViewFlow_Img;
	private static TushuguanFragment instance;
	private ViewFlow viewFlow_img;
	private CircleFlowIndicator circleFlowIndicator_img;
	private RelativeLayout tushu, manhua, zazhi, yuanchuang;
	private TextView tv_tushu, tv_manhua, tv_zazhi, tv_yuanchuang;
	private View view_tushu, view_manhua, view_zazhi, view_yuanchuang;
	private ImageView shaixuan;
	private GridView gridView;
	private TushuAdapter adapter;
	private ArrayList<HashMap<String, Object>> gridViewList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> list_img = new ArrayList<HashMap<String, Object>>();
	private ArrayList<BookInfo> bookInfos = new ArrayList<BookInfo>();
	private int page = 1;
	private boolean isRefresh;
	private int totalPage = 1;
	private int type = 15;
	public int SCREEN_W, SCREEN_Y = 0;
	private FinalHttp finalHttp;
	private FinalBitmap finalBitmap;
	private int size;

	/**
	 * Lazily creates one shared fragment, and every later call returns that same object, so its
	 * fields survive view recreation.
	 */
	public static TushuguanFragment getInstance() {
		if (instance == null) {
			synchronized (TushuguanFragment.class) {
				if (instance == null) {
					instance = new TushuguanFragment();
				}
			}
		}
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.tushuguan_fragment, null);
		// The width is sent as the width parameter of the ad request URL.
		SCREEN_W = getResources().getDisplayMetrics().widthPixels;
		SCREEN_Y = getResources().getDisplayMetrics().heightPixels;
		findViews();
		initViews();
		return rootView;
	}

	@Override
	protected void findViews() {
		viewFlow_img = (ViewFlow) rootView.findViewById(R.id.viewFlow);
		circleFlowIndicator_img = (CircleFlowIndicator) rootView
				.findViewById(R.id.viewflowindic);
		tushu = (RelativeLayout) rootView.findViewById(R.id.tushu);
		manhua = (RelativeLayout) rootView.findViewById(R.id.manhua);
		shaixuan = (ImageView) rootView.findViewById(R.id.shaixuanbtn);
		zazhi = (RelativeLayout) rootView.findViewById(R.id.zazhi);
		yuanchuang = (RelativeLayout) rootView.findViewById(R.id.yuanchuang);
		tv_tushu = (TextView) rootView.findViewById(R.id.text1);
		tv_manhua = (TextView) rootView.findViewById(R.id.text2);
		tv_zazhi = (TextView) rootView.findViewById(R.id.text3);
		tv_yuanchuang = (TextView) rootView.findViewById(R.id.text4);
		view_tushu = rootView.findViewById(R.id.view1);
		view_manhua = rootView.findViewById(R.id.view2);
		view_zazhi = rootView.findViewById(R.id.view3);
		view_yuanchuang = rootView.findViewById(R.id.view4);
		gridView = (GridView) rootView.findViewById(R.id.tushugridview);
	}

	@Override
	protected void initViews() {
		finalHttp = AppApplication.instance.getFinalHttp();
		finalBitmap = AppApplication.instance.getFinalBitmap();
		int[] is = { R.drawable.shouyeshow1, R.drawable.shouyeshow2,
				R.drawable.shouyeshow3 };
		// Cleared before the adapter is built because the fragment is shared, so a recreated view
		// does not stack a second set of banners.
		list_img.clear();
		adapter_ViewFlow_Img = new Adapter_ViewFlow_Img(list_img,
				rootView.getContext());
		viewFlow_img.setAdapter(adapter_ViewFlow_Img, 0);
		viewFlow_img.setFlowIndicator(circleFlowIndicator_img);
		// Lets onTouch stop parent views from stealing horizontal swipes on the banner.
		viewFlow_img.setOnTouchListener(this);
		adapter = new TushuAdapter(bookInfos, getActivity());
		tushu.setOnClickListener(this);
		manhua.setOnClickListener(this);
		zazhi.setOnClickListener(this);
		yuanchuang.setOnClickListener(this);
		shaixuan.setOnClickListener(this);
		// Both calls are asynchronous; their results arrive later on advertisementHandler and
		// handler.
		getAdvertisement();
		getData();
		gridView.setSelector(new ColorDrawable(0));
		gridView.setAdapter(adapter);
		gridView.setOnScrollListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(),
						TsgTuShuLieBiaoInfo.class);
				// The position indexes bookInfos directly, since the grid adapter is backed by
				// that same list; the category goes along as a string.
				intent.putExtra("bookinfo", (Serializable) bookInfos.get(position));
				intent.putExtra("type", type+"");
				startActivity(intent);
			}
		});

	}

	/**
	 * Handles the ad response, where what 0 means msg.obj holds the parsed reply map. A reply
	 * counts as a success only when its message is empty. The banner count is capped at three: a
	 * totalPage of 5 gives 3 banners and a totalPage of 2 gives 2.
	 */
	private Handler advertisementHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 0) {
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				System.out.println(map);
				if ("".equals(map.get("message"))) {
					if (!"".equals("" + map.get("totalPage") + "")) {
						if (Integer.parseInt("" + map.get("totalPage") + "") >= 3) {
							size = 3;
						} else {
							size = Integer.parseInt("" + map.get("totalPage")
									+ "");
						}
						ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) map
								.get("data");
						for (int i = 0; i < size; i++) {
							HashMap<String, Object> mapImg = new HashMap<String, Object>();
							// Each banner keeps a fixed base link plus the server's ad_code;
							// getView joins the two into the image URL.
							mapImg.put("ad_link",
									"http://www.bookstore.example/");
							mapImg.put("ad_code", list.get(i).get("ad_code"));
							list_img.add(mapImg);
						}
						adapter_ViewFlow_Img.notifyDataSetChanged();
					}

				}
			} else {
				// Toasts need an attached activity; if the fragment is detached, only the dialog
				// is dismissed.
				if (getActivity() == null) {
					LoadingDialog.newInstance().dismiss();
					return;
				} else {
					Toast.makeText(getActivity(), "连接超时", 1000).show();
					LoadingDialog.newInstance().dismiss();
				}
			}
		};
	};

	/**
	 * With no network nothing is requested and no dialog is shown, so the banner stays empty.
	 */
	private void getAdvertisement() {
		if (NetworkUtil.isNetworkConnected(getActivity())) {// 判断当前有没有网络
			LoadingDialog.newInstance().show(getActivity(), "");
			finalHttp
					.getCacheMap(
							"http://www.bookstore.example/profile/api/get_ecs_ad.php?position_id=8&width="
									+ SCREEN_W + "&height=650",
							advertisementHandler);
		}

	}

	private void getData() {
		int[] is = { R.drawable.book1, R.drawable.book2, R.drawable.book3,
				R.drawable.book4, R.drawable.book5, R.drawable.book6 };
		gridViewList.clear();
		// Loads category 15, the same one the first tab selects.
		showTuShu(15);
	}

	/**
	 * Handles a book page response, where error "0" means success. It computes the page count,
	 * clears old items when a refresh is pending and appends the new BookInfo entries. Every
	 * failure path shows a toast only while the fragment is attached.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			System.out.println(msg);
			if (msg.what == 0) {
				LoadingDialog.newInstance().dismiss();
				HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
				System.out.println(map.toString());
				if ("0".equals(map.get("error") + "")) {
					if (!"".equals("" + map.get("totalPage") + "")) {
						int totalPage = Integer.parseInt("" + map.get("totalPage") + "");
						System.out.println("111------------------------"
								+ TushuguanFragment.this.totalPage);
						// The server's totalPage is an item count, rounded up into pages of nine
						// to match pageSize=9: 20 items gives 3 pages and 18 gives 2. The local
						// variable shadows the field.
						TushuguanFragment.this.totalPage = (totalPage % 9) == 0 ? totalPage / 9 : ((totalPage / 9) + 1);
					} else {
						TushuguanFragment.this.totalPage = 0;
					}
					System.out.println("------------------------" + map);
					System.out.println("123------------------------"
									+ TushuguanFragment.this.totalPage);
					// Only the first response after a tab switch clears the list, so the new
					// category replaces the old one. Resetting the flag here turns scroll paging
					// back on.
					if (isRefresh) {
						isRefresh = false;
						bookInfos.clear();
						gridViewList.clear();
					}
					if (TushuguanFragment.this.totalPage > 0) {
						Gson gson = new Gson();
						// Passes the generic map data through JSON again so Gson can build typed
						// BookInfo objects.
						ArrayList<BookInfo> list = gson.fromJson(
								gson.toJson(map.get("data")),
								new TypeToken<ArrayList<BookInfo>>() {
								}.getType());
						if (list != null && list.size() > 0) {
							bookInfos.addAll(list);
							adapter.notifyDataSetChanged();
						}
					}else{
						if (getActivity() == null) {
							LoadingDialog.newInstance().dismiss();
							return;
						} else {
							Toast.makeText(getActivity(), "暂无图书", 1000).show();
						}
					}
					adapter.notifyDataSetChanged();

				} else {
					// A failed next page takes back the increment from loadData, so the next
					// scroll retries that page. After a failed refresh isRefresh stays true, so
					// scroll paging stays off until a tab is tapped.
					if (!isRefresh) {
						page--;
					}
					if (getActivity() == null) {
						LoadingDialog.newInstance().dismiss();
						return;
					} else {
						Toast.makeText(getActivity(), "请求失败", 1000).show();
					}
				}
			} else {
				if (!isRefresh) {
					page--;
				}
				if (getActivity() == null) {
					LoadingDialog.newInstance().dismiss();
					return;
				} else {
					Toast.makeText(getActivity(), "连接超时", 1000).show();
					LoadingDialog.newInstance().dismiss();
				}
			}
		};
	};

	/**
	 * Wraps list_img itself rather than a copy, which is why notifyDataSetChanged in the ad
	 * handler shows the new banners.
	 */
	class Adapter_ViewFlow_Img extends BaseAdapter {
		ArrayList<HashMap<String, Object>> list;
		LayoutInflater inflater;
		Context context;

		public Adapter_ViewFlow_Img(ArrayList<HashMap<String, Object>> list,
				Context context) {
			this.context = context;
			this.list = list;
			inflater = LayoutInflater.from(context);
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
			ImageView img = null;
			// Recycled views keep their ImageView in the tag, which saves a second lookup.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.shouyeflowbg_item, null);
				img = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(img);
			} else {
				img = (ImageView) convertView.getTag();
			}
			finalBitmap.display(img,
					"" + list.get(position).get("ad_link")
							+ list.get(position).get("ad_code"));
			return convertView;
		}
	}

	/**
	 * Resets all four tabs to gray, then highlights the chosen label and underline in pink. The
	 * 0xf8f8f8 values have a zero alpha byte, so the underlines of unselected tabs are
	 * transparent.
	 */
	private void showTitleBar(TextView textView, View view) {
		tv_tushu.setTextColor(0xff666666);
		tv_manhua.setTextColor(0xff666666);
		tv_zazhi.setTextColor(0xff666666);
		tv_yuanchuang.setTextColor(0xff666666);
		view_tushu.setBackgroundColor(0xf8f8f8);
		view_manhua.setBackgroundColor(0xf8f8f8);
		view_zazhi.setBackgroundColor(0xf8f8f8);
		view_yuanchuang.setBackgroundColor(0xf8f8f8);
		textView.setTextColor(0xFFFE6599);
		view.setBackgroundColor(0xFFFE6599);

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ViewFlow vf = (ViewFlow) v;
		// Parents are told not to intercept while the finger is down or moving, and are released
		// on lift. Returning false lets ViewFlow still handle the swipe itself.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			vf.requestDisallowInterceptTouchEvent(false);
		} else {
			vf.requestDisallowInterceptTouchEvent(true);
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each tab sends its number as parent_id in the book request: 15, 17, 18 and 16 for the
		// four tabs in order.
		case R.id.tushu:
			showTitleBar(tv_tushu, view_tushu);
			showTuShu(15);
			break;
		case R.id.manhua:
			showTitleBar(tv_manhua, view_manhua);
			showTuShu(17);
			break;
		case R.id.zazhi:
			showTitleBar(tv_zazhi, view_zazhi);
			showTuShu(18);
			break;
		case R.id.yuanchuang:
			showTitleBar(tv_yuanchuang, view_yuanchuang);
			showTuShu(16);
			break;
		case R.id.shaixuanbtn:
			Intent shaixuan = new Intent(getActivity(), TsgFenLei.class);
			startActivity(shaixuan);
			break;

		default:
			break;
		}
	}

	/**
	 * Setting isRefresh makes loadData restart at page 1 and makes the handler drop the previous
	 * category's items.
	 */
	private void showTuShu(int type) {
		isRefresh = true;
		this.type = type;
		loadData();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires once scrolling stops with the last cell visible. The isRefresh check blocks paging
		// while a refresh is still pending.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& (view.getLastVisiblePosition() == view
						.getCount() - 1)) {
			if (view != null && !isRefresh) {
				isRefresh = false;
				loadData();
			}
		}
	}

	/**
	 * A refresh resets page and totalPage to 1 so the first request always passes the bound, and
	 * the handler then sets the real totalPage. For example, with 3 pages, scrolls ask for pages 2
	 * and 3, and the next scroll moves page to 4 and sends nothing. Scrolls after that send
	 * nothing until a refresh resets page.
	 */
	private void loadData() {
		if (isRefresh) {
			page = 1;
			totalPage = 1;
			gridViewList.clear();
		} else {
			page++;
		}
		if (page <= totalPage) {
			if (NetworkUtil.isNetworkConnected(getActivity())) {
				System.out.println("http://www.bookstore.example/profile/api/get_ecs_article_1.php?parent_id=" + type
						+ "&keywords=&currentPage=" + page + "&pageSize=9");
				finalHttp.getCacheMap(
						"http://www.bookstore.example/profile/api/get_ecs_article_1.php?parent_id=" + type
								+ "&keywords=&currentPage=" + page
								+ "&pageSize=9", handler);
			} else if (!isRefresh) {
				page--;
			}
		}

	}

}
